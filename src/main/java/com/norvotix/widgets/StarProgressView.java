/*
 * Draws three stars side by side, each filled left to right in proportion to a result clamped to
 * 0..1, by clipping a coloured copy of the star over a grey one. progress holds the target result
 * and shownProgress what is drawn. setProgress sets both values, with shownProgress at 0 when
 * animated. animateStars either copies progress across or animates shownProgress from 0 to it over
 * 800 ms, redrawing on every frame. Both methods cancel any running animation before changing the
 * values.
 */
package com.norvotix.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of stars filled by a result (0..1): with three stars, 0.5 fills one and a half. An
 * animated result waits at empty until animateStars(true) fills the stars; animateStars(false)
 * shows the result at once. setStars fills as many of the row's stars (3) as its first argument
 * (its second is the caller's sum of stars); setProgress takes the result (its first argument is
 * the caller's mode).
 */
public class StarProgressView extends View {

    private final int starCount = 3;

    /**
     * Target result, clamped to 0..1 by setProgress.
     */
    private float progress;

    /**
     * Fraction currently drawn; it trails progress while an animation runs.
     */
    private float shownProgress;

    private ValueAnimator animator;

    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint fullPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Path star = new Path();

    public StarProgressView(Context context) {
        super(context);
        init();
    }

    public StarProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        emptyPaint.setColor(Color.rgb(224, 224, 224));
        fullPaint.setColor(Color.rgb(255, 193, 7));
    }

    public void setStars(int stars, float progress, boolean animated) {
        // Turns a star count into a result, e.g. 2 stars gives 2/3. The count itself is not
        // clamped, but setProgress clamps the result, so 5 gives 1.
        setProgress(0, stars / (float) starCount, animated);
    }

    public void setProgress(int mode, float progress, boolean animated) {
        if (animator != null) {
            animator.cancel();
        }
        this.progress = Math.max(0f, Math.min(1f, progress));
        // An animated result is drawn empty until animateStars runs.
        shownProgress = animated ? 0f : this.progress;
        invalidate();
    }

    public void animateStars(boolean animate) {
        if (animator != null) {
            animator.cancel();
        }
        if (!animate) {
            shownProgress = progress;
            invalidate();
            return;
        }
        // Always starts from 0, not from the fraction currently shown.
        animator = ValueAnimator.ofFloat(0f, progress);
        animator.setDuration(800L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shownProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void setAnimated(boolean animated) {
        animateStars(animated);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each star gets an equal-width slot; size is the smaller of the slot width and the inner
        // height, so the star fits both.
        float slot = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) starCount;
        float size = Math.min(slot, getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        // Counts the filled stars, e.g. 0.5 gives 1.5: star 0 gets fill 1, star 1 gets 0.5 and
        // star 2 gets 0.
        float filledStars = shownProgress * starCount;
        for (int i = 0; i < starCount; i++) {
            float cx = getPaddingLeft() + slot * i + slot / 2f;
            float cy = getPaddingTop() + size / 2f;
            buildStar(cx, cy, size / 2f);
            canvas.drawPath(star, emptyPaint);
            float fill = Math.max(0f, Math.min(1f, filledStars - i));
            if (fill > 0f) {
                canvas.save();
                // The clip keeps the left fraction of the star's square bounding box, so a partial
                // star is coloured from its left edge.
                canvas.clipRect(cx - size / 2f, cy - size / 2f, cx - size / 2f + size * fill, cy + size / 2f);
                canvas.drawPath(star, fullPaint);
                canvas.restore();
            }
        }
    }

    private void buildStar(float cx, float cy, float outer) {
        // Inner points sit at 40% of the outer radius.
        float inner = outer * 0.4f;
        star.reset();
        for (int i = 0; i < 10; i++) {
            // Ten points 36 degrees apart, starting at the top (-90 degrees), alternating between
            // the outer and inner radius.
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float r = i % 2 == 0 ? outer : inner;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (i == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();
    }
}
