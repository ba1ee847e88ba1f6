package app.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

/**
 * Moves a ProgressBar's progress from one value to another over the animation's duration.
 */
public class ProgressAnimation extends Animation {
    private final ProgressBar progressBar;
    private float from;
    private float to;
    private float lastInterpolatedTime;

    public ProgressAnimation(ProgressBar progressBar, float from, float to) {
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    /**
     * Retargets a running animation: the rest of it moves toward the new value.
     */
    public void setTargetProgress(int target) {
        float p = lastInterpolatedTime;
        if (p < 1f) {
            float current = from + (to - from) * p;
            this.from = (current - target * p) / (1f - p);
        }
        this.to = target;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        lastInterpolatedTime = interpolatedTime;
        progressBar.setProgress((int) (from + (to - from) * interpolatedTime));
    }
}
