/*
 * Parses two path strings into Paths and fits both into the padded view area with one matrix taken
 * from the outline's bounds, then fills the outline and strokes the stroke layer up to the
 * fraction drawn. play animates drawn from 0 to 1 over 1.5 s, invalidating each frame; it calls
 * release first, so only one animator writes drawn. Without any path, the content description is
 * drawn as text instead.
 */
package com.norvotix.widgets.svg;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.PathParser;

/**
 * Draws a letter from two SVG path layers (path data strings): the outline layer in a light
 * colour, and the stroke layer, which play() draws in over time. Both are scaled to fit the view.
 */
public class CustomSvgView extends View {

    private static final long DRAW_DURATION = 1500L;

    private Path outline;

    private Path stroke;

    /**
     * Fraction of the stroke layer's total length to draw, 0 to 1; 1 shows the whole letter when
     * no animation runs.
     */
    private float drawn = 1f;

    private ValueAnimator animator;

    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Path scaledOutline = new Path();

    private final Path scaledStroke = new Path();

    private final Path partial = new Path();

    public CustomSvgView(Context context) {
        super(context);
        init();
    }

    public CustomSvgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        outlinePaint.setColor(Color.rgb(224, 224, 224));
        outlinePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(Color.rgb(33, 150, 243));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    public void setSvgLayers(String outlineData, String strokeData) {
        outline = outlineData != null ? PathParser.createPathFromPathData(outlineData) : null;
        stroke = strokeData != null ? PathParser.createPathFromPathData(strokeData) : null;
        // A new letter shows complete until play is called.
        drawn = 1f;
        invalidate();
    }

    public void play() {
        release();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DRAW_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                drawn = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void release() {
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both layers are fitted with the outline's bounds when there is one, so the stroke stays
        // aligned on it; the stroke's own bounds are used only without an outline.
        Path base = outline != null ? outline : stroke;
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (base == null) {
            // no stroke art for this letter: its name (the content description) as a placeholder
            CharSequence letter = getContentDescription();
            if (letter != null) {
                // The stroke paint is borrowed for the text: it switches to fill for the glyph and
                // back to stroke after, while its centre alignment and text size stay set.
                strokePaint.setStyle(Paint.Style.FILL);
                strokePaint.setTextAlign(Paint.Align.CENTER);
                strokePaint.setTextSize(getHeight() * 0.6f);
                canvas.drawText(letter.toString(), getWidth() / 2f, getHeight() * 0.7f, strokePaint);
                strokePaint.setStyle(Paint.Style.STROKE);
            }
            return;
        }
        RectF bounds = new RectF();
        base.computeBounds(bounds, true);
        Matrix matrix = new Matrix();
        // CENTER keeps the aspect ratio and centres the art in the area inside the padding.
        matrix.setRectToRect(bounds, new RectF(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom()), Matrix.ScaleToFit.CENTER);
        if (outline != null) {
            outline.transform(matrix, scaledOutline);
            canvas.drawPath(scaledOutline, outlinePaint);
        }
        if (stroke != null) {
            stroke.transform(matrix, scaledStroke);
            partial.reset();
            PathMeasure measure = new PathMeasure(scaledStroke, false);
            float total = 0f;
            // Sums the length across every contour, since PathMeasure measures one contour at a
            // time.
            do {
                total += measure.getLength();
            } while (measure.nextContour());
            float remaining = total * drawn;
            // setPath rewinds to the first contour for the second pass.
            measure.setPath(scaledStroke, false);
            // Takes each contour whole until the budget runs out, then a partial piece: contours
            // of 100 and 50 px with drawn 0.8 give 120 px, so all of the first and 20 px of the
            // second.
            do {
                float length = measure.getLength();
                // With startWithMoveTo true, each piece starts as its own subpath instead of
                // joining the previous piece's end.
                measure.getSegment(0f, Math.min(length, remaining), partial, true);
                remaining -= length;
            } while (remaining > 0f && measure.nextContour());
            canvas.drawPath(partial, strokePaint);
        }
    }
}
