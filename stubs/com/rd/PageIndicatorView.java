// Local stand-in for PageIndicatorView (com.romandanylyk:pageindicatorview, not served by any registry
// here): a small view that draws one dot per page, the selected page's dot in the selected color.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Dots have a fixed 6 dp radius, sit 8 dp apart and use fixed colors; unlike the library, this
 * view reads no piv_ attribute from attrs and has no animation or ViewPager binding, so only
 * setCount and setSelection change what it draws.
 */
public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int radius;
    private final int padding;
    private final int unselectedColor = Color.parseColor("#33ffffff");
    private final int selectedColor = Color.parseColor("#ffffff");
    private int count;
    private int selection;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = Math.round(6 * density);
        padding = Math.round(8 * density);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setCount(int count) {
        if (count < 0) count = 0;
        if (this.count != count) {
            this.count = count;
            if (selection >= count) selection = Math.max(0, count - 1);
            requestLayout();
        }
        invalidate();
    }

    public void setSelection(int position) {
        if (position < 0) position = 0;
        if (count > 0 && position > count - 1) position = count - 1;
        selection = position;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = count == 0 ? 0 : count * 2 * radius + (count - 1) * padding;
        int height = 2 * radius;
        setMeasuredDimension(
                resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count == 0) return;
        int content = count * 2 * radius + (count - 1) * padding;
        int left = getPaddingLeft() + Math.max(0, (getWidth() - getPaddingLeft() - getPaddingRight() - content) / 2);
        int cy = getPaddingTop() + Math.max(radius, (getHeight() - getPaddingTop() - getPaddingBottom()) / 2);
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selection ? selectedColor : unselectedColor);
            canvas.drawCircle(left + radius + i * (2 * radius + padding), cy, radius, paint);
        }
    }
}
