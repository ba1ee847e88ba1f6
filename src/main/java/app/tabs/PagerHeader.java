/*
 * Binds a three-tab header inside an AppBarLayout to a pager host. The constructor finds the tab
 * containers, labels and indicator views, sets the label texts and colours the starting label. It
 * then wires each tab to a fixed pager page and hands text colours, background colours, label
 * views and the start position to the host through setBarColors, setBarViews and setBarSelection,
 * in that order. While attached, an app bar offset listener fades the tab row as the bar
 * collapses. release detaches that listener and the click handlers and drops the view references;
 * after that, show does nothing.
 */
package app.tabs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.norvotix.utils.AppPreferences;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;

import compat.ColorUtils;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.StringIds;

public class PagerHeader {

    public AppBarLayout appBar;

    public LinearLayout fadingLayout;

    public LinearLayout firstTab;
    public LinearLayout secondTab;
    public LinearLayout thirdTab;

    public LinearLayout backgroundLayout;
    public TextViewCustom firstLabel;
    public TextViewCustom secondLabel;
    public TextViewCustom thirdLabel;

    /**
     * Kept in a field so release can remove the same listener instance that the constructor
     * registered.
     */
    public AppBarLayout.OnOffsetChangedListener offsetListener;

    /**
     * tabTypes holds tab type values 0, 1 or 2 in display order and must not be empty, because the
     * colour padding below reads its last entry; startTabType is used both as a position into
     * tabTypes and as the indicator weight.
     */
    public PagerHeader(Activity activity, AppBarLayout appBarLayout, PagerHost pagerHost, ArrayList<Integer> tabTypes, int startTabType) {
        this.appBar = appBarLayout;

        this.fadingLayout  = appBar.findViewById(ResourceIds.fadingLayout);

        this.firstTab  = appBar.findViewById(ResourceIds.headerFirstTab);
        this.secondTab  = appBar.findViewById(ResourceIds.headerSecondTab);
        this.thirdTab  = appBar.findViewById(ResourceIds.headerThirdTab);
        LinearLayout indicatorLayoutLayout  = appBar.findViewById(ResourceIds.indicator);
        backgroundLayout  = appBar.findViewById(ResourceIds.indicatorBackground);
        this.firstLabel  = appBar.findViewById(ResourceIds.firstLabel);
        this.secondLabel  = appBar.findViewById(ResourceIds.secondLabel);
        this.thirdLabel  = appBar.findViewById(ResourceIds.thirdLabel);


        fadingLayout.setWeightSum(tabTypes.size());
        LinearLayout titleLayout  = appBar.findViewById(ResourceIds.titleLayout);
        titleLayout.setWeightSum(tabTypes.size());

        firstTab.setVisibility(View.VISIBLE);
        secondTab.setVisibility(View.VISIBLE);
        thirdTab.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams  lpIndicator = (LinearLayout.LayoutParams) indicatorLayoutLayout.getLayoutParams();
        lpIndicator.weight = startTabType;
        indicatorLayoutLayout.setLayoutParams(lpIndicator);

        firstLabel.prepareText();
        firstLabel.setText(activity.getResources().getString(StringIds.headerFirstTitle));

        // When the stored setting read here equals 1, the second label shows the third title
        // string, so the second and third labels then read the same text.
        boolean isWordsMode = AppPreferences.getSettingValue(activity, 0, "dm") == 1;

        secondLabel.prepareText();
        secondLabel.setText(isWordsMode ? activity.getResources().getString(StringIds.headerThirdTitle) : activity.getResources().getString(StringIds.headerSecondTitle));

        thirdLabel.prepareText();
        thirdLabel.setText(activity.getResources().getString(StringIds.headerThirdTitle));



        ArrayList<Integer> backgroundColors = new ArrayList<Integer>();
        // The guard avoids an out-of-range get. The value passed on is the tab type at that
        // position, which styleTabs treats as a label index: with tabTypes [1, 0, 2] and
        // startTabType 0, the second label is coloured as selected.
        if(tabTypes.size() > startTabType){
            selectTab(tabTypes.get(startTabType), activity);

        }

        for (Integer tabType : tabTypes) {
            backgroundColors.add(ColorUtils.getColor(activity, ColorIds.headerTabBackground));
        }

        // setBarColors reads indices 0 to 2, so the list is padded by repeating its last colour;
        // with two tab types it becomes [c, c, c].
        if(backgroundColors.size() < 3){
            int lastColor = backgroundColors.get(backgroundColors.size() - 1).intValue();
            for(int i = backgroundColors.size(); i < 3; i++){
                backgroundColors.add(Integer.valueOf(lastColor));
            }

        }
        // Each tab moves the pager to a fixed page (first to 0, second to 1, third to 2), whatever
        // order tabTypes gives; the current-item check skips scrolling to the page already shown.
        this.firstTab.setOnClickListener(v -> {
            if(pagerHost != null) {
                if (pagerHost.getPages().getCurrentItem() != 0) {
                    pagerHost.getPages().setCurrentItem(0, true);
                }
            }
        });

        this.secondTab.setOnClickListener(v -> {
            if(pagerHost != null) {
                if (pagerHost.getPages().getCurrentItem() != 1) {
                    pagerHost.getPages().setCurrentItem(1, true);
                }
            }
        });

        this.thirdTab.setOnClickListener(v -> {
            if(pagerHost != null) {
                if (pagerHost.getPages().getCurrentItem() != 2) {
                    pagerHost.getPages().setCurrentItem(2, true);
                }

            }
        });

        ArrayList<TextViewCustom> labelViews = new ArrayList<>();
        for (Integer tabType : tabTypes) {
            int item = tabType;
            switch (item) {
                case 0:
                    labelViews.add(firstLabel);
                    break;
                case 1:
                    labelViews.add(secondLabel);
                    break;
                case 2:
                    labelViews.add(thirdLabel);
                    break;

            }
        }

        // Labels of tab types missing from the list are appended at the end
        if(labelViews.size() <= 3){
            // For tabTypes [2, 0] the list is [third, first], then second is appended, giving
            // [third, first, second].
            if(!tabTypes.contains(0)) labelViews.add(firstLabel);
            if(!tabTypes.contains(1)) labelViews.add(secondLabel);
            if(!tabTypes.contains(2)) labelViews.add(thirdLabel);
        }

        // Hand colours, views and the start selection to the pager host
        pagerHost.setBarColors(
                ColorUtils.getColor(activity, ColorIds.tabTextNormal),
                ColorUtils.getColor(activity, ColorIds.tabTextSelected),
                backgroundColors.get(0), backgroundColors.get(1), backgroundColors.get(2)
        );

        pagerHost.setBarViews(indicatorLayoutLayout, backgroundLayout,
                labelViews.get(0),
                labelViews.get(1),
                labelViews.get(2));

        pagerHost.setBarSelection(startTabType);

        offsetListener = (appBarLayout1, verticalOffset) -> onOffsetChanged(appBarLayout1, verticalOffset);
        appBar.addOnOffsetChangedListener(offsetListener);
    }


    public void show() {

        if(this.fadingLayout != null){
            fadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The offset listener is removed first so no fade callback reaches the fading layout after it
     * is nulled; click handlers are cleared because they capture the pager host.
     */
    public void release() {
        if (appBar != null && offsetListener != null) {
            appBar.removeOnOffsetChangedListener(offsetListener);
        }

        this.backgroundLayout = null;

        this.firstLabel = null;
        this.secondLabel = null;
        this.thirdLabel = null;
        this.fadingLayout = null;

        this.firstTab.setOnClickListener(null);
        this.secondTab.setOnClickListener(null);
        this.thirdTab.setOnClickListener(null);

        this.firstTab = null;
        this.secondTab = null;
        this.thirdTab = null;
    }

    public final void selectTab(int index, Activity activity) {
        styleTabs(activity, index);
    }

    /**
     * Colours the label at position selected (0 first, 1 second, 2 third) with the selected text
     * colour and the other two with the normal one; a value outside 0 to 2 leaves all three
     * normal.
     */
    public final void styleTabs(Activity activity, int selected) {
        backgroundLayout.setBackground(ColorUtils.getDrawable(activity, DrawableIds.indicatorBackground));

        ArrayList<TextViewCustom> textViews = new ArrayList<>();
        textViews.add(firstLabel);
        textViews.add(secondLabel);
        textViews.add(thirdLabel);

        for (int i = 0; i < textViews.size(); i++) {
            if (selected == i) {
                textViews.get(i).setTextColor(ColorUtils.getColor(activity, ColorIds.tabTextSelected));
            } else {
                textViews.get(i).setTextColor(ColorUtils.getColor(activity, ColorIds.tabTextNormal));
            }
        }
    }

    /**
     * Alpha falls linearly from 1 at offset 0 to 0 at half the total scroll range. With a range of
     * 200 the half is 100, so offset -50 gives 100 / 100 * (100 - 50) / 100 = 0.5, and offset -150
     * gives -0.5, clamped to 0. A zero range skips the division and keeps the row opaque.
     */
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        float appBarTotalScrollRange = appBarLayout.getTotalScrollRange() * 0.5F;
        if (appBarTotalScrollRange == 0) {
            fadingLayout.setAlpha(1F);
            return;
        }
        float fillBar = 100 / appBarTotalScrollRange * (appBarTotalScrollRange - Math.abs(verticalOffset));
        fillBar = fillBar / 100;
        fadingLayout.setAlpha(Math.max(fillBar, 0));
    }


}
