/*
 * The fade and slide are run on the view's own property animator. The slide distance is turned
 * from dp into pixels when start() runs, using the view's display density. The builder starts with
 * a fresh AnimationOptions, 300 ms and IN, unless with or setOptions replaces it.
 */
package animation;

import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;

/**
 * Entrance (IN) or exit (OUT) animation of one view: it fades and slides the view a little
 * upwards into place, or out of it. Built with AnimationBuilder and run with start().
 */
public class ViewAnimation {

    /**
     * Slide distance in dp. At density 2.0 this becomes 48 px.
     */
    private static final float SLIDE_DP = 24f;

    private final View view;
    private final AnimationOptions options;

    ViewAnimation(View view, AnimationOptions options) {
        this.view = view;
        this.options = options;
    }

    public void start() {
        // A builder made without a view yields an animation that does nothing.
        if (view == null) return;
        float slide = SLIDE_DP * view.getResources().getDisplayMetrics().density;
        ViewPropertyAnimator animator = view.animate().setDuration(options.getDuration())
                .setInterpolator(new DecelerateInterpolator());
        if (options.getDirection() == AnimationDirection.IN) {
            // Set before animating, so IN always starts hidden and 24 dp lower, whatever state the
            // view was left in.
            view.setAlpha(0f);
            view.setTranslationY(slide);
            animator.alpha(1f).translationY(0f);
        } else {
            // OUT animates from the view's current alpha and offset toward hidden and 24 dp lower.
            animator.alpha(0f).translationY(slide);
        }
        animator.start();
    }

    public static class AnimationBuilder {
        private final View view;
        private AnimationOptions options = new AnimationOptions();

        public AnimationBuilder(View view) {
            this.view = view;
        }

        public AnimationBuilder with(AnimationOptions options) {
            this.options = options;
            return this;
        }

        public AnimationBuilder setOptions(AnimationOptions options) {
            return with(options);
        }

        public ViewAnimation build() {
            return new ViewAnimation(view, options);
        }
    }
}
