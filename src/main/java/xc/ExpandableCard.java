/*
 * Animates this container's layout height between zero and its content height over DURATION
 * milliseconds. The expanded flag starts true and is flipped before each animation starts, so
 * calling expand or collapse again in the same state does nothing. The immediate variants set the
 * height directly and ignore the flag's current value. At most one animator is kept: each new
 * animation or immediate change cancels the previous one. Height changes go through the layout
 * params, so they are skipped while the view has none.
 */
package xc;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Container under a dashboard topic card that holds the card's entries and opens (expand) or
 * closes (collapse) by animating its height, or does so at once (expandImmediately,
 * collapseImmediately).
 */
public class ExpandableCard extends FrameLayout {

    private static final long DURATION = 300;

    private boolean expanded = true;
    private boolean moreLevelsExist;
    private ValueAnimator animator;

    public ExpandableCard(Context context) {
        super(context);
    }

    public ExpandableCard(Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** Whether the entries end with the "more categories" card. */
    public void setMoreLevelsExist(boolean moreLevelsExist) {
        this.moreLevelsExist = moreLevelsExist;
    }

    public void expand() {
        if (expanded) return;
        expanded = true;
        // Measures at the parent's exact width with unbounded height so that getMeasuredHeight
        // gives the full content height as the target; with no parent the width spec is 0.
        measure(MeasureSpec.makeMeasureSpec(((View) getParent()) != null ? ((View) getParent()).getWidth() : 0, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        animateHeight(getHeight(), getMeasuredHeight(), true);
    }

    public void collapse() {
        if (!expanded) return;
        expanded = false;
        animateHeight(getHeight(), 0, false);
    }

    public void expandImmediately() {
        cancelAnimation();
        expanded = true;
        setHeight(LayoutParams.WRAP_CONTENT);
    }

    public void collapseImmediately() {
        cancelAnimation();
        expanded = false;
        setHeight(0);
    }

    private void animateHeight(int from, int to, boolean wrapAtEnd) {
        cancelAnimation();
        animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(a -> setHeight((int) a.getAnimatedValue()));
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                // Animator.cancel also fires onAnimationEnd, so the expanded check stops a
                // collapse that cancels this animation from being undone by WRAP_CONTENT.
                if (wrapAtEnd && expanded) setHeight(LayoutParams.WRAP_CONTENT);
            }
        });
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) animator.cancel();
        animator = null;
    }

    private void setHeight(int height) {
        android.view.ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) return;
        params.height = height;
        setLayoutParams(params);
    }
}
