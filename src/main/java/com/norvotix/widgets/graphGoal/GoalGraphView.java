package com.norvotix.widgets.graphGoal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import yc.GoalBarItem;

/**
 * The weekly goal graph: one bar a day, as high as the day's share of the week's best day, with
 * the day's name below. Days that reached the goal are drawn in the accent colour, today's name in
 * bold.
 */
public class GoalGraphView extends View {

    private final List<GoalBarItem> bars = new ArrayList<>();

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF rect = new RectF();

    public GoalGraphView(Context context) {
        super(context);
        init();
    }

    public GoalGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setBars(List<GoalBarItem> items) {
        bars.clear();
        if (items != null) {
            bars.addAll(items);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bars.isEmpty()) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // as WeekGoalController places the goal line: the names take the lowest 15% of the
        // height, a full bar the 80% above them
        float labelHeight = 0.15f * getHeight();
        float graphHeight = 0.8f * getHeight();
        float slot = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) bars.size();
        float barWidth = slot * 0.5f;
        for (int i = 0; i < bars.size(); i++) {
            GoalBarItem item = bars.get(i);
            float centerX = getPaddingLeft() + slot * i + slot / 2f;
            float value = Math.max(0f, Math.min(1f, item.getValue()));
            float bottom = getHeight() - labelHeight;
            rect.set(centerX - barWidth / 2f, bottom - Math.max(2 * density, graphHeight * value), centerX + barWidth / 2f, bottom);
            barPaint.setColor(item.isReached() ? Color.rgb(76, 175, 80) : Color.rgb(200, 200, 200));
            canvas.drawRoundRect(rect, 3 * density, 3 * density, barPaint);
            textPaint.setFakeBoldText(item.isToday());
            if (item.getDayName() != null) {
                canvas.drawText(item.getDayName(), centerX, getHeight() - getPaddingBottom() - 2 * density, textPaint);
            }
        }
    }
}
