/*
 * Builds a three-tab header inside the activity's content view and connects it to a `PagerHost`.
 * The header's layout depends on the user type. Each tab layout is shown only when `items`
 * contains its id (1, 2 or 3), and a tap moves the pager to that id's index in `items`. The
 * current position comes from `AppUtils.getLayoutType`. It highlights one tab and is handed to the
 * pager together with the tab views. Free users get a rotated mapping: position 0 is the second
 * tab, 1 the third and 2 the first. Everyone else gets a direct mapping. The highlight methods use
 * the views the constructor looked up, and those fields stay null if the window or content view is
 * missing.
 */
package app.tabs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;

import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.R;
import app.res2.StringIds;
import compat.ColorUtils;

public class SimpleTabHeader {
    public LinearLayout tabContainer;
    public TextViewCustom firstTab, secondTab, thirdTab;
    /**
     * Holds the caller's list itself, so `hasItem` and the click listeners both see any later
     * change to it.
     */
    public final ArrayList items;

    public SimpleTabHeader(Activity activity, PagerHost pager, final ArrayList<Integer> items) {
        this.items = items;
        boolean isFreeUser = AppUtils.isFreeUser(activity);
        int currentTabId = AppUtils.getLayoutType(activity);

        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        ViewGroup topView = (ViewGroup) window.getDecorView();
        // Every lookup below except `topContainer` is scoped to this content view; `topContainer`
        // is searched in the whole decor view.
        topView = topView.findViewById(android.R.id.content);

        if (topView != null) {
            int countweight = items.size();
            AppBarLayout appBarLayout = topView.findViewById(R.id.mAppBarLayout);
            LinearLayout topContainer = ((ViewGroup) activity.getWindow().getDecorView()).findViewById(R.id.container_lessons);
            LinearLayout first = topView.findViewById(R.id.mLayoutFirstTab);
            LinearLayout second = topView.findViewById(R.id.mLayoutSecondTab);
            LinearLayout third = topView.findViewById(R.id.mLayoutThirdTab);
            LinearLayout indicatorHolder = topView.findViewById(R.id.mLinearLayoutViewPagerIndicatorHolder);
            LinearLayout topLine = topView.findViewById(R.id.mLineLayoutTopLine);
            tabContainer = topView.findViewById(R.id.holder_tab_container);
            firstTab = topView.findViewById(R.id.mTextViewFirstTab);
            secondTab = topView.findViewById(R.id.mTextViewSecondTab);
            thirdTab = topView.findViewById(R.id.mTextViewThirdTab);
            topContainer.setVisibility(View.VISIBLE);
            // Both holders get a weight sum equal to the number of items, so with two items the
            // children's weights are measured against 2.
            topContainer.setWeightSum(items.size());
            topLine.setBackgroundColor(ColorUtils.getColor(activity, ColorIds.top_line));

            LinearLayout linearLayoutHolderTabNames = topView.findViewById(R.id.mLinearLayoutHolderTabNames);
            linearLayoutHolderTabNames.setWeightSum(countweight);

            first.setVisibility(hasItem(1) ? View.VISIBLE : View.GONE);
            second.setVisibility(hasItem(2) ? View.VISIBLE : View.GONE);
            third.setVisibility(hasItem(3) ? View.VISIBLE : View.GONE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) indicatorHolder.getLayoutParams();
            // The indicator holder's weight is the current position itself, so position 0 gives it
            // weight 0 and position 2 gives it weight 2.
            params.weight = currentTabId;
            indicatorHolder.setLayoutParams(params);

            // Free users and other users map the same position to different tabs, so the highlight
            // must match the view order given to `setTabViews` further down.
            if (isFreeUser) {
                highlightTab(currentTabId, activity);
            } else {
                highlightTabByCount(currentTabId, activity);
            }

            // `indexOf` returns -1 for an absent id, but that tab's layout is `GONE` and so cannot
            // be tapped.
            first.setOnClickListener(v -> pager.getViewPager().setCurrentItem(items.indexOf(1)));

            second.setOnClickListener(v -> pager.getViewPager().setCurrentItem(items.indexOf(2)));

            third.setOnClickListener(v -> pager.getViewPager().setCurrentItem(items.indexOf(3)));

            firstTab.prepareText();
            String tabName = topView.getResources().getString(StringIds.first_tab_title);
            firstTab.setText(tabName);

            secondTab.prepareText();
            tabName = topView.getResources().getString(StringIds.second_tab_title);
            secondTab.setText(tabName);

            thirdTab.prepareText();
            tabName = topView.getResources().getString(StringIds.third_tab_title);
            thirdTab.setText(tabName);

            // The same shadow color is passed for all three shadow slots, after the inactive and
            // active text colors.
            pager.setTabColors(ColorUtils.getColor(activity, ColorIds.tab_text_inactive), ColorUtils.getColor(activity, ColorIds.tab_text_active), ColorUtils.getColor(activity, ColorIds.tab_shadow),
                    ColorUtils.getColor(activity, ColorIds.tab_shadow), ColorUtils.getColor(activity, ColorIds.tab_shadow));

            // The tab order handed to the pager depends on the user type
            if (!isFreeUser) {
                // The view order here matches the highlight mapping. For a free user, position 0
                // gets `secondTab`, just as `highlightTab(0)` highlights the second tab.
                pager.setTabViews(indicatorHolder, tabContainer, firstTab, secondTab, thirdTab);
            } else {
                pager.setTabViews(indicatorHolder, tabContainer, secondTab, thirdTab, firstTab);
            }
            pager.setCurrentTab(currentTabId);

            if (appBarLayout != null) {
                appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                        float scrollRange = appBarLayout.getTotalScrollRange();
                        int value = Math.abs(i);
                    }
                });
            }
        }
    }

    /**
     * Returns false for a null or empty list; otherwise `tabId` is autoboxed and matched by value
     * against the list's `Integer` elements.
     */
    public final boolean hasItem(int tabId) {
        if (items != null && !items.isEmpty()) {
            return items.contains(tabId);
        } else return false;
    }

    /**
     * Free-user mapping from position to tab. Positions other than 0 to 2 highlight nothing.
     */
    public final void highlightTab(int currentTabId, Activity activity) {
        // Rotated order: 0 highlights the second tab, 1 the third and 2 the first.
        switch (currentTabId) {
            case 0:
                highlightSecond(activity);
                break;
            case 1:
                highlightThird(activity);
                break;
            case 2:
                highlightFirst(activity);
                break;
        }
    }

    /**
     * Direct order for non-free users: position 0 highlights the first tab, 1 the second and 2 the
     * third, and any other value leaves the colors as they are.
     */
    public final void highlightTabByCount(int currentTabId, Activity activity) {
        switch (currentTabId) {
            case 0:
                highlightFirst(activity);
                break;
            case 1:
                highlightSecond(activity);
                break;
            case 2:
                highlightThird(activity);
                break;
        }
    }

    /**
     * Each highlight method sets all three text colors and the container background, so the latest
     * call fully replaces the previous highlight.
     */
    public final void highlightFirst(Activity activity) {
        tabContainer.setBackground(ColorUtils.getDrawable(activity, DrawableIds.simple_tab_container_background));
        firstTab.setTextColor(ColorUtils.getColor(activity, ColorIds.tab_text_active));
        secondTab.setTextColor(ColorUtils.getColor(activity, ColorIds.tab_text_inactive));
        thirdTab.setTextColor(ColorUtils.getColor(activity, ColorIds.tab_text_inactive));
    }

    public final void highlightThird(Activity activity) {
        tabContainer.setBackground(ColorUtils.getDrawable(activity, DrawableIds.simple_tab_container_background));
        firstTab.setTextColor(ColorUtils.getColor(activity, ColorIds.tab_text_inactive));
        secondTab.setTextColor(ColorUtils.getColor(activity, ColorIds.tab_text_inactive));
        thirdTab.setTextColor(ColorUtils.getColor(activity, ColorIds.tab_text_active));
    }

    public final void highlightSecond(Activity activity) {
        tabContainer.setBackground(ColorUtils.getDrawable(activity, DrawableIds.simple_tab_container_background));
        firstTab.setTextColor(ColorUtils.getColor(activity, ColorIds.tab_text_inactive));
        secondTab.setTextColor(ColorUtils.getColor(activity, ColorIds.tab_text_active));
        thirdTab.setTextColor(ColorUtils.getColor(activity, ColorIds.tab_text_inactive));
    }
}
