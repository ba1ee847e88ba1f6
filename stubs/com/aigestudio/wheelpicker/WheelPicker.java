// Local stand-in for WheelPicker (cn.aigestudio.wheelpicker:WheelPicker, not served by any registry
// here): a vertical wheel of text items. The selected item sits in the middle of the visible items;
// dragging moves the wheel one item per item height and, on release, selects the nearest item and
// tells the listener. Curtain draws a band behind the selected item; atmospheric fades items away
// from the middle; curved shrinks them.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's picker, which flings under a scroller after release, bends items with a 3D
 * camera rotation and can be made cyclic, this stub snaps on release to the item nearest the drag
 * distance, only shrinks items when curved, and always stops at both ends of the data.
 */
public class WheelPicker extends View {
    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint curtainPaint = new Paint();
    private List data = new ArrayList();
    private int visibleItemCount = 7;
    private int selected;
    private boolean curtain;
    private boolean atmospheric;
    private boolean curved;
    private int itemTextColor = Color.parseColor("#888888");
    private OnItemSelectedListener listener;
    private float downY;
    private float dragOffset;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(24 * context.getResources().getDisplayMetrics().scaledDensity);
        curtainPaint.setColor(Color.parseColor("#88FFFFFF"));
    }

    /**
     * A null list becomes an empty one here, where the library's setData throws a
     * NullPointerException.
     */
    public void setData(List data) {
        this.data = data == null ? new ArrayList() : data;
        if (selected > this.data.size() - 1) selected = Math.max(0, this.data.size() - 1);
        requestLayout();
        invalidate();
    }

    public List getData() {
        return data;
    }

    public void setSelectedItemPosition(int position) {
        selected = Math.max(0, Math.min(position, data.size() - 1));
        dragOffset = 0;
        invalidate();
    }

    /**
     * Any count of one or more is kept as given, where the library raises an even count to the
     * next odd one so an item sits in the middle.
     */
    public void setVisibleItemCount(int count) {
        visibleItemCount = Math.max(1, count);
        requestLayout();
    }

    public void setCurtain(boolean curtain) {
        this.curtain = curtain;
        invalidate();
    }

    public void setCurtainColor(int color) {
        curtainPaint.setColor(color);
        invalidate();
    }

    public void setAtmospheric(boolean atmospheric) {
        this.atmospheric = atmospheric;
        invalidate();
    }

    public void setCurved(boolean curved) {
        this.curved = curved;
        invalidate();
    }

    public void setItemTextColor(int color) {
        itemTextColor = color;
        invalidate();
    }

    public void setItemTextSize(int size) {
        textPaint.setTextSize(size);
        requestLayout();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private int itemHeight() {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        return Math.max(1, (int) Math.ceil((fm.descent - fm.ascent) * 1.6f));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (Object item : data) widest = Math.max(widest, textPaint.measureText(String.valueOf(item)));
        int w = (int) Math.ceil(widest) + getPaddingLeft() + getPaddingRight();
        int h = itemHeight() * visibleItemCount + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int itemHeight = itemHeight();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        if (curtain) {
            canvas.drawRect(getPaddingLeft(), centerY - itemHeight / 2f, getWidth() - getPaddingRight(),
                    centerY + itemHeight / 2f, curtainPaint);
        }
        if (data.isEmpty()) return;
        float base = textPaint.getTextSize();
        int half = visibleItemCount / 2 + 1;
        int shift = Math.round(-dragOffset / itemHeight);
        float rest = dragOffset + shift * itemHeight;
        int middle = selected + shift;
        for (int i = -half; i <= half; i++) {
            int index = middle + i;
            if (index < 0 || index >= data.size()) continue;
            float y = centerY + i * itemHeight + rest;
            float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * (visibleItemCount / 2f + 0.5f)));
            textPaint.setTextSize(curved ? base * (1f - 0.3f * distance) : base);
            textPaint.setColor(itemTextColor);
            if (atmospheric) textPaint.setAlpha(Math.round(255 * (1f - 0.8f * distance)));
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            canvas.drawText(String.valueOf(data.get(index)), centerX, y - (fm.ascent + fm.descent) / 2f, textPaint);
        }
        textPaint.setTextSize(base);
        textPaint.setAlpha(255);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || data.isEmpty()) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset = event.getY() - downY;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int target = selected + Math.round(-(event.getY() - downY) / itemHeight());
                target = Math.max(0, Math.min(target, data.size() - 1));
                dragOffset = 0;
                boolean changed = target != selected;
                selected = target;
                invalidate();
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (changed && listener != null) listener.onItemSelected(this, data.get(selected), selected);
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
