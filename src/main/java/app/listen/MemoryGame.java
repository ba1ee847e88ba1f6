/*
 * Runs a two-row card matching game. Each Card has an id, a top label and a bottom label, and the
 * game tracks ids per row: heads for cards in play, tails for cards still waiting, and deck copies
 * where -1 marks an empty slot. initialize must run first: it builds one "top_bottom" label per
 * card, puts the first two ids into both heads and shuffles the rest into the tails.
 * rebalanceDecks tops the heads up from the tails. refillSlots and planSwap choose ids for emptied
 * slots, changing the passed lists in place and returning Moves, with 1 for the top row and 2 for
 * the bottom row. pickStartPair, matchPair and matchLabel test a top id and a bottom id against
 * the label list.
 */
package app.listen;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

import app.fillblank.BaseView;

import app.model.Card;
import app.model.Move;

/**
 * The getters return the field lists themselves, not copies, so changes made here are seen by
 * every holder of those lists.
 */
public class MemoryGame extends BaseView{
    public ArrayList<Card> cards;
    /**
     * Holds one "top_bottom" string per card. matchLabel deletes an entry when it is called with
     * remove set, so this list shrinks as pairs are used.
     */
    public ArrayList<String> labels;

    /**
     * Tails hold ids not yet placed in a row; heads hold the ids currently in each row.
     */
    public ArrayList<Integer> bottomTail;
    public ArrayList<Integer> topTail;
    public ArrayList<Integer> topHead;
    public ArrayList<Integer> bottomHead;

    /**
     * Positions in the head lists, set by pickStartPair; both are -1 when it gave up.
     */
    public  int bottomIndex;
    public  int topIndex;
    public final String topPrefix = "Top_";
    public final String bottomPrefix = "Bottom_";

    /**
     * Copies taken at the end of rebalanceDecks, so later edits to the head lists do not reach
     * them.
     */
    public ArrayList<Integer> topDeck;
    public ArrayList<Integer> bottomDeck;

    public ArrayList<String> getLabels() {
        return labels;
    }

    public MemoryGame(Context context){
        super(context);
    }

    // True when every slot of the row is empty (-1)
    public boolean isAllEmpty(ArrayList<Integer> slots) {
        // An empty list also counts as all empty.
        for (Integer slot : slots) {
            if (slot != -1) {
                return false;
            }
        }
        return true;
    }

    // Fills the given top and bottom slots with new cards taken from the pools
    public ArrayList<Move> refillSlots(int topSlot, int bottomSlot, ArrayList<Card> allCards, ArrayList<Integer> topPool, ArrayList<Integer> bottomPool, ArrayList<Integer> topRow, ArrayList<Integer> bottomRow, ArrayList<Integer> topUsed, ArrayList<Integer> bottomUsed) {
        // Each Move carries the row, that row's label of the card, the slot index and true.
        ArrayList<Move> moves = new ArrayList<>();
        try {
            // Count cards visible in both rows
            int shared = 0;
            for (int top : topRow) {
                for (int bottom : bottomRow) {
                    if (top != -1 && top == bottom) {
                        shared++;
                    }
                }
                // Counting stops at two shared ids, since only whether two are reached matters.
                // Example: top [3,5,-1] and bottom [5,3,7] give 1 after id 3, then 2 after id 5,
                // and the loop stops.
                if (shared > 1) {
                    break;
                }
            }
            // With fewer than two matchable pairs showing and more than four ids left in topPool,
            // a pair is forced. A coin flip picks which row gets the partner of a card the other
            // row already shows.
            if (shared < 2 && topPool.size() > 4) {
                if (new Random().nextBoolean()) {
                    // Put on top a card already shown at the bottom
                    boolean found = false;
                    int chosen = 0;
                    int attempts = 0;
                    // This loop ends when it finds a bottom card that is not already on top
                    // and is still in topPool, or falls back after 201 failed draws.
                    while (!found) {
                        Integer candidate = bottomRow.get(new Random().nextInt(bottomRow.size()));
                        int value = candidate;
                        int count = 0;
                        for (int top : topRow) {
                            if (value != -1 && value == top) {
                                count++;
                            }
                        }
                        if (count == 0 && topPool.contains(candidate)) {
                            chosen = value;
                            found = true;
                        }
                        if (attempts++ > 200) {
                            // topPool has more than four entries in this branch, so index 0
                            // exists.
                            chosen = topPool.get(0);
                            found = true;
                        }
                    }
                    topRow.set(topSlot, chosen);
                    topUsed.add(chosen);
                    // Integer.valueOf makes remove work by value; a plain int would remove by
                    // position instead.
                    topPool.remove(Integer.valueOf(chosen));
                    moves.add(new Move(1, findCard(allCards, chosen).getTopLabel(), topSlot, true));
                    // The bottom slot takes the first bottomPool id that was never used on top and
                    // is not shown there, so it cannot pair with a top card. Removing and then
                    // returning at once keeps the iterator from moving on. If no id qualifies, the
                    // slot is left as it was.
                    for (Integer candidate : bottomPool) {
                        int value = candidate;
                        if (!topUsed.contains(candidate) && !topRow.contains(candidate)) {
                            bottomRow.set(bottomSlot, candidate);
                            bottomUsed.add(candidate);
                            bottomPool.remove(candidate);
                            moves.add(new Move(2, findCard(allCards, value).getBottomLabel(), bottomSlot, true));
                            return moves;
                        }
                    }
                    return moves;
                }
                // Put at the bottom a card already shown on top
                boolean found = false;
                int chosen = 0;
                int attempts = 0;
                while (!found) {
                    Integer candidate = topRow.get(new Random().nextInt(topRow.size()));
                    int value = candidate;
                    int count = 0;
                    for (int bottom : bottomRow) {
                        if (value != -1 && bottom == value) {
                            count++;
                        }
                    }
                    if (count == 0 && bottomPool.contains(candidate)) {
                        chosen = value;
                        found = true;
                    }
                    if (attempts++ > 200) {
                        // If bottomPool is empty, chosen stays 0 and id 0 is placed.
                        if (!bottomPool.isEmpty()) {
                            chosen = bottomPool.get(0);
                        }
                        found = true;
                    }
                }
                bottomRow.set(bottomSlot, chosen);
                bottomUsed.add(chosen);
                bottomPool.remove(Integer.valueOf(chosen));
                moves.add(new Move(2, findCard(allCards, chosen).getBottomLabel(), bottomSlot, true));
                for (Integer candidate : topPool) {
                    int value = candidate;
                    if (!bottomUsed.contains(candidate) && !bottomRow.contains(candidate)) {
                        topRow.set(topSlot, candidate);
                        topUsed.add(candidate);
                        topPool.remove(candidate);
                        moves.add(new Move(1, findCard(allCards, value).getTopLabel(), topSlot, true));
                        return moves;
                    }
                }
                return moves;
            }
            // Otherwise (two pairs showing, or topPool down to four or fewer), no pair is forced.
            // The filter that skips ids used or shown at the bottom applies only while bottomPool
            // has at least five entries. Example: bottomPool of size 4 means the first topPool id
            // is taken.
            for (Integer candidate : topPool) {
                int value = candidate;
                if ((bottomUsed.contains(candidate) || bottomRow.contains(candidate)) && bottomPool.size() >= 5) {
                    continue;
                }
                topRow.set(topSlot, candidate);
                topUsed.add(candidate);
                topPool.remove(candidate);
                moves.add(new Move(1, findCard(allCards, value).getTopLabel(), topSlot, true));
                // The break right after remove stops the for-each before it steps over the changed
                // list.
                break;
            }
            for (Integer candidate : bottomPool) {
                int value = candidate;
                // topPool.size() is already one smaller if a top card was just placed.
                if ((topUsed.contains(candidate) || topRow.contains(candidate)) && topPool.size() >= 5) {
                    continue;
                }
                bottomRow.set(bottomSlot, candidate);
                bottomUsed.add(candidate);
                bottomPool.remove(candidate);
                moves.add(new Move(2, findCard(allCards, value).getBottomLabel(), bottomSlot, true));
                return moves;
            }
            return moves;
        } catch (Exception e) {}
        return moves;
    }

    public ArrayList<Integer> getBottomDeck() {
        return bottomDeck;
    }

    public ArrayList<Integer> getBottomHead() {
        return bottomHead;
    }

    public String getBottomPrefix() {
        return "Bottom_";
    }

    /**
     * Linear search that returns the first card with this id, or null. Callers that dereference
     * the result directly need the id to be present.
     */
    public Card findCard(ArrayList<Card> cards, int iid)
    {
        for(Card c:cards)
        {
            if(c.getId() == iid)
            {
                return  c;
            }
        }
        return null;
    }




    public int getBottomIndex() {
        return bottomIndex;
    }

    public int getTopIndex() {
        return topIndex;
    }

    public ArrayList<Integer> getBottomTail() {
        return bottomTail;
    }

    public ArrayList<Integer> getTopTail() {
        return topTail;
    }

    public ArrayList<Integer> getTopDeck() {
        return topDeck;
    }

    public ArrayList<Integer> getTopHead() {
        return topHead;
    }

    public String getTopPrefix() {
        return "Top_";
    }

    /**
     * Draws random positions from both head lists until matchPair accepts the two ids, without
     * using up the label, and stores those positions. It returns false only for null or empty
     * lists. After 387 failed draws it still returns true but sets both indexes to -1, so callers
     * must check topIndex.
     */
    public boolean pickStartPair(ArrayList<Integer> topHeads, ArrayList<Integer> bottomHeads) {
        if (topHeads != null && topHeads.size() > 0 && bottomHeads != null && bottomHeads.size() > 0) {
            int curIndexLeft, curIndexRight;
            Integer nl, nr;
            Random rand;
            boolean result = false;
            int counter = 0;
            while (!result) {
                //We obtain top card
                rand = new Random();
                curIndexLeft = rand.nextInt(topHeads.size());
                nl = topHeads.get(curIndexLeft);


                //We obtain bottom card
                rand = new Random();
                curIndexRight = rand.nextInt(bottomHeads.size());
                nr = bottomHeads.get(curIndexRight);

                if (this.matchPair(this.cards, nl, nr, false)) {
                    this.topIndex = curIndexLeft;
                    this.bottomIndex = curIndexRight;
                    result = true;
                }
                counter++;
                if(counter > 386)
                {
                    result = true;
                    this.topIndex = -1;
                    this.bottomIndex = -1;
                }
            }
            return result;
        }
        return false;
    }

    /**
     * For each row, moves up to MAX_ROW minus the head count ids off the front of the tail and
     * into the row, deleting them from the tail. It then shuffles the row and rewrites the head
     * list in place, emitting one Move per position with false. Example: 2 heads, MAX_ROW 5 and 8
     * tail ids give 3 moved, 5 left in the tail and 5 top Moves.
     */
    public ArrayList<Move> rebalanceDecks(ArrayList<Card> allCards, ArrayList<Integer> topHeads, ArrayList<Integer> bottomHeads, ArrayList<Integer> topTail, ArrayList<Integer> bottomTail, int MAX_ROW) {
        //Remazamos array top
        ArrayList<Move> movimientos = new ArrayList<>();
        ArrayList<Integer> finalArr;
        finalArr = new ArrayList<>(topHeads);
        Iterator<Integer> iterator;
        iterator = topTail.iterator();
        Integer cardId;
        int i = 0;
        while (iterator.hasNext() && i < MAX_ROW - topHeads.size()) {
            cardId = iterator.next();
            Card card;
            card = findCard(allCards, cardId);
            iterator.remove();
            finalArr.add(card.getId());
            i++;
        }
        int iterTop = 0;
        // The caller's head list object is kept, but emptied and refilled in the shuffled order.
        topHeads.clear();
        Collections.shuffle(finalArr);
        for (Integer p : finalArr) {
            topHeads.add(p);
            movimientos.add(new Move(1, findCard(allCards, p).getTopLabel(), iterTop, false));
            iterTop++;
        }

        //Remazamos array bottom
        finalArr = new ArrayList<>(bottomHeads);

        iterator = bottomTail.iterator();
        i = 0;
        while (iterator.hasNext() && i < MAX_ROW - bottomHeads.size()) {
            cardId = iterator.next();
            Card card = findCard(allCards, cardId);
            iterator.remove();
            finalArr.add(card.getId());
            i++;
        }
        int iterBot = 0;
        bottomHeads.clear();
        Collections.shuffle(finalArr);
        for (Integer p : finalArr) {
            bottomHeads.add(p);
            movimientos.add(new Move(2, findCard(allCards, p).getBottomLabel(), iterBot, false));
            iterBot++;
        }
        this.topDeck = new ArrayList<>(topHeads);
        this.bottomDeck = new ArrayList<>(bottomHeads);
        return movimientos;
    }

    /**
     * Builds the pair from the top label of the idTop card and the bottom label of the idBottom
     * card. If either id is unknown, the result is false. Using the same id on both sides matches
     * whenever that card's label is still listed.
     */
    public boolean matchPair(ArrayList<Card> allCards, int idTop, int idBottom, boolean remove) {
        boolean result = false;
        Card left, right;
        left = findCard(allCards, idTop);
        right = findCard(allCards, idBottom);
        if (left != null && right != null) {
            result = matchLabel(left.getTopLabel(), right.getBottomLabel(), remove);
        }
        return result;
    }

    /**
     * Must run before matchPair or pickStartPair, since it sets cards and labels. Example: cards a
     * to e give heads [a,b] in both rows and tails c,d,e in two separate random orders.
     */
    public void initialize(ArrayList<Card> allCards) {

        this.cards = allCards;
        this.labels = new ArrayList<>();

        this.topTail = new ArrayList<>();
        this.topHead = new ArrayList<>();
        this.bottomTail = new ArrayList<>();
        this.bottomHead = new ArrayList<>();
        int counter = 0;
        for (Card c : allCards) {
            this.labels.add(c.getTopLabel() + "_" + c.getBottomLabel());
            int iid = c.getId();

            if (counter < 2) {
                this.topHead.add(iid);
                this.bottomHead.add(iid);
                counter++;
            } else {
                this.topTail.add(iid);
                this.bottomTail.add(iid);
            }
        }
        Collections.shuffle(this.topTail);
        Collections.shuffle(this.bottomTail);
    }

    public void setCards(ArrayList<Card> cards) {
        this.cards = cards;
    }

    public void setLabels(ArrayList<String> labels) {
        this.labels = labels;
    }

    /**
     * Needs a -1 slot in each deck. The first top index that is empty, paired with any empty
     * bottom index, is used. A top head is placed in that top slot, then the bottom slot gets a
     * card already in topDeck, so it becomes the partner of a visible top card.
     */
    public ArrayList<Move> planSwap(ArrayList<Card> cards, ArrayList<Integer> topDeck, ArrayList<Integer> bottomDeck, ArrayList<Integer> topHeads, ArrayList<Integer> bottomHeads) {
        ArrayList<Move> results = new ArrayList<>();
        int topIndexEmpty = -1;
        int bottomIndexEmpty = -1;
        boolean end = false;
        Integer topCardId = -1;
        int i = 0;
        for (; i < topDeck.size(); i++) {
            for (int j = 0; j < bottomDeck.size(); j++) {
                if (topDeck.get(i) == -1 && bottomDeck.get(j) == -1) {
                    topIndexEmpty = i;
                    bottomIndexEmpty = j;

                    end = true;
                    break;
                }
            }
            if (end) {
                break;
            }
        }
        Iterator<Integer> iterator;
        iterator = topHeads.iterator();
        end = false;
        while (iterator.hasNext() && !end) {
            topCardId = iterator.next();
            // Prefers a head not shown at the bottom. If the bottom shows every head, the first
            // head is taken anyway.
            if (!bottomDeck.contains(topCardId) || bottomDeck.containsAll(topHeads)) {
                topDeck.set(topIndexEmpty, topCardId);
                results.add(new Move(1, findCard(cards, topCardId).getTopLabel(), topIndexEmpty, true));

                // topCardId is an Integer, so this removes by value. The break that follows stops the
                // iterator before it would fail.
                topHeads.remove(topCardId);

                end = true;
                break;
            }
        }
        iterator = topDeck.iterator();
        end = false;
        // Example: topDeck [4,9,6] after 9 was placed, and bottomDeck [4,-1,2]. Id 4 is already
        // shown at the bottom and 9 is excluded, so 6 goes into the bottom slot.
        while (iterator.hasNext() && !end) {
            Integer bottomCardId = iterator.next();
            // -1 is never picked here, because bottomDeck still holds -1 at bottomIndexEmpty. If
            // no head was placed, topCardId stays -1 and excludes nothing.
            if (!bottomDeck.contains(bottomCardId) && bottomCardId.intValue() != topCardId.intValue()) {
                end = true;
                bottomDeck.set(bottomIndexEmpty, bottomCardId);
                results.add(new Move(2, findCard(cards, bottomCardId).getBottomLabel(), bottomIndexEmpty, true));


                // Only the first head equal to the chosen id is removed, compared by int value.
                Iterator<Integer> bottomHeadIterator = bottomHeads.iterator();
                while (bottomHeadIterator.hasNext()) {
                    if (bottomHeadIterator.next().intValue() == bottomCardId.intValue()) {
                        bottomHeadIterator.remove();
                        break;
                    }
                }

                break;
            }
        }

        return results;
    }

    /**
     * Builds "top_bottom" and looks for an equal entry, ignoring case. A null list gives false;
     * with fewer than two labels left, every pair matches. Removing inside the for-each is safe
     * only because the break follows at once.
     */
    public boolean matchLabel(String topText, String bottomText, boolean remove) {
        boolean result = false;
        if (this.labels != null) {
            if (this.labels.size() < 2) {
                result = true;
            } else {
                String cts = topText + "_" + bottomText;
                for (String l : this.labels) {
                    if (l.equalsIgnoreCase(cts)) {
                        result = true;
                        if (remove) {
                            this.labels.remove(l);
                        }

                        break;
                    }
                }
            }
        }
        return result;
    }


}
