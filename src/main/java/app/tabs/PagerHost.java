/*
 * Keeps a three-tab header in step with a ViewPager2. The constructor registers a page callback
 * that passes each scroll offset and selection to applyPosition. That method blends the label
 * colours, bolds the nearer tab, blends the background between the per-page colours and slides an
 * indicator. Colours and views are set later through setTabColors and setTabViews or their Bar
 * aliases; until setTabViews runs, scrolling changes nothing.
 */
package app.tabs;

import android.animation.ArgbEvaluator;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Joins a ViewPager2 to a three-tab header: the headers hand it their label views, an indicator
 * holder, a background view and the colours; while the pages scroll it slides the indicator and
 * blends the label and background colours between the tabs.
 */
public class PagerHost {
    private final ViewPager2 pager;
    /**
     * One evaluator serves all the colour blends; evaluate returns the blended ARGB value boxed as
     * an Integer.
     */
    private final ArgbEvaluator evaluator = new ArgbEvaluator();

    /**
     * Both colours are 0 (transparent) until setTabColors is called.
     */
    private int normalColor, selectedColor;
    private int[] backgroundColors;
    private View indicatorHolder, background;
    private TextView[] labels;

    public PagerHost(ViewPager2 pager) {
        this.pager = pager;
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                applyPosition(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // A settled selection has no offset, so the tab is shown fully selected.
                applyPosition(position, 0f);
            }
        });
    }

    /**
     * All three getters return the same pager.
     */
    public ViewPager2 getViewPager() { return pager; }
    public ViewPager2 getPages() { return pager; }
    public ViewPager2 getPager() { return pager; }

    public void addPageCallback(ViewPager2.OnPageChangeCallback callback) {
        pager.registerOnPageChangeCallback(callback);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        pager.setCurrentItem(item, smoothScroll);
    }

    public void setTabColors(int normal, int selected, int background0, int background1, int background2) {
        normalColor = normal;
        selectedColor = selected;
        backgroundColors = new int[]{background0, background1, background2};
    }

    public void setBarColors(int normal, int selected, int background0, int background1, int background2) {
        setTabColors(normal, selected, background0, background1, background2);
    }

    public void setTabViews(View indicatorHolder, View background, TextView first, TextView second, TextView third) {
        this.indicatorHolder = indicatorHolder;
        this.background = background;
        this.labels = new TextView[]{first, second, third};
    }

    public void setBarViews(View indicatorHolder, View background, TextView first, TextView second, TextView third) {
        setTabViews(indicatorHolder, background, first, second, third);
    }

    /** Selects a tab without animation. */
    public void setCurrentTab(int tab) {
        // Applies the colours at once rather than waiting for the pager's callbacks.
        pager.setCurrentItem(tab, false);
        applyPosition(tab, 0f);
    }

    public void setBarSelection(int tab) {
        setCurrentTab(tab);
    }

    private void applyPosition(int position, float offset) {
        if (labels == null) return;
        // next is the tab the scroll moves toward. It is clamped, so on the last page next equals
        // position and that label stays fully selected at offset 0.
        int next = Math.min(position + 1, labels.length - 1);
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] == null) continue;
            int color = normalColor;
            // Example: at position 0 with offset 0.25, label 0 is 25% of the way from selected to
            // normal, label 1 is 25% of the way from normal to selected, and label 2 stays normal.
            // Label 0 stays bold until the offset reaches 0.5.
            if (i == position) color = (int) evaluator.evaluate(offset, selectedColor, normalColor);
            else if (i == next) color = (int) evaluator.evaluate(offset, normalColor, selectedColor);
            labels[i].setTextColor(color);
            labels[i].setTypeface(i == (offset < 0.5f ? position : next) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        // The background moves from this page's colour toward the next page's; on the last page it
        // blends to itself.
        if (background != null && backgroundColors != null && position < backgroundColors.length) {
            int to = backgroundColors[Math.min(position + 1, backgroundColors.length - 1)];
            background.setBackgroundColor((int) evaluator.evaluate(offset, backgroundColors[position], to));
        }
        // A width of 0 means the holder is not laid out yet, so no translation can be worked out.
        // Example: width 900, position 1 and offset 0.5 give 450 px, negated for right-to-left
        // layouts.
        if (indicatorHolder != null && indicatorHolder.getWidth() > 0) {
            // The holder spans the three tabs; its indicator slides one third per page.
            indicatorHolder.setTranslationX(indicatorHolder.getWidth() / 3f * (position + offset)
                    * (indicatorHolder.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? -1 : 1));
        }
    }
}
