/*
 * Decides which chips of a FlowLayout to hide once it has been laid out, and wires a toggle for
 * them. It runs as a one-shot global layout listener. The fragment registers it after adding
 * chips. It walks the children by their Y position and sorts them into visible and hidden lists.
 * If any are hidden, it shows the toggle view and gives it a FilterToggleListener that holds both
 * lists and the overflow layout.
 */
package app.search;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.nex3z.flowlayout.FlowLayout;

import compat.ColorUtils;

import java.util.ArrayList;

import app.res2.DimenIds;
import app.res2.DrawableIds;

public class FilterOverflowListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final FlowLayout flowLayout;
    public final int tolerance;
    public final TextView toggleView;
    public final FlowLayout overflowLayout;

    /**
     * Gives access to the host activity for resources and drawables; FilterToggleListener also
     * reaches the fragment through this field.
     */
    public final SearchFilterFragment fragment;

    public FilterOverflowListener(SearchFilterFragment fragment, FlowLayout flowLayout, int tolerance, TextView toggleView, FlowLayout overflowLayout) {
        this.flowLayout = flowLayout;
        this.tolerance = tolerance;
        this.toggleView = toggleView;
        this.overflowLayout = overflowLayout;
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        // Layout passes can still arrive after the host is gone, and the drawable and dimension
        // lookups below need an activity.
        if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
            return;
        }
        int rowCount = 1;
        float lastTop = 0;
        ArrayList<View> visibleChips = new ArrayList<>();
        ArrayList<View> hiddenChips = new ArrayList<>();


        // Rows are counted by the chips' vertical position; chips past the second row are hidden
        for (int i = 0; i < flowLayout.getChildCount(); i++) {
            View chip = flowLayout.getChildAt(i);

            // Each chip whose top plus tolerance lies beyond lastTop raises rowCount and becomes
            // the new lastTop; once rowCount passes 2, that chip and every later one goes to
            // hiddenChips, since the count never goes down.
            if (chip.getY() + tolerance > lastTop) {
                lastTop = chip.getY();
                rowCount++;
            }

            if (rowCount > 2) {
                hiddenChips.add(chip);
            } else {
                visibleChips.add(chip);
            }
        }

        if (!hiddenChips.isEmpty()) {

            toggleView.setVisibility(View.VISIBLE);
            toggleView.setCompoundDrawablesWithIntrinsicBounds(null, null, ColorUtils.getDrawable(fragment.getActivity(), DrawableIds.arrowDown), null);
            toggleView.setCompoundDrawablePadding(fragment.getActivity().getResources().getDimensionPixelSize(DimenIds.smallGap));

            toggleView.setOnClickListener(new FilterToggleListener(this, toggleView, overflowLayout, flowLayout, visibleChips, hiddenChips));
        }


        // Unregistering after this pass keeps the lists and the click listener from being rebuilt
        // on every later layout.
        flowLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
