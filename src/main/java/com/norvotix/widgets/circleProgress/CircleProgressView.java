/*
 * Draws one concentric ring per StatsData row, outermost first: a faint full-circle track under a
 * green arc for the row's progress, starting at twelve o'clock. Ring width and spacing both come
 * from the smaller view side and the row count, so the rings always fit. setItems and
 * setCurrentSelected replace state and invalidate, and onDraw reads only each row's type and
 * progress.
 */
package com.norvotix.widgets.circleProgress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * The circular progress of the stats rows. StatsData is one row: its kind (0 flashcards,
 * 1 videos, 2 vocabulary, 3 words), title, icons (-1 for none) and progress, count and total.
 */
public class CircleProgressView extends View {

    public CircleProgressView(Context context) {
        super(context);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private final ArrayList<StatsData> items = new ArrayList<>();
    private int currentSelected = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    /** The rows to draw, one ring each, outermost first. */
    public void setItems(ArrayList<StatsData> list) {
        items.clear();
        // A null list leaves the view empty; the rows go into the view's own list, so later
        // changes to the caller's list need another setItems.
        if (list != null) items.addAll(list);
        invalidate();
    }

    /** The kind (StatsData type) drawn highlighted; the others are drawn faded. */
    public void setCurrentSelected(int type) {
        currentSelected = type;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (items.isEmpty()) return;
        float size = Math.min(getWidth(), getHeight());
        // Stroke width from the smaller side: 300 px with 3 rows gives 300 / (3 * 3 + 1) = 30 px.
        float stroke = size / (items.size() * 3f + 1f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < items.size(); i++) {
            StatsData item = items.get(i);
            // Each ring's centre line moves in 1.5 strokes per row, plus half a stroke so the
            // outer edge stays inside: with a 30 px stroke, rows 0, 1 and 2 sit 30, 75 and 120 px
            // in.
            float inset = stroke * (1.5f * i + 0.5f) + stroke / 2f;
            bounds.set((getWidth() - size) / 2f + inset, (getHeight() - size) / 2f + inset,
                    (getWidth() + size) / 2f - inset, (getHeight() + size) / 2f - inset);
            // -1 means nothing is selected and every ring draws at full strength; otherwise rings
            // of other kinds get alpha 90.
            int alpha = currentSelected == -1 || currentSelected == item.getType() ? 255 : 90;
            paint.setColor(0x33000000);
            canvas.drawArc(bounds, -90f, 360f, false, paint);
            // setColor also resets alpha, so setAlpha must come after it.
            paint.setColor(0xFF2E7D32);
            paint.setAlpha(alpha);
            // Progress is clamped to 0..1: 1.4 draws a full ring, a negative value draws none.
            canvas.drawArc(bounds, -90f, 360f * Math.max(0f, Math.min(1f, item.getProgress())), false, paint);
        }
    }

    public static class StatsData {

        private final int type;

        private final String title;

        private final int icon;

        private final int arrow;

        private float progress;

        private int count;

        private int total;

        public StatsData(int type, String title, int icon, int arrow) {
            this.type = type;
            this.title = title;
            this.icon = icon;
            this.arrow = arrow;
        }

        public int getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public int getIcon() {
            return icon;
        }

        public int getArrow() {
            return arrow;
        }

        public float getProgress() {
            return progress;
        }

        public void setProgress(float progress) {
            this.progress = progress;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }
    }
}
