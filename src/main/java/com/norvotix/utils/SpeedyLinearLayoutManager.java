/*
 * Extends LinearLayoutManager so that smoothScrollToPosition uses a LinearSmoothScroller with a
 * fixed, shorter time per inch. Animated scrolls therefore cover the same distance faster, and
 * layout itself stays that of LinearLayoutManager.
 */
package com.norvotix.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/** LinearLayoutManager whose smooth scrolls run faster than the default. */
public class SpeedyLinearLayoutManager extends LinearLayoutManager {

    /** Milliseconds to scroll one inch (the default scroller takes 25). */
    private static final float MILLISECONDS_PER_INCH = 5f;

    public SpeedyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Time per pixel is 5 ms per inch divided by dots per inch; at 420 dpi that is
                // about 0.012 ms per pixel, so 1000 px take roughly 12 ms.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
