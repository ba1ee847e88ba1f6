package com.norvotix.widgets.circleProgress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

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
