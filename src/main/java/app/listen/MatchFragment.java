/*
 * Runs a two-row matching game on a RelativeLayout board. Word cards are inflated over placeholder
 * slots in a top and a bottom container, and each card is tagged with its side prefix plus slot
 * index so it can be found again with findViewWithTag. Taps and drags go through DragListener,
 * which tracks the selected slot on each side, tints cards, and on release either snaps the card
 * home or lines it up with the card it overlaps, then calls evaluateSelection. A match sets both
 * slots to -1 in topInUse/bottomInUse, animates, removes the views and asks MemoryGame for refill
 * moves, which showCards turns into cards; when nothing is left the game finishes. Slot lists,
 * decks and selections go into the saved-instance Bundle and come back in onViewCreated, and the
 * first deal waits for the board's first global layout so placeholder sizes and positions are
 * known.
 */
package app.listen;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.HintCounterUtils;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;

import app.media.RemoteConfigReader;
import app.media.ScreenTracker;
import app.media.TouchFadeListener;

import app.res2.DimenIds;
import app.res2.DrawableIds;
import app.res2.LayoutIds;
import app.res2.ViewIds;

import hint.HintFunctionsTypes;

import com.google.firebase.perf.FirebasePerformance;

import app.model.WordListParcel;
import app.model.Move;

import app.games.screens.BaseGameFragment;

/**
 * All board state lives in public fields shared with the inner DragListener; selectedTop and
 * selectedBottom hold a slot index, or -1 when nothing is selected on that row.
 */
public class MatchFragment extends BaseGameFragment {


    /**
     * typeTop and typeBottom tell a DragListener which row it serves; animDuration is the length
     * of the matched and wrong background transitions and is added to the delay before a matched
     * pair is removed.
     */
    public final int typeTop = 1, typeBottom = 2, animDuration = 500;
    /**
     * rowCount is how many slots each row scans; it is 5 unless onViewCreated lowers it to 4 for
     * gameMode 3.
     */
    public int rowCount = 5, selectedTop = -1, selectedBottom = -1;
    /**
     * Each prefix is joined with a slot index to look up a placeholder id by resource name, e.g.
     * index 2 gives "scrollContainerTwo_2" for the bottom row.
     */
    public final String topContainerPrefix = "scrollContainerOne_", bottomContainerPrefix = "scrollContainerTwo_";
    public final int initialIndex = 0;
    /**
     * The background fields hold drawable ids that onViewCreated picks by layout direction;
     * currentIndex is saved only when it is greater than initialIndex.
     */
    public int currentIndex = 0, fontSize = 0, matchedBg, topDefaultBg, topMatchedBg, topWrongBg, topSelectedBg, bottomDefaultBg,
            bottomMatchedBg, bottomWrongBg, bottomSelectedBg;
    /**
     * restoredState makes dealCards rebuild from saved lists instead of dealing fresh;
     * finishScheduled keeps finishGame from being requested more than once by restoreBoard or
     * finishPairRemoval.
     */
    public boolean restoredState = false, finishScheduled = false;
    /**
     * Passed to canCheckAnswers when the check button is used.
     */
    public int cardSize;
    /**
     * Pixel offset applied to card positions, read from a dimension resource in onViewCreated.
     */
    public int cardMargin;
    public Context context;
    public LayoutInflater inflater;
    public LinearLayout topContainer;
    public LinearLayout bottomContainer;
    public RelativeLayout board;
    /**
     * Timings read from remote config; evaluateSelection uses entries 5 and 3 as delays, so the
     * array needs at least six entries.
     */
    public long animTimings[];
    public ArrayList<String> listMatches;
    public ArrayList allWords;
    /**
     * topInUse and bottomInUse map each slot to the value of the card shown there, with -1 for an
     * emptied slot; a top and bottom slot holding equal values form a pair, which is how showHint
     * and the hint highlighting in DragListener find partners. The remaining lists hold values not
     * yet dealt.
     */
    public ArrayList<Integer> topInUse, bottomInUse, remainingTop, remainingBottom, topAlreadyUsed, bottomAlreadyUsed;
    public MemoryGame matchManager;
    /**
     * Set during a move that clears both selections; on release it makes the listener repaint the
     * other row as well as its own.
     */
    public boolean needsRefresh;

    /**
     * Returns one of the bottom-side cards based on its position index.
     *
     * @param parent Parent layout containing the cards
     * @param index Position index to retrieve
     */
    public View findBottomCard(RelativeLayout parent, int index) {
        // The tag is the bottom prefix plus slot index; findViewWithTag returns null when no card
        // holds that slot, such as after a matched pair is removed.
        return parent.findViewWithTag(matchManager.getBottomPrefix() + index);
    }

    /**
     * Sets a card's background drawable; does nothing for a null layout.
     *
     * @param target The targeted card layout
     * @param resId Background drawable to place
     */
    @Override
    public void setCardBackground(LinearLayout target, int resId) {
        // The null guard lets callers pass a findViewById result straight in.
        if (target == null) return;
        target.setBackground(androidx.core.content.ContextCompat.getDrawable(context, resId));
    }

    /**
     * Creates a draggable card in the top row.
     *
     * @param text Bound content/translation for the word
     * @param index The index mapped to the deal grid
     * @param animate Whether to slide it in with slide animation
     */
    public final void addTopCard(String text, final int index, boolean animate) {
        // onDestroyView clears context, so cards are not added once the view is gone.
        if (context == null) return;

        // Inflated with no parent so the card can be placed on the board by absolute X and Y.
        final View item = inflater.inflate(LayoutIds.memory_item_word, null, false);
        if (item == null) return;

        // This tag is what findTopCard, getPairTags and the overlap scan use to reach the card.
        item.setTag(matchManager.getTopPrefix() + index);
        // The placeholder is resolved by name at runtime, e.g. index 3 looks up id
        // "scrollContainerOne_3" in the app's package.
        LinearLayout placeholder = topContainer.findViewById(getResources().getIdentifier(topContainerPrefix + index, "id", context.getPackageName()));

        // The top card takes the placeholder's own coordinates, shifted down by cardMargin.
        item.setX(placeholder.getX());

        item.setY(placeholder.getY() + cardMargin);
        board.addView(item);

        TextView title = item.findViewById(ViewIds.itemTitle);
        title.setText(AppUtils.htmlToSpanned(AppUtils.applyTextSetting(getActivity(), text, fontSize)));
        // The raw text is kept as the title's tag; getPairTags reads it back for matchLabel, so
        // display formatting does not affect matching.
        title.setTag(text);

        LinearLayout visualContainer = item.findViewById(ViewIds.cardContainer);
        // The card is sized to the placeholder's measured width and height, which are only known
        // after layout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(placeholder.getWidth(), placeholder.getHeight());
        visualContainer.setLayoutParams(layoutParams);
        setCardBackground((LinearLayout) visualContainer.findViewById(ViewIds.backgroundCard), topDefaultBg);

        if (animate) {
            // The slide starts 1.1 container widths to the left, fully off-screen, e.g. a 1000 px
            // container starts the card at -1100 px.
            Animation slide = new TranslateAnimation(-(topContainer.getWidth() * 1.1f), 0f, 0f, 0f);
            slide.setDuration(350);
            slide.setFillAfter(false);
            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The touch listener is attached only when the slide ends, so the card cannot
                    // be dragged while it is still moving in.
                    item.setOnTouchListener(new DragListener(typeTop, index));
                }
            });

            item.setAnimation(slide);
        } else {
            item.setOnTouchListener(new DragListener(typeTop, index));
        }
    }

    /**
     * Creates a draggable card in the bottom row.
     *
     * @param text Bound content/translation for the word
     * @param index The index mapped to the deal grid
     * @param animate Whether to slide it in with slide animation
     */
    public final void addBottomCard(String text, final int index, boolean animate) {
        if (context == null) return;

        final View item = inflater.inflate(LayoutIds.memory_item_word, null, false);
        if (item == null) return;

        item.setTag(matchManager.getBottomPrefix() + index);
        // Bottom placeholders use the same naming scheme with the bottom prefix.
        LinearLayout placeholder = bottomContainer.findViewById(getResources().getIdentifier(bottomContainerPrefix + index, "id", context.getPackageName()));

        // In RTL the card takes the placeholder's X; otherwise it is right-aligned on screen at
        // screen width minus card width minus cardMargin, e.g. 1080 - 400 - 8 = 672.
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            item.setX(placeholder.getX());
        } else {
            item.setX(AppUtils.getScreenWidth(getActivity()) - placeholder.getWidth() - cardMargin);
        }

        // The bottom card's Y adds the container's Y, since the placeholder's Y is relative to
        // bottomContainer.
        item.setY(bottomContainer.getY() + placeholder.getY() + cardMargin);
        board.addView(item);

        TextView title = item.findViewById(ViewIds.itemTitle);
        // Unlike top cards, the text is not passed through applyTextSetting with fontSize.
        title.setText(AppUtils.htmlToSpanned(text));
        title.setTag(text);

        LinearLayout visualContainer = item.findViewById(ViewIds.cardContainer);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(placeholder.getWidth(), placeholder.getHeight());
        visualContainer.setLayoutParams(layoutParams);
        setCardBackground((LinearLayout) visualContainer.findViewById(ViewIds.backgroundCard), bottomDefaultBg);

        if (animate) {
            // Slides in from 1.1 container widths to the right, mirroring the top row.
            Animation slide = new TranslateAnimation(bottomContainer.getWidth() * 1.1f, 0f, 0f, 0f);
            slide.setDuration(350);
            slide.setFillAfter(false);
            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    item.setOnTouchListener(new DragListener(typeBottom, index));
                }
            });

            item.setAnimation(slide);
        } else {
            item.setOnTouchListener(new DragListener(typeBottom, index));
        }
    }

    /**
     * Handles tapping and dragging a card and detects when it overlaps a card of the other row.
     */
    public class DragListener implements View.OnTouchListener {

        /**
         * dX and dY hold the offset between the card's home and the raw touch point; x and y are
         * the home position, recorded once and kept for the listener's life, so the card always
         * snaps back to where it was dealt.
         */
        public float dX = 0, dY = 0;
        /**
         * data describes the current overlap during a drag: 0 none, 1 overlapping a card that
         * matches, 2 overlapping a card that does not.
         */
        public int x = -1, y = -1, position, data = 0, type;

        public DragListener(int type, int position) {
            this.type = type;
            this.position = position;
        }

        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // Each gesture starts with no pending repaint of the other row.
                    needsRefresh = false;
                    setProgressValue(-1);
                    switch (type) {
                        case typeTop:
                            // Tapping the card already selected deselects it; tapping another card
                            // selects it and repaints this row.
                            if (selectedTop != position) {
                                selectedTop = position;
                                refreshColors();

                                // With no hints left (count zero or below), the bottom slot
                                // holding the same value as the selected top slot is highlighted;
                                // the first one found is used.
                                if (HintCounterUtils.getHintCount(context, HintFunctionsTypes.MemoryWP, gameLevel) <= 0) {
                                    Integer topValue = topInUse.get(selectedTop);
                                    for (int i = 0; i < bottomInUse.size(); i++) {
                                        if (topValue.equals(bottomInUse.get(i))) {
                                            highlightCard(findBottomCard(board, i), true);
                                            break;
                                        }
                                    }
                                }
                            } else {
                                selectedTop = -1;
                            }
                            break;
                        case typeBottom:
                            if (selectedBottom != position) {
                                selectedBottom = position;
                                refreshColors();

                                // Same partner highlight for the bottom row, searching topInUse
                                // for the selected bottom slot's value.
                                if (HintCounterUtils.getHintCount(context, HintFunctionsTypes.MemoryWP, gameLevel) <= 0) {
                                    Integer bottomValue = bottomInUse.get(selectedBottom);
                                    for (int i = 0; i < topInUse.size(); i++) {
                                        if (bottomValue.equals(topInUse.get(i))) {
                                            highlightCard(findTopCard(board, i), true);
                                            break;
                                        }
                                    }
                                }
                            } else {
                                selectedBottom = -1;
                            }
                            break;
                    }

                    // The home position is captured on the first touch only, so later touches do
                    // not move it.
                    if (x == -1 && y == -1) {
                        x = Math.round(view.getX());
                        y = Math.round(view.getY());
                    }

                    // Keeping this offset lets the card follow the finger without jumping, e.g.
                    // home x 100 and touch at raw 150 gives dX -50, so a finger at 300 puts the
                    // card at 250.
                    dX = x - event.getRawX();
                    dY = y - event.getRawY();

                    // Brings the card to the front so it draws above the other cards while
                    // dragged.
                    view.bringToFront();
                    break;
                case MotionEvent.ACTION_UP:

                    // On release this row is repainted if the selection moved away from this card
                    // or the drag cleared it.
                    switch (type) {
                        case typeTop:
                            if (selectedTop != position || needsRefresh) {
                                refreshColors();
                            }
                            break;
                        case typeBottom:
                            if (selectedBottom != position || needsRefresh) {
                                refreshColors();
                            }

                            break;
                    }


                    // needsRefresh also repaints the other row so the tint of the previous
                    // selection there is cleared.
                    if (needsRefresh) {
                        switch (type) {
                            case typeTop:
                                updateBottomColors();

                                break;
                            case typeBottom:
                                updateTopColors();

                                break;
                        }
                    }

                    int newPos[] = getRelativePosition(board, view);
                    // The snap-back duration is a third of the larger displacement, e.g. 450 px
                    // across and 120 px down gives 150 ms; under 100 ms the move is instant.
                    int distanceX = Math.abs(newPos[0] - x);
                    int distanceY = Math.abs(newPos[1] - y);
                    int diff = Math.round(Math.max(distanceX, distanceY) / 3.0f);

                    // A wrong overlap is evaluated at once to show wrong feedback, and the return
                    // trip gets 500 ms extra.
                    if (data == 2) {
                        diff += 500;
                        evaluateSelection(false, false);
                    }

                    // Data 0 and 2 send the card home; data 0 then evaluates after the return,
                    // which covers a pair selected by taps on both rows.
                    if (data == 0 || data == 2) {
                        view.animate().x(x).y(y).setDuration((diff < 100) ? 0 : diff).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                        if (data == 0) {
                            new Handler().postDelayed(this::evaluateAfterDelay, (diff < 100) ? 0 : diff);
                        }
                        if (HintCounterUtils.getHintCount(context, HintFunctionsTypes.MemoryWP, gameLevel) <= 0)
                            showHint();
                    } else {
                        // On a matching overlap the dragged card is lined up beside its partner
                        // before evaluateSelection runs the match animation.
                        switch (type) {
                            case typeTop:
                                View child = findBottomCard(board, selectedBottom);
                                if (child != null) {
                                    // In LTR the top card moves to the right edge using the same
                                    // formula as addBottomCard; in RTL it stays at its own home X;
                                    // Y comes from the partner card.
                                    float newXTop = layoutDirection == View.LAYOUT_DIRECTION_RTL ? x : AppUtils.getScreenWidth(getActivity()) - child.getWidth() - cardMargin;
                                    view.animate().x(newXTop).y(child.getY()).setDuration(0).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                                }

                                break;
                            case typeBottom:
                                child = findTopCard(board, selectedTop);
                                if (child != null) {
                                    // In LTR the bottom card moves to X 0; in RTL it keeps its
                                    // home X.
                                    float newXBottom = layoutDirection == View.LAYOUT_DIRECTION_RTL ? x : 0;
                                    view.animate().x(newXBottom).y(child.getY()).setDuration(0).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                                }
                                break;
                        }
                        evaluateSelection(true, false);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:

                    // data is reset each move so it reflects only the current overlap.
                    data = 0;
                    float dfX = event.getRawX() + dX, dfY = event.getRawY() + dY;
                    boolean shouldEvaluate = true;

                    switch (type) {
                        case typeTop:
                            // The other row's dimming is cleared each move so only the card now
                            // overlapped stays dimmed.
                            resetAlphas(typeBottom);
                            // Moving more than 20 px from home on either axis counts as a drag,
                            // e.g. home (100, 200) and target (115, 230) differ by 30 vertically,
                            // so the card becomes selected.
                            if (Math.abs(x - dfX) > 20 || Math.abs(y - dfY) > 20) {
                                selectedTop = position;
                                refreshColors();
                                shouldEvaluate = false;
                            }
                            break;
                        case typeBottom:
                            resetAlphas(typeTop);
                            if (Math.abs(x - dfX) > 20 || Math.abs(y - dfY) > 20) {
                                selectedBottom = position;
                                refreshColors();
                                shouldEvaluate = false;
                            }
                            break;
                    }

                    // The card follows the finger with no animation delay.
                    view.animate().x(dfX).y(dfY).setDuration(0).start();

                    switch (type) {
                        case typeTop:
                            for (int i = 0; i < rowCount; i++) {
                                View child = findBottomCard(board, i);
                                // The first overlapping card of the other row is dimmed to 0.4,
                                // both selections are set, and matchLabel decides data 1 or 2;
                                // returning at once stops later cards from being checked.
                                if (child != null && isOverlapping(view, child)) {
                                    child.setAlpha(0.4f);

                                    selectedTop = position;
                                    selectedBottom = i;
                                    ArrayList<String> tags = getPairTags(selectedTop, selectedBottom);

                                    if (tags.size() == 2) {
                                        data = matchManager.matchLabel(tags.get(0), tags.get(1), false) ? 1 : 2;
                                    }
                                    return true;
                                }
                            }
                            // A drag past the threshold with no overlap clears both selections and
                            // marks the other row for repainting on release.
                            if (!shouldEvaluate) {
                                selectedTop = -1;
                                selectedBottom = -1;
                                needsRefresh = true;
                            }
                            break;
                        case typeBottom:
                            for (int i = 0; i < rowCount; i++) {
                                View child = findTopCard(board, i);
                                if (child != null && isOverlapping(view, child)) {
                                    child.setAlpha(0.4f);

                                    selectedBottom = position;
                                    selectedTop = i;
                                    ArrayList<String> tags = getPairTags(selectedTop, selectedBottom);

                                    if (tags.size() == 2) {
                                        data = matchManager.matchLabel(tags.get(0), tags.get(1), false) ? 1 : 2;
                                    }
                                    return true;
                                }
                            }
                            if (!shouldEvaluate) {
                                selectedTop = -1;
                                selectedBottom = -1;
                                needsRefresh = true;
                            }
                            break;
                    }
                    break;
            }
            return true;
        }

        /**
         * Repaints the row this listener belongs to.
         */
        public final void refreshColors() {
            switch (type) {
                case typeTop:
                    updateTopColors();
                    break;
                case typeBottom:
                    updateBottomColors();
                    break;
            }
        }

        /**
         * The parameter shadows the listener's own type, so the row reset is chosen by the
         * argument.
         */
        public final void resetAlphas(int type) {
            switch (type) {
                case typeTop:
                    for (int i = 0; i < rowCount; i++) {
                        View child = findTopCard(board, i);
                        if (child != null) {
                            child.setAlpha(1f);
                        }
                    }
                    break;
                case typeBottom:
                    for (int i = 0; i < rowCount; i++) {
                        View child = findBottomCard(board, i);
                        if (child != null) {
                            child.setAlpha(1f);
                        }
                    }
                    break;
            }
        }

        public final void updateTopColors() {
            for (int i = 0; i < rowCount; i++) {
                // A card gets the selected background only when its slot is the selected one and
                // that slot equals this listener's position.
                boolean soloCtrl = i == selectedTop && selectedTop == position;
                View child = findTopCard(board, i);
                if (child != null) {
                    setCardBackground((LinearLayout) child.findViewById(ViewIds.backgroundCard), soloCtrl ? topSelectedBg : topDefaultBg);
                }
            }
        }

        public final void updateBottomColors() {
            for (int i = 0; i < rowCount; i++) {
                boolean soloCtrl = i == selectedBottom && selectedBottom == position;
                View child = findBottomCard(board, i);
                if (child != null) {
                     setCardBackground((LinearLayout) child.findViewById(ViewIds.backgroundCard), soloCtrl ? bottomSelectedBg : bottomDefaultBg);
                }
            }
        }

        /**
         * Used as a method reference for the delayed check after a card returns home.
         */
        public final void evaluateAfterDelay() {
            evaluateSelection(false, false);
        }
    }

    /**
     * Returns the text tags of the top and bottom cards at the given positions, with "top" and "bottom" as fallbacks.
     */
    public final ArrayList<String> getPairTags(int pos1, int pos2) {
        // Always returns two entries, top first; "top" or "bottom" is used when a slot has no card
        // or no title view.
        ArrayList<String> tags = new ArrayList<>();
        String topTag = "top", bottomTag = "bottom";

        View topChild = findTopCard(board, pos1);
        if (topChild != null) {
            TextView text = topChild.findViewById(ViewIds.itemTitle);
            if (text != null) {
                topTag = (String)text.getTag();
            }
        }

        View bottomChild = findBottomCard(board, pos2);
        if (bottomChild != null) {
            TextView text = bottomChild.findViewById(ViewIds.itemTitle);
            if (text != null) {
                bottomTag = (String)text.getTag();
            }
        }

        tags.add(topTag);
        tags.add(bottomTag);

        return tags;
    }

    /**
     * Deals the first cards, or rebuilds the board from restored state.
     */
    public final void dealCards() {
        // A fresh start asks MemoryGame for rowCount slots' worth of moves, then keeps its deck
        // snapshots for refillSlots and saving.
        if (!restoredState) {
            ArrayList<Move> moves = matchManager.rebalanceDecks(allWords, topInUse, bottomInUse, remainingTop, remainingBottom, rowCount);

            topAlreadyUsed = matchManager.getTopDeck();
            bottomAlreadyUsed = matchManager.getBottomDeck();

            showCards(moves);
        } else {
            restoreBoard();
        }
    }

    /**
     * Checks that both rows still have at least one card on the board.
     */
    public final boolean hasCardsOnBothSides() {
        // True only when at least one top card and one bottom card still exist among the scanned
        // slots.
        boolean hasTop = false, hasBottom = false;

        for (int i = 0; i < rowCount; i++) {
            if (findTopCard(board, i) != null) hasTop = true;
            if (findBottomCard(board, i) != null) hasBottom = true;
        }

        return hasTop && hasBottom;
    }

    /**
     * Tells whether the on-screen bounds of two cards intersect.
     */
    private boolean isOverlapping(View first, View second) {
        if (first != null && second != null) {
            Rect firstRect = new Rect();
            // Both rects are moved into board coordinates before comparing; Rect.intersect needs a
            // non-empty overlap, so cards that only touch edges, e.g. right 100 and left 100, do
            // not count.
            int[] firstPos = getRelativePosition(board, first);
            first.getDrawingRect(firstRect);
            firstRect.offset(firstPos[0], firstPos[1]);
            Rect secondRect = new Rect();
            int[] secondPos = getRelativePosition(board, second);
            second.getDrawingRect(secondRect);
            secondRect.offset(secondPos[0], secondPos[1]);
            if (firstRect.intersect(secondRect)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds each dealt card to its row.
     */
    public final void showCards(ArrayList<Move> moves) {
        // An empty move list deals nothing.
        if (moves.isEmpty()) return;

        for (Move move : moves) {
            // Side 1 goes to the top row; any other value goes to the bottom.
            if (move.getSide() == 1) {
                addTopCard(move.getText(), move.getIndex(), move.isAnimated());
            } else {
                addBottomCard(move.getText(), move.getIndex(), move.isAnimated());
            }
        }
    }

    /**
     * Handles the back key.
     */
    public final boolean onBackKey(View view, int keyCode, KeyEvent event) {
        // Acting only on ACTION_UP runs handleBack once per press, and returning true consumes the
        // key.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the board from saved state, dealing new cards into empty slots.
     */
    public final void restoreBoard() {
        // animateBoard ends up true only when a top card remains or new cards are dealt; otherwise
        // the game is finished below.
        boolean animateBoard = false;
        int emptyCount = 0;

        if (topInUse != null && !topInUse.isEmpty()) {
            for (int i = 0; i < topInUse.size(); i++) {
                int data = topInUse.get(i);
                // -1 marks an emptied slot; each one is counted so the same number of refills can
                // be planned.
                if (data != -1) {
                    addTopCard(matchManager.findCard(allWords, data).getTopText(), i, false);
                    animateBoard = true;
                } else {
                    emptyCount++;
                }
            }
        }

        if (bottomInUse != null && !bottomInUse.isEmpty()) {
            for (int i = 0; i < bottomInUse.size(); i++) {
                int data = bottomInUse.get(i);
                if (data != -1) {
                    addBottomCard(matchManager.findCard(allWords, data).getBottomText(), i, false);
                }
            }
        }

        // Refills need both remaining decks non-empty; planSwap runs once per empty top slot and
        // all moves are shown together.
        if (remainingTop != null && !remainingTop.isEmpty() && remainingBottom != null && !remainingBottom.isEmpty()) {
            if (emptyCount > 0) {
                ArrayList<Move> moves = new ArrayList<>();
                for (int i = 0; i < emptyCount; i++) {
                    moves.addAll(matchManager.planSwap(allWords, topInUse, bottomInUse, remainingTop, remainingBottom));
                }
                showCards(moves);
                animateBoard = true;
            }
        }

        // The saved selection highlight is painted back onto the rebuilt cards.
        if (selectedTop != -1) {
            View topChild = findTopCard(board, selectedTop);
            LinearLayout backgroundCard = topChild.findViewById(ViewIds.backgroundCard);
            setCardBackground(backgroundCard, topSelectedBg);
        }

        if (selectedBottom != -1) {
            View bottomChild = findBottomCard(board, selectedBottom);
            LinearLayout backgroundCard = bottomChild.findViewById(ViewIds.backgroundCard);
            setCardBackground(backgroundCard, bottomSelectedBg);
        }

        // With no top card left and nothing dealt, finishGame(500) is requested once.
        if (!animateBoard && !finishScheduled) {
            finishScheduled = true;
            finishGame(500);
        }
    }

    /**
     * Reports a wrong answer to the hosting activity.
     */
    public final void notifyWrongAnswer() {
        ((wpActivity) activityRef.get()).showAnswerFeedback(0);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching; the fragment framework attaches it.
        return layoutInflater.inflate(LayoutIds.fragment_memory, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null context tells addTopCard, addBottomCard and finishPairRemoval that the view is
        // gone.
        context = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The tracked screen name depends on whether gameMode is 2.
        new ScreenTracker().trackScreen(getActivity(), (gameMode == 2) ? "screen_words_match" : "screen_phrases_match");

        if (getView() != null) {
            // The view takes focus so onBackKey receives key events.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(this::onBackKey);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Entries are written only when set and non-empty, so onViewCreated checks each key and
        // keeps the field default when one is missing, e.g. a -1 selection is not saved and stays
        // -1.
        if (currentIndex > initialIndex) {
            outState.putInt("currentIndex", currentIndex);
        }

        if (matchManager != null) {
            // Labels are read fresh from MemoryGame so the saved list matches its current state.
            listMatches = matchManager.getLabels();
        }

        if (listMatches != null && !listMatches.isEmpty()) {
            outState.putStringArrayList("listMatches", listMatches);
        }

        if (topInUse != null && !topInUse.isEmpty()) {
            outState.putIntegerArrayList("top_in_use", topInUse);
        }

        if (remainingTop != null && !remainingTop.isEmpty()) {
            outState.putIntegerArrayList("remaining_top", remainingTop);
        }

        if (bottomInUse != null && !bottomInUse.isEmpty()) {
            outState.putIntegerArrayList("bottom_in_use", bottomInUse);
        }

        if (remainingBottom != null && !remainingBottom.isEmpty()) {
            outState.putIntegerArrayList("remaining_bottom", remainingBottom);
        }

        if (topAlreadyUsed != null && !topAlreadyUsed.isEmpty()) {
            outState.putIntegerArrayList("top_already_used", topAlreadyUsed);
        }

        if (bottomAlreadyUsed != null && !bottomAlreadyUsed.isEmpty()) {
            outState.putIntegerArrayList("bottom_already_used", bottomAlreadyUsed);
        }

        if (allWords != null && !allWords.isEmpty()) {
            // The word list is wrapped in WordListParcel to fit in the Bundle.
            outState.putParcelable("all_list_words", new WordListParcel(allWords));
        }

        if (selectedTop != -1) {
            outState.putInt("position_top", selectedTop);
        }

        if (selectedBottom != -1) {
            outState.putInt("position_bottom", selectedBottom);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The Firebase Performance trace covers setup only; dealing happens later in the layout
        // callback.
        final Trace trace = FirebasePerformance.startTrace("MatchWP_Fragment");

        super.onViewCreated(view, savedInstanceState);

        context = getActivity();

        cardMargin = getResources().getDimensionPixelSize(DimenIds.layoutTinyPadding);

        // MemoryGame is created before either branch below, since both use it.
        matchManager = new MemoryGame(context);

        RemoteConfigReader configReader = new RemoteConfigReader();
        animTimings = configReader.getGamePauseTimes(context);

        fontSize = AppUtils.getOrCreateStoredValue(getActivity());

        // For gameMode 11 and 14 the check button is hidden; otherwise its clicks go to
        // onCheckClicked.
        if (gameMode != 11 && gameMode != 14) {
            new TouchFadeListener(view.findViewById(ViewIds.checkAnswers), true).setClickFilter(clicked -> onCheckClicked(clicked));
        } else {
            view.findViewById(ViewIds.checkAnswers).setVisibility(View.GONE);
        }

        // RTL uses the non-LTR drawable set; every top and bottom background id is set in both
        // branches.
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            topDefaultBg = DrawableIds.backgroundPinkNoSelected;
            topMatchedBg = DrawableIds.backgroundPinkMatched;
            topWrongBg = DrawableIds.backgroundPinkWrong;
            topSelectedBg = DrawableIds.backgroundPinkSelected;
            bottomDefaultBg = DrawableIds.backgroundBlueNoSelected;
            bottomMatchedBg = DrawableIds.backgroundBlueMatched;
            bottomWrongBg = DrawableIds.backgroundBlueWrong;
            bottomSelectedBg = DrawableIds.backgroundBlueSelected;
        } else {
            topDefaultBg = DrawableIds.backgroundPinkNoSelectedLTR;
            topMatchedBg = DrawableIds.backgroundPinkMatchedLTR;
            topWrongBg = DrawableIds.backgroundPinkWrongLTR;
            topSelectedBg = DrawableIds.backgroundPinkSelectedLTR;
            bottomDefaultBg = DrawableIds.backgroundBlueNoSelectedLTR;
            bottomMatchedBg = DrawableIds.backgroundBlueMatchedLTR;
            bottomWrongBg = DrawableIds.backgroundBlueWrongLTR;
            bottomSelectedBg = DrawableIds.backgroundBlueSelectedLTR;
        }

        matchedBg = DrawableIds.shape_memory_card_background_action;
        // cardSize depends on whether gameMode is 2 and is only read by canCheckAnswers.
        cardSize = (gameMode == 2) ? 209 : 304;

        if (gameMode == 3) {
            rowCount = 4;
        }

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        topContainer = view.findViewById(ViewIds.topContainer);
        bottomContainer = view.findViewById(ViewIds.bottomContainer);
        board = view.findViewById(ViewIds.game_container);

        // Fresh start: words come from the "allListWords" argument, then MemoryGame supplies head
        // and tail lists for each row.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                WordListParcel parcel = getArguments().getParcelable("allListWords");
                if (parcel != null) {
                    allWords = parcel.getWords();
                }
            }
            allWords.size();
            matchManager.initialize(allWords);
            topInUse = matchManager.getTopHead();
            remainingTop = matchManager.getTopTail();
            bottomInUse = matchManager.getBottomHead();
            remainingBottom = matchManager.getBottomTail();
        } else {
            // Restored start: restoredState routes dealCards to restoreBoard, and each list uses
            // the key written in onSaveInstanceState.
            restoredState = true;

            if (savedInstanceState.containsKey("currentIndex")) {
                currentIndex = savedInstanceState.getInt("currentIndex");
            }

            if (savedInstanceState.containsKey("listMatches")) {
                listMatches = savedInstanceState.getStringArrayList("listMatches");
            }

            if (savedInstanceState.containsKey("top_in_use")) {
                topInUse = savedInstanceState.getIntegerArrayList("top_in_use");
            }

            if (savedInstanceState.containsKey("remaining_top")) {
                remainingTop = savedInstanceState.getIntegerArrayList("remaining_top");
            }

            if (savedInstanceState.containsKey("bottom_in_use")) {
                bottomInUse = savedInstanceState.getIntegerArrayList("bottom_in_use");
            }

            if (savedInstanceState.containsKey("remaining_bottom")) {
                remainingBottom = savedInstanceState.getIntegerArrayList("remaining_bottom");
            }

            if (savedInstanceState.containsKey("position_top")) {
                selectedTop = savedInstanceState.getInt("position_top");
            }

            if (savedInstanceState.containsKey("position_bottom")) {
                selectedBottom = savedInstanceState.getInt("position_bottom");
            }

            if (savedInstanceState.containsKey("top_already_used")) {
                topAlreadyUsed = savedInstanceState.getIntegerArrayList("top_already_used");
            }

            if (savedInstanceState.containsKey("bottom_already_used")) {
                bottomAlreadyUsed = savedInstanceState.getIntegerArrayList("bottom_already_used");
            }

            WordListParcel parcel = savedInstanceState.getParcelable("all_list_words");
            if (parcel != null) {
                allWords = parcel.getWords();
                matchManager.setCards(allWords);
            }

            // Labels go back into MemoryGame, null when no "listMatches" key was saved.
            matchManager.setLabels(listMatches);
        }

        // gameMode 3 hides the fifth placeholder (index 4) in each row, matching rowCount 4.
        if (gameMode == 3) {
            View scene = topContainer.findViewById(getResources().getIdentifier(topContainerPrefix + 4, "id", context.getPackageName()));
            scene.setVisibility(View.GONE);

            scene = bottomContainer.findViewById(getResources().getIdentifier(bottomContainerPrefix + 4, "id", context.getPackageName()));
            scene.setVisibility(View.GONE);
        }

        // Dealing waits for layout, since placeholders have no size or position before it;
        // removing the listener first makes dealing run once.
        board.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                board.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                dealCards();

                // After the deal a hint pair is shown when no hints are left.
                if (HintCounterUtils.getHintCount(context, HintFunctionsTypes.MemoryWP, gameLevel) <= 0) {
                    showHint();
                }
            }

        });

        trace.stop();
    }

    /**
     * Handles the check button: resets highlights, then asks the game for a pair to evaluate.
     */
    public final boolean onCheckClicked(View view) {
        // Any existing tint is cleared before MemoryGame picks a pair; the method returns false in
        // every case.
        if (selectedTop != -1 || selectedBottom != -1) {
            resetCardColors();
        }

        if (matchManager.pickStartPair(topInUse, bottomInUse)) {
            selectedTop = matchManager.getTopIndex();
            selectedBottom = matchManager.getBottomIndex();

            // The pair is checked only if both indices are set and canCheckAnswers allows it;
            // fromBtn true marks it as a button check.
            if (selectedTop != -1 && selectedBottom != -1 && canCheckAnswers(cardSize)) {
                evaluateSelection(false, true);
            }
        }
        return false;
    }

    /**
     * Gives every card on both rows its default background.
     */
    public final void resetCardColors() {
        for (int i = 0; i < rowCount; i++) {
            View topChild = findTopCard(board, i);
            if (topChild != null) {
                setCardBackground((LinearLayout) topChild.findViewById(ViewIds.backgroundCard), topDefaultBg);
            }
        }
        for (int i = 0; i < rowCount; i++) {
            View bottomChild = findBottomCard(board, i);
            if (bottomChild != null) {
                setCardBackground((LinearLayout) bottomChild.findViewById(ViewIds.backgroundCard), bottomDefaultBg);
            }
        }
    }

    /**
     * Returns one of the top-side cards based on its position index.
     */
    public View findTopCard(RelativeLayout parent, int index) {
        return parent.findViewWithTag(matchManager.getTopPrefix() + index);
    }

    /**
     * Removes a matched pair and deals replacements, or finishes the game when no pairs are left.
     */
    public final void finishPairRemoval(View top, View bottom, int posTop, int posBottom) {

        // The removal is posted with a delay, so it may arrive after the view is destroyed.
        if (context == null) return;

        board.removeView(top);
        board.removeView(bottom);

        // allUnset stays true when isAllEmpty reports either row empty or a remaining list is
        // null; then the game may be over.
        boolean allUnset = true;
        if (!matchManager.isAllEmpty(topInUse) && !matchManager.isAllEmpty(bottomInUse)) {
            if (remainingTop != null && remainingBottom != null) {
                allUnset = false;
            }
        }

        if (allUnset) {
            // allRemoved is true only when topInUse is non-empty and every slot is -1; with a top
            // card still in a slot and cards on both rows, play continues.
            boolean allRemoved = !topInUse.isEmpty();
            for (int i = 0; i < topInUse.size(); i++) {
                if (topInUse.get(i) != -1) {
                    allRemoved = false;
                    break;
                }
            }

            if (!allRemoved && hasCardsOnBothSides()) {
                return;
            }

            // topInUse is cleared and finishGame(0) is requested once.
            topInUse.clear();
            if (!finishScheduled) {
                finishScheduled = true;
                finishGame(0);
            }
            return;
        }

        // Otherwise MemoryGame plans refills for the freed slots and the resulting moves are
        // dealt.
        ArrayList<Move> moves = matchManager.refillSlots(posTop, posBottom, allWords, remainingTop, remainingBottom, topInUse, bottomInUse, topAlreadyUsed, bottomAlreadyUsed);
        showCards(moves);
    }

    /**
     * Checks the selected pair and plays the matched or wrong animation.
     */
    public final void evaluateSelection(boolean animate, boolean fromBtn) {
        // Both slots are needed; clearing the selections first stops later touches from evaluating
        // the same pair again.
        if (selectedTop == -1 || selectedBottom == -1) return;

        int posTop = selectedTop;
        int posBottom = selectedBottom;
        selectedTop = -1;
        selectedBottom = -1;

        View topView = findTopCard(board, posTop);
        View bottomView = findBottomCard(board, posBottom);
        // Either card may already be gone from the board.
        if (topView == null || bottomView == null) return;

        // Undoes the 0.4 dimming left by a drag overlap.
        topView.setAlpha(1f);
        bottomView.setAlpha(1f);

        ArrayList<String> labels = getPairTags(posTop, posBottom);
        if (labels.size() == 2) {
            boolean match = matchManager.matchLabel(labels.get(0), labels.get(1), true);
            if (match) {
                // The answer is saved with the top slot's value and 2 for a button check, 1 for a
                // drag; a wrong pair saves 0.
                saveAnswer(gameKey, gameLevel, topInUse.get(posTop), fromBtn ? 2 : 1);
                registerHintUse(HintFunctionsTypes.MemoryWP, 1);

                notifyCorrectAnswer();

                ((wpActivity) activityRef.get()).setPairMatched(true);

                // Touch listeners are removed and both slots set to -1 right away, so drags, hints
                // and refills treat them as empty while the animation plays.
                topView.setOnTouchListener(null);
                topInUse.set(posTop, -1);
                bottomView.setOnTouchListener(null);
                bottomInUse.set(posBottom, -1);

                // e.g. animTimings[5] = 300 and animTimings[3] = 200 give 500 for a button check,
                // and removal runs at 500 + 500 = 1000 ms.
                int delay = (int)animTimings[5];
                if (fromBtn) {
                    delay += (int)animTimings[3];
                }

                View topCard = topView.findViewById(ViewIds.backgroundCard);
                // A drag match (animate true) uses matchedBg as both start and end; otherwise the
                // card goes from default to matched.
                AppUtils.animateBackgroundTransition(context, topCard, animate ? matchedBg : topDefaultBg, animate ? matchedBg : topMatchedBg, animDuration, delay);

                View bottomCard = bottomView.findViewById(ViewIds.backgroundCard);
                AppUtils.animateBackgroundTransition(context, bottomCard, animate ? matchedBg : bottomDefaultBg, animate ? matchedBg : bottomMatchedBg, animDuration, delay);

                // Removal waits for the delay plus the transition length so the animation finishes
                // first.
                new Handler().postDelayed(() -> finishPairRemoval(topView, bottomView, posTop, posBottom), delay + animDuration);
            } else {
                // On a wrong pair both cards stay in place with their slot values; only their
                // backgrounds flash the wrong drawable.
                setProgressValue(-1);

                if (HintCounterUtils.getHintCount(context, HintFunctionsTypes.MemoryWP, gameLevel) <= 0) {
                    showHint();
                }

                saveAnswer(gameKey, gameLevel, topInUse.get(posTop), 0);
                notifyWrongAnswer();

                View topCard = topView.findViewById(ViewIds.backgroundCard);
                AppUtils.crossfadeBackground(context, topCard, topDefaultBg, topWrongBg, animDuration);

                View bottomCard = bottomView.findViewById(ViewIds.backgroundCard);
                AppUtils.crossfadeBackground(context, bottomCard, bottomDefaultBg, bottomWrongBg, animDuration);
            }
        }
    }

    /**
     * Reports a correct answer to the hosting activity, if it is still there.
     */
    public final void notifyCorrectAnswer() {

        // Feedback is skipped when the hosting activity is no longer reachable.
        if (activityRef == null  || activityRef.get() == null) return;

        ((wpActivity) activityRef.get()).showAnswerFeedback(1);
    }

    /**
     * Points out a matching pair of cards on the board.
     */
    public final void showHint() {
        boolean found = false;
        // Scans top slots from last to first, skipping -1, and takes the first bottom slot (also
        // from last) with an equal value, e.g. topInUse [4, -1, 7] and bottomInUse [7, 2, 4] hint
        // top 2 with bottom 0.
        for (int i = topInUse.size() - 1; i >= 0; i--) {

            // A selected slot overrides the scan index on its row, so the hint always includes the
            // current selection.
            Integer topValue = selectedTop == -1 ? topInUse.get(i) : topInUse.get(selectedTop);
            if (topValue > -1) {
                for (int j = bottomInUse.size() - 1; j >= 0; j--) {
                    Integer bottomValue = selectedBottom == -1 ? bottomInUse.get(j) : bottomInUse.get(selectedBottom);
                    if (topValue.equals(bottomValue)) {
                        View topCard = findTopCard(board, selectedTop == -1 ? i : selectedTop);
                        View bottomCard = findBottomCard(board, selectedBottom == -1 ? j : selectedBottom);
                        showHintPair(topCard, bottomCard, true);
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }
    }
    
}
