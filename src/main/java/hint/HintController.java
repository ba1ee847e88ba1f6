package hint;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows and removes the animated hand (HandHintView) over the activity's content: a tap on the
 * view of the hint, or a swipe.
 */
public class HintController {

    /** Hint kinds. */
    public static final int TAP = 0;
    public static final int SWIPE = 1;

    /** Tutorial key of the store pager hint. */
    public static final int STORE_HINT = 99;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * After delay ms the hand taps the middle of the hint's view (or its x/y).
     */
    public void showHint(final Activity activity, final HintOptions options, long delay) {
        if (activity == null || options == null) return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                ViewGroup root = activity.findViewById(android.R.id.content);
                if (root == null) return;
                removeHands(root);
                HandHintView hand = new HandHintView(activity);
                root.addView(hand);
                float x = options.x;
                float y = options.y;
                if (options.target != null && (options.x == -1 || options.y == -1)) {
                    int[] rootPos = new int[2];
                    int[] pos = new int[2];
                    root.getLocationOnScreen(rootPos);
                    options.target.getLocationOnScreen(pos);
                    x = pos[0] - rootPos[0] + options.target.getWidth() / 2f;
                    y = pos[1] - rootPos[1] + options.target.getHeight() / 2f;
                }
                if (options.secondTarget != null) {
                    hand.showSwipeWithRotation(options.showStart, x, y, root.getHeight(), true);
                } else {
                    hand.showTapAnimation(options.hintId, options.showStart, x, x, y, y);
                }
            }
        }, delay);
    }

    /**
     * Removes the hand of the hint; fade 1 fades it out first.
     */
    public void dismissHint(Context context, int hintId, int fade) {
        handler.removeCallbacksAndMessages(null);
        if (!(context instanceof Activity)) return;
        ViewGroup root = ((Activity) context).findViewById(android.R.id.content);
        if (root == null) return;
        View hand = root.findViewWithTag("hand_parent_view");
        if (hand instanceof HandHintView) {
            ((HandHintView) hand).hide(fade == 1);
            if (fade != 1) root.removeView(hand);
        }
    }

    private static void removeHands(ViewGroup root) {
        View hand;
        while ((hand = root.findViewWithTag("hand_parent_view")) != null) {
            ((ViewGroup) hand.getParent()).removeView(hand);
        }
    }
}
