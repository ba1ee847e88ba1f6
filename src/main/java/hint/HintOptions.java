package hint;

import android.view.View;

/**
 * What a hand hint shows: the course type, the hint id (a game id, or -1 dashboard card, -2 game
 * circle), the view to tap (and an optional second view to swipe to), whether the hand starts
 * visible, a text, and a fixed x/y (-1: the middle of the view).
 */
public class HintOptions {

    public final int appType;
    public final int hintId;
    public final View target;
    public final View secondTarget;
    public final boolean showStart;
    public final String text;
    public final int x;
    public final int y;

    public HintOptions(int appType, int hintId, View target, View secondTarget, boolean showStart, String text, int x, int y) {
        this.appType = appType;
        this.hintId = hintId;
        this.target = target;
        this.secondTarget = secondTarget;
        this.showStart = showStart;
        this.text = text;
        this.x = x;
        this.y = y;
    }
}
