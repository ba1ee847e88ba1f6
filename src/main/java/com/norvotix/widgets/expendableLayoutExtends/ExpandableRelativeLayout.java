/*
 * Animates the layout's height between zero and its measured content height by rewriting
 * LayoutParams.height on each animation frame. expand and collapse set the flag, then animateTo
 * measures the open height, starts from the current fraction and drives applyFraction; setExpanded
 * jumps straight to the end state. A finished opening goes back to WRAP_CONTENT, so later content
 * changes still resize it. The measure, current-fraction and apply steps are package-private so
 * subclasses can replace them.
 */
package com.norvotix.widgets.expendableLayoutExtends;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that opens (to its content's height) and closes (to no height) with a short
 * animation. It starts open, as laid out.
 */
public class ExpandableRelativeLayout extends RelativeLayout {

    private static final long DURATION = 300L;

    private boolean expanded = true;

    private ValueAnimator animator;

    private int openHeight;

    public ExpandableRelativeLayout(Context context) {
        super(context);
    }

    public ExpandableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        // The flag flips before the animation runs, so isExpanded reports the target at once and a
        // toggle mid-animation reverses direction.
        expanded = true;
        animateTo(1f);
    }

    public void collapse() {
        expanded = false;
        animateTo(0f);
    }

    /** Opens or closes at once, without animation. */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (animator != null) {
            animator.cancel();
        }
        applyFraction(expanded ? 1f : 0f, true);
    }

    private void animateTo(final float target) {
        if (animator != null) {
            animator.cancel();
        }
        // Must run before currentFraction, which divides the laid-out height by the freshly
        // measured openHeight.
        prepareAnimation();
        animator = ValueAnimator.ofFloat(currentFraction(), target);
        animator.setDuration(DURATION);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyFraction((float) animation.getAnimatedValue(), false);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // cancel also fires onAnimationEnd; this flag keeps a cancelled run from snapping the
            // layout to its old target over the newer one.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    applyFraction(target, true);
                }
            }
        });
        animator.start();
    }

    /** Measures the height the content needs when open. */
    void prepareAnimation() {
        // Before the first layout the width is 0, so the parent's width is used; with neither, the
        // width is left unspecified.
        int width = getWidth() > 0 ? getWidth() : (getParent() instanceof View ? ((View) getParent()).getWidth() : 0);
        measure(MeasureSpec.makeMeasureSpec(width, width > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        openHeight = getMeasuredHeight();
    }

    float currentFraction() {
        ViewGroup.LayoutParams params = getLayoutParams();
        // No params, wrapped content or no measurement count as fully open unless the height is
        // exactly 0; otherwise laid-out over open height, e.g. 50 of 200 px gives 0.25, capped at
        // 1.
        if (params == null || params.height == ViewGroup.LayoutParams.WRAP_CONTENT || openHeight == 0) {
            return params != null && params.height == 0 ? 0f : 1f;
        }
        return Math.min(1f, getHeight() / (float) openHeight);
    }

    /** Sets how far open the layout is, 0 closed to 1 open; at the end an open layout wraps its content again. */
    void applyFraction(float fraction, boolean end) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            return;
        }
        // Mid-animation the height is a pixel share, e.g. 0.4 of 200 px gives 80; a finished
        // opening returns to WRAP_CONTENT.
        params.height = end && fraction >= 1f ? ViewGroup.LayoutParams.WRAP_CONTENT : Math.round(openHeight * fraction);
        setLayoutParams(params);
    }
}
