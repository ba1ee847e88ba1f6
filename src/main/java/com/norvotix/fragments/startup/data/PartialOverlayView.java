package com.norvotix.fragments.startup.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Two stacked pictures: the back one shown whole and the front one over it, shown from the top
 * down to the given fraction of the height (0 none, 1 all). Without a measured height the view
 * takes the back picture's aspect ratio.
 */
public class PartialOverlayView extends View {

    private Bitmap back;
    private Bitmap front;
    private float fraction;
    private final Rect dest = new Rect();
    private final Rect src = new Rect();

    public PartialOverlayView(Context context) {
        super(context);
    }

    public PartialOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImages(Bitmap back, Bitmap front) {
        this.back = back;
        this.front = front;
        requestLayout();
        invalidate();
    }

    public void setFraction(float fraction) {
        this.fraction = Math.min(1f, Math.max(0f, fraction));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && back != null && back.getWidth() > 0) {
            height = width * back.getHeight() / back.getWidth();
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        dest.set(0, 0, getWidth(), getHeight());
        if (back != null) {
            canvas.drawBitmap(back, null, dest, null);
        }
        if (front != null && fraction > 0f) {
            src.set(0, 0, front.getWidth(), Math.round(front.getHeight() * fraction));
            dest.set(0, 0, getWidth(), Math.round(getHeight() * fraction));
            canvas.drawBitmap(front, src, dest, null);
        }
    }
}
