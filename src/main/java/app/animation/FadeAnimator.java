package app.animation;

import android.view.View;

/**
 * Fades a view in from transparent to opaque. The view is made visible when the fade starts.
 */
public class FadeAnimator {

    public void fadeIn(final View view, long duration, long delay) {
        if (view == null) return;
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(duration).setStartDelay(delay).start();
    }

    /**
     * The same fade as fadeIn.
     */
    public void start(View view, long duration, long delay) {
        fadeIn(view, duration, delay);
    }
}
