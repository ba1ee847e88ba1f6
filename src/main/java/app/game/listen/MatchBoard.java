package app.game.listen;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

import app.cards.Card;
import app.game.base.BaseBoard;
import app.game.tiles.TileMove;

public class MatchBoard extends BaseBoard {

    public final String topPrefix = "Top_";
    public final String bottomPrefix = "Bottom_";

    public String getTopPrefix() {
        return "Top_";
    }

    public String getBottomPrefix() {
        return "Bottom_";
    }

    public ArrayList topIds;
    public ArrayList bottomIds;
    public ArrayList remainingTop;
    public ArrayList remainingBottom;
    public ArrayList initialTop;
    public ArrayList initialBottom;
    public ArrayList pairKeys;

    public int firstIndex;
    public int secondIndex;

    public ArrayList cards;
    // ===== Constructor =====
    public MatchBoard(Context context) {
        super(context);
    }

    // ===== Getters =====
    public ArrayList getPairKeys() {
        return pairKeys;
    }

    public ArrayList getTopIds() {
        return topIds;
    }

    public ArrayList getBottomIds() {
        return bottomIds;
    }

    public ArrayList getInitialTop() {
        return initialTop;
    }

    public ArrayList getInitialBottom() {
        return initialBottom;
    }

    public ArrayList getRemainingTop() {
        return remainingTop;
    }

    public ArrayList getRemainingBottom() {
        return remainingBottom;
    }

    public int getFirstIndex() {
        return firstIndex;
    }

    public int getSecondIndex() {
        return secondIndex;
    }

    /**
     * Main match engine.
     * Processes all board rule checks and returns a list of tile moves
     *
     * Updates:
     * - topIds / bottomIds
     * - remainingTop / remainingBottom
     */
    public ArrayList planMove(
            int col,
            int attempts,
            ArrayList cards,
            ArrayList remainingTop,
            ArrayList remainingBottom,
            ArrayList topIds,
            ArrayList bottomIds,
            ArrayList placedTopIds,
            ArrayList placedBottomIds) {

        ArrayList moves = new ArrayList();

        // Counts top ids (other than -1) that also sit on the bottom row, so the count is the
        // number of visible pairs. It stops after the second one, since the branch below only asks
        // whether it is under 2.
        int occupiedSlotsCount = 0;
        for (int topId : (ArrayList<Integer>) topIds) {
            for (int bottomId : (ArrayList<Integer>) bottomIds) {
                if ((int) topId != -1 && (int) topId == (int) bottomId) {
                    occupiedSlotsCount++;
                }
            }

            // The break is checked once per top id, so the count can pass 2 when one top id equals
            // several bottom ids. It is only compared against 2, so the result is the same.
            if (occupiedSlotsCount > 1) {
                break;
            }
        }


        // Random pairing
        if (occupiedSlotsCount < 2 && remainingTop.size() > 4) {
            // 50% chance: pair top row directly to bottom row
            if (new Random().nextBoolean()) {

                // Pick a random id from the bottom row
                int topId = -1;
                boolean exists = false;
                if (!hasFreeId(bottomIds, topIds, remainingTop)) {
                    return moves;
                }

                // Keeps drawing until it finds a bottom id that is absent from the top row and
                // still in remainingTop. It ends only if at least one such id is present on the
                // bottom row. A -1 drawn here is accepted only if remainingTop holds -1.
                while (!exists) {

                    topId = (int) bottomIds.get(new Random().nextInt(bottomIds.size()));

                    int countExistingId = 0;
                    for (int id : (ArrayList<Integer>) topIds) {
                        if (id != -1 && topId == id) {
                            countExistingId++;
                        }
                    }

                    // Accept it only if it is not on the top row yet and still remains
                    if (countExistingId == 0 && remainingTop.contains(topId)) {
                        exists = true;
                    }
                }

                // Place bottom ID into topIds list
                topIds.set(col, topId);
                // The (Integer) cast on the remove below makes ArrayList remove the value. Without
                // it, the int would be read as an index.
                placedTopIds.add(topId);
                // Remove from remaining pool
                remainingTop.remove((Integer) topId);
                // Add TileMove for top placement
                moves.add(new TileMove(
                        1,
                        findCard(cards, topId).getTopKey(),
                        col,
                        true
                ));

                // Pick a bottom ID that does NOT conflict with the top row
                for (int topIdPick : (ArrayList<Integer>) remainingBottom) {

                    // Skips ids already placed on top or now showing on top. If every remaining
                    // bottom id is skipped, no bottom move is added and bottomIds keeps its old
                    // value at attempts.
                    if (placedTopIds.contains(topIdPick) || topIds.contains(topIdPick)) {
                        continue;
                    }
                    // Place ID into bottomIds list
                    bottomIds.set(attempts, topIdPick);
                    placedBottomIds.add(topIdPick);
                    // Remove from remaining pool
                    remainingBottom.remove((Integer) topIdPick);

                    // Add TileMove for bottom placement
                    moves.add(new TileMove(
                            2,
                            findCard(cards, topIdPick).getBottomKey(),
                            attempts,
                            true
                    ));
                    // The break must come right after the removal. The loop is iterating
                    // remainingBottom, so taking another step would throw
                    // ConcurrentModificationException.
                    break;
                }
            }

            // 50% chance: pair bottom row directly to top row
            else {
                // Pick a random id from the top row
                int bottomId = -1;
                boolean exists = false;
                if (!hasFreeId(topIds, bottomIds, remainingBottom)) {
                    return moves;
                }

                while (!exists) {

                    // Mirror of the top-first branch: draws from the top row until it gets an id
                    // that is not on the bottom row and is still in remainingBottom. At least one
                    // such id must exist.
                    bottomId = (int) topIds.get(new Random().nextInt(topIds.size()));

                    int countExistingId = 0;
                    for (int id : (ArrayList<Integer>) bottomIds) {
                        if (id != -1 && id == bottomId) {
                            countExistingId++;
                        }
                    }

                    // Accept it only if it is not on the bottom row yet and still remains
                    if (countExistingId == 0 && remainingBottom.contains(bottomId)) {
                        exists = true;
                    }
                }
                // Place top ID into bottomIds list
                bottomIds.set(attempts, bottomId);
                placedBottomIds.add(bottomId);
                // Remove from remaining pool
                remainingBottom.remove((Integer) bottomId);

                moves.add(new TileMove(
                        2,
                        findCard(cards, bottomId).getBottomKey(),
                        attempts,
                        true
                ));

                // Pick a top ID that does NOT conflict with the bottom row
                for (int bottomIdPick : (ArrayList<Integer>) remainingTop) {

                    // If every remaining top id conflicts, no top move is added and topIds keeps
                    // its old value at col.
                    if (placedBottomIds.contains(bottomIdPick) || bottomIds.contains(bottomIdPick)) {
                        continue;
                    }
                    // Place ID into topIds list
                    topIds.set(col, bottomIdPick);
                    placedTopIds.add(bottomIdPick);
                    // Remove from remaining pool
                    remainingTop.remove((Integer) bottomIdPick);
                    // Add TileMove for top placement
                    moves.add(new TileMove(
                            1,
                            findCard(cards, bottomIdPick).getTopKey(),
                            col,
                            true
                    ));
                    // Leaves the loop right after removing from the remainingTop list being
                    // iterated, which avoids ConcurrentModificationException.
                    break;
                }

            }
        }
        // default
        else {

            // Try top placement
            for (int tilePick : (ArrayList<Integer>) remainingTop) {
                // Skip duplicates across both rows
                if (placedBottomIds.contains(tilePick) || bottomIds.contains(tilePick)) {
                    // A top id that already shows on the bottom row is normally skipped. It is
                    // accepted anyway once remainingBottom holds fewer than 5 ids, so the pools
                    // can still drain.
                    if (remainingBottom.size() < 5) {
                        // ok, we forced it
                    } else {
                        continue;
                    }
                }
                // Place top ID into topIds list
                topIds.set(col, tilePick);
                placedTopIds.add(tilePick);
                // Remove from remaining pool
                remainingTop.remove((Integer) tilePick);
                // Add TileMove for top placement
                moves.add(new TileMove(
                        1,
                        findCard(cards, tilePick).getTopKey(),
                        col,
                        true
                ));
                // Exactly one top tile per call. The break also keeps the loop from stepping after
                // removing from remainingTop.
                break;
            }

            // Try bottom placement
            for (int tilePick : (ArrayList<Integer>) remainingBottom) {
                // Skip duplicates across both rows
                if (placedTopIds.contains(tilePick) || topIds.contains(tilePick)) {
                    // Same forcing rule for the bottom row, keyed on remainingTop dropping below
                    // 5.
                    if (remainingTop.size() < 5) {
                        // ok, we forced it
                    } else {
                        continue;
                    }
                }
                // Place bottom ID into bottomIds list
                bottomIds.set(attempts, tilePick);
                placedBottomIds.add(tilePick);
                // Remove from remaining pool
                remainingBottom.remove((Integer) tilePick);
                // Add TileMove for bottom placement
                moves.add(new TileMove(
                        2,
                        findCard(cards, tilePick).getBottomKey(),
                        attempts,
                        true
                ));
                // One bottom tile per call. The break also keeps the loop from stepping after the
                // removal.
                break;
            }
        }

        return moves;
    }

    // -------------------------
    // SPAWN MISSING CELL
    // -------------------------
    /**
     * Handles the special case where topIds list contains EMPTY (-1)
     *
     * Updates:
     * - topIds / bottomIds
     * - remainingTop / remainingBottom
     */
    public ArrayList fillEmptySlot(
            ArrayList cards,
            ArrayList lastTopIds,
            ArrayList lastBottomIds,
            ArrayList remainingTop,
            ArrayList remainingBottom) {

        ArrayList moves = new ArrayList();

        int col = -1;
        int pendingTopId = -1;
        int pendingBottomId = -1;

        // col gets the first -1 slot on the top row and pendingBottomId the first -1 slot on the
        // bottom row. pendingBottomId holds a slot index, not a card id. Both rows must have a -1,
        // or col stays -1 and the set below throws.
        for (int i = 0; i < lastTopIds.size(); i++) {
            boolean foundEmptySlot = false;
            for (int j = 0; j < lastBottomIds.size(); j++) {
                if ((int) lastTopIds.get(i) == -1 && (int) lastBottomIds.get(j) == -1) {
                    col = i;
                    pendingBottomId = j;
                    foundEmptySlot = true;
                    break;
                }
            }
            if (foundEmptySlot) {
                break;
            }
        }


        for (int r = 0; r < remainingTop.size(); r++) {
            // Pick a top ID that does NOT conflict with bottomIds
            pendingTopId = (int) remainingTop.get(r);
            // Takes the first remaining top id not already on the bottom row. If every remaining
            // top id is on the bottom row, it takes the first one anyway.
            if (!lastBottomIds.contains(pendingTopId) || lastBottomIds.containsAll(remainingTop)) {
                lastTopIds.set(col, pendingTopId);
                // Add spawn move
                moves.add(new TileMove(
                        1,
                        findCard(cards, pendingTopId).getTopKey(),
                        col,
                        true
                ));

                // Remove this tile from remainingTop
                remainingTop.remove(remainingTop.get(r));

                // Without this break, a second top id could be placed into the same slot.
                break;
            }
        }

        // Pick a bottom ID that does NOT conflict with topIds
        for (int topId : (ArrayList<Integer>) lastTopIds) {
            // The bottom row still holds -1 at pendingBottomId, so -1 top entries are never picked
            // here. Excluding pendingTopId makes the new bottom tile pair with a tile already on
            // top, not the one just spawned.
            if (!lastBottomIds.contains(topId) && topId != pendingTopId) {
                lastBottomIds.set(pendingBottomId, topId);
                moves.add(new TileMove(
                        2,
                        findCard(cards, topId).getBottomKey(),
                        pendingBottomId,
                        true
                ));

                // Removes the id from remainingBottom by value if it is present, and breaks at
                // once because the list is being iterated.
                for (int bottomId : (ArrayList<Integer>) remainingBottom) {
                    if (bottomId == topId) {
                        remainingBottom.remove((Integer) bottomId);
                        break;
                    }
                }
                break;

            }
        }

        return moves;
    }


    // -------------------------
    // DECK REFILL
    // -------------------------
    /**
     * Handles deck depletion scenario.
     * Reshuffles and refills both rows.
     *
     * Updates:
     * - remainingTop / remainingBottom
     * - topIds / bottomIds
     *
     */
    public ArrayList reshuffleAndRefill(
            ArrayList cards,
            ArrayList mainTopIds,
            ArrayList mainBottomIds,
            ArrayList remainingTop,
            ArrayList remainingBottom,
            int columns) {


        // List of cards that will be animated when respawning missing tiles
        ArrayList getMoves = new ArrayList();

        // ---------------------------------------
        // RESTORE MISSING TOP ROW TILES
        // ---------------------------------------

        /**
         * Current top row ids plus the newly selected cards that will
         * fill missing slots on the top row.
         */
        ArrayList respawned = new ArrayList(mainTopIds);
        // Iterate over the remaining deck
        Iterator iterator = remainingTop.iterator();
        // Holes = columns - current ids. Example: columns 5 and 3 ids on top give up to 2 drawn
        // cards. mainTopIds must list only tiles present, with no -1, and each id must have a card
        // in cards.
        int index = 0;
        // Continue until iterator ends or exceeds available holes
        while (iterator.hasNext() && index < columns - mainTopIds.size()) {
            // Get the card
            Card smartCard = findCard(cards, (int) iterator.next());
            // Remove this from remaining
            iterator.remove();
            respawned.add(smartCard.getId());

            index++;
        }

        // The clear must follow the loop, because the loop bound reads mainTopIds.size().
        mainTopIds.clear();
        // Shuffles the surviving tiles too, so every top tile may change slot and each one gets a
        // move.
        Collections.shuffle(respawned);

        /**
         * Spawn tiles into the top row.
         */
        index = 0;

        for (int id : (ArrayList<Integer>) respawned) {
            mainTopIds.add(id);

            getMoves.add(new TileMove(
                    1,
                    findCard(cards, id).getTopKey(),
                    index,
                    false
            ));
            index++;
        }





        // ---------------------------------------
        // RESTORE MISSING BOTTOM ROW TILES
        // ---------------------------------------

        /**
         * Current bottom row ids plus the newly selected cards that will
         * fill missing slots on the bottom row.
         */
        ArrayList bottomRespawned = new ArrayList(mainBottomIds);

        // Iterate over the remaining deck
        iterator = remainingBottom.iterator();
        index = 0;
        // Continue until iterator ends or exceeds available holes
        while (iterator.hasNext() && index < columns - mainBottomIds.size()) {
            // Get the card
            Card smartCard = findCard(cards, (int) iterator.next());
            // Remove this from remaining
            iterator.remove();
            bottomRespawned.add(smartCard.getId());

            index++;
        }

        // Cleared only after the loop for the same reason: the bound reads mainBottomIds.size().
        mainBottomIds.clear();

        Collections.shuffle(bottomRespawned);

        /**
         * Spawn tiles into the bottom row.
         */
        index = 0;

        for (int id : (ArrayList<Integer>) bottomRespawned) {
            mainBottomIds.add(id);

            getMoves.add(new TileMove(
                    2,
                    findCard(cards, id).getBottomKey(),
                    index,
                    false
            ));
            index++;
        }

        // The fields get their own lists. Later edits to mainTopIds or mainBottomIds do not change
        // them.
        this.topIds = new ArrayList();
        this.topIds.addAll(mainTopIds);

        this.bottomIds = new ArrayList();
        this.bottomIds.addAll(mainBottomIds);

        return getMoves;
    }
    // -------------------------
    // MATCH CHECK
    // -------------------------
    public boolean isMatch(ArrayList cards, int topId, int bottomId, boolean removeFromPairKeys) {

        Card card1 = findCard(cards, topId);
        Card card2 = findCard(cards, bottomId);

        // An id with no card is never a match.
        if (card1 == null || card2 == null) return false;

        return consumePair(card1.getTopKey(), card2.getBottomKey(), removeFromPairKeys);
    }

    // ===== Random pair search =====
    public boolean pickRandomPair(ArrayList topIds, ArrayList bottomIds) {
        boolean foundPair = false;

        if (topIds == null || topIds.size() <= 0 ||
                bottomIds == null || bottomIds.size() <= 0) {
            return foundPair;
        }

        int attempts = 0;

        // Draws random top and bottom indices and tests them against this.cards, not a parameter.
        // The pair is checked without being removed from pairKeys.
        while (!foundPair) {

            int firstIdx = new Random().nextInt(topIds.size());
            int topId = (int) topIds.get(firstIdx);

            int secondIdx = new Random().nextInt(bottomIds.size());
            int bottomId = (int) bottomIds.get(secondIdx);

            if (isMatch(cards, topId, bottomId, false)) {
                foundPair = true;
                this.firstIndex = firstIdx;
                this.secondIndex = secondIdx;
            }

            attempts++;
            // Gives up after 387 draws, setting both indices to -1 and still returning true.
            // Callers must test firstIndex for -1 to tell a miss from a hit.
            if (attempts > 386) {
                foundPair = true;
                this.firstIndex = -1;
                this.secondIndex = -1;
            }
        }

        return foundPair;
    }

    // -------------------------
    // BOARD DATA SETUP
    // -------------------------
    public void setupBoard(ArrayList allCards) {
        cards = allCards;

        pairKeys = new ArrayList();
        remainingTop = new ArrayList();
        remainingBottom = new ArrayList();
        initialTop = new ArrayList();
        initialBottom = new ArrayList();

        int count = 0;

        /**
         * Fill remaining cards list
         */
        for (Card c : (ArrayList<Card>) allCards) {
            // Every card adds a "topKey_bottomKey" entry, e.g. "A_B". consumePair looks up these
            // entries.
            pairKeys.add(c.getTopKey() + "_" + c.getBottomKey());
            int id = c.getId();
            // The first two cards go to both initial rows. All others go to both remaining pools.
            if (count < 2) {
                initialTop.add(id);
                initialBottom.add(id);
                count++;
            } else {
                remainingTop.add(id);  // use ID instead of row index
                remainingBottom.add(id);
            }
        }

        // The pools are shuffled separately, so the two draw orders differ.
        Collections.shuffle(remainingTop);
        Collections.shuffle(remainingBottom);
    }

    // ===== Helpers =====
    private boolean hasFreeId(ArrayList source, ArrayList other, ArrayList pool) {
        for (int id : (ArrayList<Integer>) source) {
            if ((id == -1 || !other.contains(id)) && pool.contains(id)) {
                return true;
            }
        }
        return false;
    }

    public Card findCard(ArrayList allCards, int id) {
        // Linear search that returns null when no card has the id. Most callers dereference the
        // result directly.
        for (Card c : (ArrayList<Card>) allCards) {
            if (c.getId() == id) return c;
        }
        return null;
    }

    // ===== Setters =====
    public void setCards(ArrayList cards) {
        this.cards = cards;
    }

    public void setPairKeys(ArrayList pairKeys) {
        this.pairKeys = pairKeys;
    }

    public boolean consumePair(String c1, String c2, boolean removeFromPairKeys) {

        if (this.pairKeys != null) {
            // With fewer than 2 keys left, any pair counts as a match, including a null or empty
            // list. A null pairKeys never matches.
            if (pairKeys.size() < 2) {
                // Make the match automatically
                return true;
            }

            String key = c1 + "_" + c2;

            for (String pairKey : (ArrayList<String>) pairKeys) {
                // The comparison ignores case. Only the first matching entry is removed, and
                // returning right after the remove keeps the loop from stepping on.
                if (pairKey.equalsIgnoreCase(key)) {
                    if (removeFromPairKeys) {
                        pairKeys.remove(pairKey);
                    }
                    return true;
                }
            }
        }
        return false;
    }





    /**
     * An empty list also counts as all empty.
     */
    public boolean allEmpty(ArrayList ids) {
        for (int id : ((ArrayList<Integer>) ids)) {
            if (id != -1) {
                return false;
            }
        }
        return true;
    }





}
