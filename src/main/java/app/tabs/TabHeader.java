/*
 * Builds the three-tab header under `R.id.mLinearLayout` from a list of tab ids (1, 2, 3) and a
 * current position. Visibility, tap targets and the order of views given to `PagerHost` all follow
 * the order of that list. Absent tabs are appended, so the pager always receives three views and
 * three shadow colors. The tab whose id sits at the current position is highlighted. A listener
 * fades `topContainer` out as the `AppBarLayout` collapses. `hide` and `show` toggle the app bar
 * and the top container that the constructor stored.
 */
package app.tabs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;

import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.R;
import app.res2.StringIds;
import compat.ColorUtils;

public class TabHeader {
    public LinearLayout topContainer, tabContainer;
    public TextViewCustom firstTab, secondTab, thirdTab;
    public AppBarLayout appBarLayout;

    public TabHeader(Activity activity, PagerHost pager, final ArrayList<Integer> tabs, int currentTabId) {
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        ViewGroup topView = (ViewGroup) window.getDecorView();
        topView = topView.findViewById(android.R.id.content);
        // The null check below applies to this inner layout; if it is absent, every field stays
        // null.
        topView = topView.findViewById(R.id.mLinearLayout);

        if (topView != null) {
            final LinearLayout first, second, third;
            int countweight = tabs.size();

            appBarLayout = topView.findViewById(R.id.mAppBarLayout);
            // `topContainer` is looked up in the whole decor view rather than under
            // `mLinearLayout`, and it is kept so the scroll listener and `hide`/`show` can reach
            // it.
            topContainer = ((ViewGroup) activity.getWindow().getDecorView()).findViewById(R.id.container_lessons);
            first = topView.findViewById(R.id.mLayoutFirstTab);
            second = topView.findViewById(R.id.mLayoutSecondTab);
            third = topView.findViewById(R.id.mLayoutThirdTab);

            final LinearLayout indicatorHolder = topView.findViewById(R.id.mLinearLayoutViewPagerIndicatorHolder);
            tabContainer = topView.findViewById(R.id.holder_tab_container);

            firstTab = topView.findViewById(R.id.mTextViewFirstTab);
            secondTab = topView.findViewById(R.id.mTextViewSecondTab);
            thirdTab = topView.findViewById(R.id.mTextViewThirdTab);

            topContainer.setWeightSum(countweight);

            LinearLayout linearLayoutHolderTabNames = topView.findViewById(R.id.mLinearLayoutHolderTabNames);
            linearLayoutHolderTabNames.setWeightSum(countweight);

            // The first tab's layout and text view are null-checked throughout; the second and
            // third are used directly.
            if (first != null) {
                first.setVisibility(tabs.contains(1) ? View.VISIBLE : View.GONE);
            }
            second.setVisibility(tabs.contains(2) ? View.VISIBLE : View.GONE);
            third.setVisibility(tabs.contains(3) ? View.VISIBLE : View.GONE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) indicatorHolder.getLayoutParams();
            // The indicator holder's weight is set to the current position, measured against the
            // weight sum of its parent.
            params.weight = currentTabId;
            indicatorHolder.setLayoutParams(params);

            if (firstTab != null) {
                firstTab.prepareText();
                String tabName = topView.getResources().getString(StringIds.first_tab_title);
                firstTab.setText(tabName);
            }

            secondTab.prepareText();
            String secondTabName = topView.getResources().getString(StringIds.second_tab_title);
            secondTab.setText(secondTabName);

            thirdTab.prepareText();
            String thirdTabName = topView.getResources().getString(StringIds.third_tab_title);
            thirdTab.setText(thirdTabName);

            ArrayList<Integer> tabShadowList = new ArrayList<>();
            // The highlight is chosen by the id stored at the current position. For tabs [2, 3]
            // and position 0, id 2 highlights the second tab. A position past the end of the list
            // highlights nothing.
            if (tabs.size() > currentTabId) {
                highlightTab(tabs.get(currentTabId), activity);
            }

            // One shadow color per tab. The padding below reads the last entry, so `tabs` must
            // hold at least one id here.
            for (int i = 0; i < tabs.size(); i++) {
                tabShadowList.add(ColorUtils.getColor(activity, ColorIds.tab_shadow));
            }

            // The pager always expects three shadow colors, so repeat the last one
            if (tabShadowList.size() < 3) {
                int lastShadowColor = tabShadowList.get(tabShadowList.size() - 1);
                for (int i = tabShadowList.size(); i < 3; i++) {
                    tabShadowList.add(lastShadowColor);
                }
            }

            if (first != null) {
                first.setOnClickListener(v -> pager.getViewPager().setCurrentItem(tabs.indexOf(1)));
            }
            second.setOnClickListener(v -> pager.getViewPager().setCurrentItem(tabs.indexOf(2)));

            third.setOnClickListener(v -> pager.getViewPager().setCurrentItem(tabs.indexOf(3)));

            ArrayList<TextViewCustom> tabsList = new ArrayList<>();

            // Tab views are collected in the order of the ids in `tabs`, and ids other than 1, 2
            // or 3 are skipped.
            for (int id : tabs) {
                switch (id) {
                    case 1:
                        tabsList.add(firstTab);
                        break;
                    case 2:
                        tabsList.add(secondTab);
                        break;
                    case 3:
                        tabsList.add(thirdTab);
                        break;
                }
            }

            // Hidden tabs are appended so the pager still gets three tab views
            if (tabsList.size() < 3) {
                if (!tabs.contains(1)) {
                    tabsList.add(firstTab);
                }
                if (!tabs.contains(2)) {
                    tabsList.add(secondTab);
                }
                if (!tabs.contains(3)) {
                    tabsList.add(thirdTab);
                }
            }

            pager.setTabColors(ColorUtils.getColor(activity, ColorIds.tab_text_inactive), ColorUtils.getColor(activity, ColorIds.tab_text_active), tabShadowList.get(0), tabShadowList.get(1), tabShadowList.get(2));
            // Only the first three entries are used, so the pager's position order matches the
            // order of `tabs`.
            pager.setTabViews(indicatorHolder, tabContainer, tabsList.get(0), tabsList.get(1), tabsList.get(2));
            // The same position used for the indicator weight and the highlight is passed to the
            // pager.
            pager.setCurrentTab(currentTabId);

            if (appBarLayout != null) {
                appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                        // Fade the tab bar out over the first half of the scroll range
                        float scrollRange = appBarLayout.getTotalScrollRange();
                        int value = Math.abs(i);
                        // This works out to an alpha of 1 − 2·|offset| / range. With a range of
                        // 200, an offset of 0 gives 1, 50 gives 0.5 and 100 gives 0. Beyond 100
                        // the value turns negative and is clamped to 0 below.
                        float offset = (float) (100.0 / (scrollRange * 0.5)) * (((scrollRange * 0.5f) - (float) value));
                        if ((offset / 100) >= 0f) {
                            topContainer.setAlpha((offset / 100));
                        } else {
                            topContainer.setAlpha(0f);
                        }
                    }
                });
            }
        }
    }

    /**
     * Here the argument is a tab id (1 to 3), not a pager position; any other id leaves the colors
     * unchanged.
     */
    public final void highlightTab(int currentTabId, Activity activity) {
        switch (currentTabId) {
            case 1:
                highlightFirst(activity);
                break;
            case 2:
                highlightSecond(activity);
                break;
            case 3:
                highlightThird(activity);
                break;
        }
    }

    /**
     * Each view is skipped if the constructor never assigned it, so this can be called even after
     * an early return.
     */
    public void hide() {
        if (appBarLayout != null) {
            appBarLayout.setVisibility(View.GONE);
        }
        if (topContainer != null) {
            topContainer.setVisibility(View.GONE);
        }
    }

    /**
     * This uses the `tab_container_background` drawable and sets all three text colors, so it
     * replaces any earlier highlight.
     */
    public final void highlightFirst(Activity activity) {
        tabContainer.setBackground(ColorUtils.getDrawable(activity, DrawableIds.tab_container_background));
        if (firstTab != null) {
            firstTab.setTextColor(ColorUtils.getColor(activity, ColorIds.tab_text_active));
        }
        secondTab.setTextColor(ColorUtils.getColor(activity, ColorIds.tab_text_inactive));
        thirdTab.setTextColor(ColorUtils.getColor(activity, ColorIds.tab_text_inactive));
    }

    public final void highlightThird(Activity activity) {
        tabContainer.setBackground(ColorUtils.getDrawable(activity, DrawableIds.tab_container_background));
        if (firstTab != null) {
            firstTab.setTextColor(ColorUtils.getColor(activity, ColorIds.tab_text_inactive));
        }
        secondTab.setTextColor(ColorUtils.getColor(activity, ColorIds.tab_text_inactive));
        thirdTab.setTextColor(ColorUtils.getColor(activity, ColorIds.tab_text_active));
    }

    public final void highlightSecond(Activity activity) {
        tabContainer.setBackground(ColorUtils.getDrawable(activity, DrawableIds.tab_container_background));
        if (firstTab != null) {
            firstTab.setTextColor(ColorUtils.getColor(activity, ColorIds.tab_text_inactive));
        }
        secondTab.setTextColor(ColorUtils.getColor(activity, ColorIds.tab_text_active));
        thirdTab.setTextColor(ColorUtils.getColor(activity, ColorIds.tab_text_inactive));
    }

    /**
     * Reverses `hide`, with the same null checks.
     */
    public void show() {
        if (appBarLayout != null) {
            appBarLayout.setVisibility(View.VISIBLE);
        }
        if (topContainer != null) {
            topContainer.setVisibility(View.VISIBLE);
        }
    }
}
