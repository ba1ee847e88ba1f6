// Local stand-in for ChipsLayoutManager (com.beloo.widget:ChipsLayoutManager, not served by any
// registry): a RecyclerView.LayoutManager that lays the items out left to right in rows, starting a
// new row when the next item does not fit the width or the row already holds the maximum number of
// views. Items are aligned vertically in their row by the gravity resolver (else the child gravity);
// the row strategy places a row's items horizontally. Rows scroll vertically when scrolling is enabled.
package com.beloo.widget.chipslayoutmanager;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import java.util.ArrayList;
import java.util.List;

public class ChipsLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 1;
    public static final int VERTICAL = 2;

    public static final int STRATEGY_DEFAULT = 1;
    public static final int STRATEGY_FILL_VIEW = 2;
    public static final int STRATEGY_FILL_SPACE = 4;
    public static final int STRATEGY_CENTER = 5;
    public static final int STRATEGY_CENTER_DENSE = 6;

    private int childGravity = Gravity.CENTER_VERTICAL;
    private IChildGravityResolver gravityResolver;
    private int maxViewsInRow = Integer.MAX_VALUE;
    private boolean scrollingEnabled = true;
    private int orientation = HORIZONTAL;
    private int rowStrategy = STRATEGY_DEFAULT;
    private boolean withLastRow;

    private int scrollOffset;
    private int contentHeight;

    private ChipsLayoutManager() {
    }

    public static Builder newBuilder(Context context) {
        return new ChipsLayoutManager().new Builder();
    }

    public class Builder {
        public Builder setChildGravity(int gravity) {
            childGravity = gravity;
            return this;
        }

        public Builder setScrollingEnabled(boolean enabled) {
            scrollingEnabled = enabled;
            return this;
        }

        /**
         * Any value below 1 means no limit here, while the library's builder throws
         * IllegalArgumentException for it.
         */
        public Builder setMaxViewsInRow(int max) {
            maxViewsInRow = max < 1 ? Integer.MAX_VALUE : max;
            return this;
        }

        public Builder setGravityResolver(IChildGravityResolver resolver) {
            gravityResolver = resolver;
            return this;
        }

        /**
         * Orientation only decides canScrollVertically here, and items are laid out in rows either
         * way. The library lays them out in columns and scrolls horizontally under VERTICAL.
         */
        public Builder setOrientation(int value) {
            orientation = value;
            return this;
        }

        public Builder setRowStrategy(int strategy) {
            rowStrategy = strategy;
            return this;
        }

        public Builder withLastRow(boolean value) {
            withLastRow = value;
            return this;
        }

        public ChipsLayoutManager build() {
            return ChipsLayoutManager.this;
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        if (count == 0) {
            scrollOffset = 0;
            contentHeight = 0;
            return;
        }

        int left = getPaddingLeft();
        int available = getWidthMode() == View.MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE / 2 : Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());

        // Split the items into rows.
        List<List<View>> rows = new ArrayList<>();
        List<View> row = new ArrayList<>();
        int rowWidth = 0;
        // Every item is bound, added and placed on each layout pass, whether it is visible or not.
        // The library's manager lays out only the items in view and recycles the rest as they
        // scroll.
        for (int i = 0; i < count; i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int w = widthOf(child);
            if (!row.isEmpty() && (rowWidth + w > available || row.size() >= maxViewsInRow)) {
                rows.add(row);
                row = new ArrayList<>();
                rowWidth = 0;
            }
            row.add(child);
            rowWidth += w;
        }
        rows.add(row);

        // Place each row.
        int top = getPaddingTop();
        for (int r = 0; r < rows.size(); r++) {
            List<View> views = rows.get(r);
            boolean last = r == rows.size() - 1;
            int strategy = last && !withLastRow ? STRATEGY_DEFAULT : rowStrategy;

            int used = 0;
            int height = 0;
            for (View v : views) {
                used += widthOf(v);
                height = Math.max(height, heightOf(v));
            }
            int free = Math.max(0, available - used);
            if (available >= Integer.MAX_VALUE / 2) free = 0;

            int x = left;
            int gap = 0;
            switch (strategy) {
                case STRATEGY_CENTER_DENSE:
                    x += free / 2;
                    break;
                case STRATEGY_CENTER:
                    gap = free / (views.size() + 1);
                    x += gap;
                    break;
                case STRATEGY_FILL_SPACE:
                    gap = views.size() > 1 ? free / (views.size() - 1) : 0;
                    break;
                // STRATEGY_FILL_VIEW lands here and leaves items at their measured width, while
                // the library stretches the row's views to fill it.
                default:
                    break;
            }

            for (View v : views) {
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
                int w = getDecoratedMeasuredWidth(v);
                int h = getDecoratedMeasuredHeight(v);
                int slot = heightOf(v);
                int gravity = gravityResolver != null ? gravityResolver.getItemGravity(getPosition(v)) : childGravity;
                int dy;
                switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                    case Gravity.TOP:
                        dy = 0;
                        break;
                    case Gravity.BOTTOM:
                        dy = height - slot;
                        break;
                    default:
                        dy = (height - slot) / 2;
                        break;
                }
                int l = x + lp.leftMargin;
                int t = top + dy + lp.topMargin - scrollOffset;
                layoutDecorated(v, l, t, l + w, t + h);
                x += widthOf(v) + gap;
            }
            top += height;
        }
        contentHeight = top + getPaddingBottom();
        int maxOffset = Math.max(0, contentHeight - getHeight());
        if (scrollOffset > maxOffset) {
            offsetChildrenVertical(scrollOffset - maxOffset);
            scrollOffset = maxOffset;
        }
    }

    private int widthOf(View v) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
        return getDecoratedMeasuredWidth(v) + lp.leftMargin + lp.rightMargin;
    }

    private int heightOf(View v) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
        return getDecoratedMeasuredHeight(v) + lp.topMargin + lp.bottomMargin;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollingEnabled && orientation == HORIZONTAL;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int maxOffset = Math.max(0, contentHeight - getHeight());
        int target = Math.max(0, Math.min(maxOffset, scrollOffset + dy));
        int delta = target - scrollOffset;
        scrollOffset = target;
        offsetChildrenVertical(-delta);
        return delta;
    }
}
