/*
 * Toggles a section between showing only its first chips and also showing the hidden ones in a
 * separate overflow layout. FilterOverflowListener creates it with the visible and hidden chip
 * lists it computed. Each click flips the expanded flag, swaps the toggle's text and arrow, and
 * moves chips between the main and overflow layouts. Expanding also sets the fragment's
 * subtopicsExpanded flag, which createSection reads when it builds the subtopic section.
 */
package app.search;

import android.view.View;
import android.widget.TextView;

import com.nex3z.flowlayout.FlowLayout;

import compat.ColorUtils;

import java.util.ArrayList;

import app.res2.DrawableIds;
import app.res2.StringIds;

public class FilterToggleListener implements View.OnClickListener {
    public final TextView toggleText;
    public final FlowLayout overflowLayout;
    public final FlowLayout mainLayout;
    public final ArrayList<View> mainViews;
    public final ArrayList<View> overflowViews;

    public final FilterOverflowListener overflowListener;
    /**
     * Starts false, so the first click expands.
     */
    public boolean expanded;


    public FilterToggleListener(FilterOverflowListener overflowListener, TextView toggleText, FlowLayout overflowLayout, FlowLayout mainLayout, ArrayList<View> mainViews, ArrayList<View> overflowViews) {
        this.toggleText = toggleText;
        this.overflowLayout = overflowLayout;
        this.mainLayout = mainLayout;
        this.mainViews = mainViews;
        this.overflowViews = overflowViews;
        this.overflowListener = overflowListener;

        expanded = false;
    }


    @Override
    public void onClick(View v) {
        if (expanded) {
            expanded = false;
            toggleText.setText(overflowListener.fragment.getString(StringIds.showMoreText));
            toggleText.setCompoundDrawablesWithIntrinsicBounds(null, null, ColorUtils.getDrawable(overflowListener.fragment.getActivity(), DrawableIds.arrowDown), null);

            // Remove extras and hide
            overflowLayout.removeAllViewsInLayout();
            // Both layouts are emptied and only the visible chips are re-added, so the hidden
            // chips end up with no parent; the next expand can then add them to the overflow
            // layout without a parent conflict.
            mainLayout.removeAllViewsInLayout();
            overflowLayout.setVisibility(View.GONE);

            for (View viewMain : mainViews) {
                mainLayout.addView(viewMain);
            }

        } else {
            expanded = true;
            toggleText.setText(overflowListener.fragment.getString(StringIds.showLessText));
            toggleText.setCompoundDrawablesWithIntrinsicBounds(null, null, ColorUtils.getDrawable(overflowListener.fragment.getActivity(), DrawableIds.arrowUp), null);

            overflowListener.fragment.subtopicsExpanded = true;

            // Move the hidden chips into the overflow layout and show it
            overflowLayout.setVisibility(View.VISIBLE);
            for (View viewOverflow : overflowViews) {
                // Each hidden chip is detached from the main layout first, because a view can have
                // only one parent and addView throws otherwise; removeView does nothing when the
                // chip is already detached.
                mainLayout.removeView(viewOverflow);
                overflowLayout.addView(viewOverflow);
            }
        }

    }
}
