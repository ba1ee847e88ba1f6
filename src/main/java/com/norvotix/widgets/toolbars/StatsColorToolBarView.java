/*
 * Drives a tab toolbar whose selection is shown by text color, bold typeface, a weight-sized
 * indicator and a background color. Callers supply views and colors through setViews and
 * setColors, then setItems styles the starting tab without animation, and animateToItem later
 * moves the selection with a 300 ms blend. The current item itself is kept by BaseToolBarView
 * through getCurrentItem and setCurrentItem, which animateToItem reads before overwriting.
 */
package com.norvotix.widgets.toolbars;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.norvotix.widgets.textview.TextViewCustom;

import java.util.Arrays;

import androidx.core.graphics.ColorUtils;
import toolbar.BaseToolBarView;

public class StatsColorToolBarView extends BaseToolBarView {
    /**
     * Both scales are 1f, so the scale steps in animateToItem work with a difference of 0 and
     * every tab stays at normal size.
     */
    public final float selectedScale = 1f, unselectedScale = 1f;
    public TextViewCustom[] tabs;
    public int itemCount;

    public int normalColor, selectedColor;
    /**
     * Indexed by tab position in animateToItem, so it needs an entry for each position that can be
     * selected.
     */
    public Integer[] backgroundColors;
    public View indicator, backgroundView;

    public StatsColorToolBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setFirstStartScale(int position) {
        if (indicator != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) indicator.getLayoutParams();
            // The selected index is stored directly as the indicator's layout weight;
            // animateToItem moves the indicator by interpolating this weight.
            layoutParams.weight = position;
            indicator.setLayoutParams(layoutParams);
        }

        if (tabs != null && tabs.length > 0) {
            for (int i = 0; i < tabs.length; i++) {
                if (i == position) {
                    tabs[i].setScaleX(selectedScale);
                    tabs[i].setScaleY(selectedScale);

                    tabs[i].setTextColor(selectedColor);
                    tabs[i].setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    tabs[i].setScaleX(unselectedScale);
                    tabs[i].setScaleY(unselectedScale);

                    tabs[i].setTextColor(normalColor);
                    tabs[i].setTypeface(Typeface.DEFAULT);
                }
            }
        }
    }

    public void animateToItem(final int position) {
        final int oldItem = getCurrentItem();

        setCurrentItem(position);
        // These arrays are sized by itemCount but read for each tab, so itemCount must be at least
        // tabs.length; every tab other than the old and new ones keeps the unselected values.
        final float[] scales = new float[itemCount];
        Arrays.fill(scales, unselectedScale);


        final int[] colors = new int[itemCount];
        Arrays.fill(colors, normalColor);

        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animationFactor = (float) animation.getAnimatedValue();
                if (tabs != null && tabs.length > 0) {
                    float scaleRelation = animationFactor * (selectedScale - unselectedScale);

                    // If position equals oldItem, the second write wins and that tab blends from
                    // normal to selected color.
                    colors[oldItem] = ColorUtils.blendARGB(selectedColor, normalColor, animationFactor);
                    colors[position] = ColorUtils.blendARGB(normalColor, selectedColor, animationFactor);

                    scales[oldItem] = selectedScale - scaleRelation;
                    scales[position] = unselectedScale + scaleRelation;


                    for (int i = 0; i < tabs.length; i++) {
                        tabs[i].setTextColor(colors[i]);
                        tabs[i].setScaleX(scales[i]);
                        tabs[i].setScaleY(scales[i]);

                        if (i == position) {
                            tabs[i].setTypeface(Typeface.DEFAULT_BOLD);
                        } else {
                            tabs[i].setTypeface(Typeface.DEFAULT);
                        }
                    }
                }

                if (indicator != null) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) indicator.getLayoutParams();
                    if(oldItem < position) {
                        // Both branches give oldItem + (position - oldItem) * factor: moving from
                        // tab 1 to tab 3, the weight is 2 halfway through.
                        layoutParams.weight = oldItem + (position - oldItem) * animationFactor;
                    } else {
                        layoutParams.weight = oldItem - (oldItem - position) * animationFactor;
                    }

                    indicator.setLayoutParams(layoutParams);
                }
            }
        });

        animator.setDuration(300);
        animator.start();

        // The background switches at once rather than blending with the animation.
        if (backgroundView != null)
            backgroundView.setBackgroundColor(backgroundColors[position]);
    }

    public void setColors(int normalColor, int selectedColor, Integer... backgroundColors) {
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
        this.backgroundColors = backgroundColors;
    }


    public void setViews(View indicator, View backgroundView, TextViewCustom... tabs) {
        this.indicator = indicator;
        this.backgroundView = backgroundView;
        this.tabs = tabs;
    }

    public void setItems(int itemsCount, int startItemIndex) {
        this.itemCount = itemsCount;
        setFirstStartScale(startItemIndex);
        // Only updates the base selection when it differs from the start index.
        if (getCurrentItem() != startItemIndex) {
            setCurrentItem(startItemIndex);
        }
    }

}
