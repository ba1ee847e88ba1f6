/*
 * The circle-progress row's views are found once when the row is inflated and kept in private
 * final fields. Outside code reaches them only through getters, so it can change what they show
 * but cannot swap them for other views.
 */
package app.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.norvotix.widgets.circleProgress.CircleProgressView;

import app.res2.R;

/** Circle-progress row: the rings, the segmented tabs over a lesson pager, a hint and a footer link. */
public class LevelHolder extends RecyclerView.ViewHolder {

    private final View emptyView;
    private final CircleProgressView tabsView;
    private final View footerLink;
    /**
     * A ViewPager2 pages only once an adapter is set on it; the holder sets none itself.
     */
    private final ViewPager2 pager;
    private final View tabsContainer;
    private final View hintView;

    public LevelHolder(View itemView) {
        super(itemView);
        emptyView = itemView.findViewById(R.id.levelEmptyView);
        tabsView = itemView.findViewById(R.id.levelCircleProgress);
        footerLink = itemView.findViewById(R.id.levelFooterLink);
        pager = itemView.findViewById(R.id.levelPager);
        tabsContainer = itemView.findViewById(R.id.levelTabsContainer);
        hintView = itemView.findViewById(R.id.levelHintView);
    }

    public View getEmptyView() {
        return emptyView;
    }

    public CircleProgressView getTabsView() {
        return tabsView;
    }

    public View getFooterLink() {
        return footerLink;
    }

    public ViewPager2 getPager() {
        return pager;
    }

    public View getTabsContainer() {
        return tabsContainer;
    }

    public View getHintView() {
        return hintView;
    }
}
