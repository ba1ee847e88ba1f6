package anim;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

/**
 * Slide transitions between the children of a ViewSwitcher/ViewFlipper.
 */
public class Animations {

    public enum Direction {
        LEFT_RIGHT, RIGHT_LEFT
    }

    /**
     * Shows the switcher's next child, sliding the current one out and the next one in.
     */
    public static void slide(ViewAnimator switcher, Direction direction, long duration) {
        if (switcher == null) return;
        float sign = direction == Direction.LEFT_RIGHT ? 1f : -1f;
        Animation in = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -sign, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        Animation out = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, sign,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        in.setDuration(duration);
        out.setDuration(duration);
        switcher.setInAnimation(in);
        switcher.setOutAnimation(out);
        switcher.showNext();
    }
}
