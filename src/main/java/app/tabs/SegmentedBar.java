/*
 * Drives a segmented tab bar of two to four tabs whose names come from the constructor. The
 * constructor labels and hides tabs to match the name count, then stores colours, the indicator
 * and label views, and the tab count, in that order, before applying the start selection. A tap
 * reports a value to the registered SelectionListener, then animateTo animates label colour,
 * typeface and the indicator's layout weight over 300 ms. selectedIndex holds the tab the last
 * finished animation ended on, and every animation frame reads it as the starting position. An app
 * bar offset listener fades the tab row as the bar collapses.
 */
package app.tabs;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;

import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.material.appbar.AppBarLayout;

import java.util.Arrays;

import compat.ColorUtils;
import android.animation.ArgbEvaluator;
import app.res2.ColorIds;
import app.res2.ResourceIds;

public class SegmentedBar {
    public interface SelectionListener {
        void onSelected(int index);
    }

    public static class ListenerHolder {
        public SelectionListener listener;
    }

    public ListenerHolder holder;
    public final float startScale = 1.0f;
    public final float endScale = 1.0f;
    public int tabCount;
    /**
     * Changed only by the constructor and by the end callback of animateTo, so during an animation
     * it still names the previous tab.
     */
    public int selectedIndex = 0;
    /**
     * setColors fills selectedColor from its first argument, which the constructor passes as the
     * normal text colour, and normalColor from the second, which is the selected text colour; the
     * chosen label is always painted with normalColor.
     */
    public int selectedColor;
    public int normalColor;

    /**
     * Per-tab background colours indexed by tab position; read only when backgroundView is set,
     * and the constructor leaves it null.
     */
    public Integer[] tabColors;
    public View indicatorView;
    public View backgroundView;
    public TextViewCustom[] labels;

    /**
     * tabNames needs at least two entries, because the first two labels are always set; only the
     * lengths 2, 3 and 4 hide the matching tabs and pick a label set. startIndex must be below
     * tabNames.length, because animateTo sizes its arrays by that length.
     */
    public SegmentedBar(Context context, View root, int startIndex, String... tabNames) {
        int segmentedBackgroundColor = ColorUtils.getColor(context, ColorIds.segmentedBackground);
        int colorSecondaryClean = ColorUtils.getColor(context, ColorIds.tabBackground);

        LinearLayout wholeLayout = root.findViewById(ResourceIds.segmentedRoot);
        AppBarLayout appBar = root.findViewById(ResourceIds.appBar);

        LinearLayout fadingLayout = root.findViewById(ResourceIds.fadingLayout);

        LinearLayout firstTab = root.findViewById(ResourceIds.firstTab);
        LinearLayout secondTab = root.findViewById(ResourceIds.secondTab);
        LinearLayout thridTab = root.findViewById(ResourceIds.thirdTab);
        LinearLayout fourTab = root.findViewById(ResourceIds.fourthTab);


        LinearLayout indicatorLayout = root.findViewById(ResourceIds.indicator);


        TextViewCustom firstLabel = root.findViewById(ResourceIds.firstLabel);
        TextViewCustom secondLabel = root.findViewById(ResourceIds.secondLabel);
        TextViewCustom thridLabel = root.findViewById(ResourceIds.thirdLabel);
        TextViewCustom fourthLabel = root.findViewById(ResourceIds.fourthLabel);

        LinearLayout titleLayout = root.findViewById(ResourceIds.titleLayout);


        //colors setup and stylesetup
        if(wholeLayout != null) wholeLayout.setBackgroundColor(segmentedBackgroundColor);

        fadingLayout.setWeightSum(tabNames.length);
        titleLayout.setWeightSum(tabNames.length);

        LinearLayout.LayoutParams lpIndicator = (LinearLayout.LayoutParams) indicatorLayout.getLayoutParams();
        lpIndicator.weight = startIndex;

        indicatorLayout.setLayoutParams(lpIndicator);
        selectedIndex = startIndex;

        firstLabel.prepareText();
        firstLabel.setText(tabNames[0]);
        secondLabel.prepareText();
        secondLabel.setText(tabNames[1]);

        // With two names the third and fourth tabs are hidden and with three only the fourth, so a
        // click never reaches a tab past the label array.
        if(tabNames.length == 2){
            thridTab.setVisibility(View.GONE);
            fourTab.setVisibility(View.GONE);
        }

        if(tabNames.length == 3){
            fourTab.setVisibility(View.GONE);
        }

        if (tabNames.length >= 3) {
            thridLabel.prepareText();
            thridLabel.setText(tabNames[2]);
        }
        if (tabNames.length >= 4) {
            fourthLabel.prepareText();
            fourthLabel.setText(tabNames[3]);
        }

        // Tab click handlers: notify the listener, then animate to the tapped tab
        firstTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder != null && holder.listener != null) {
                    // The reported values are not the tab positions. With two tabs, the first tab
                    // reports 2 and the second reports 3. With three, the first tab reports 0, the
                    // second 2 and the third 3. With four, the tabs report 0, 1, 2 and 3. The
                    // listener runs before the animation starts, while selectedIndex still holds
                    // the old tab.
                    holder.listener.onSelected(tabNames.length != 2 ? 0 : 2);
                }
                animateTo(0);
            }
        });

        secondTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder != null && holder.listener != null) {
                    holder.listener.onSelected(tabNames.length == 4 ? 1 : tabNames.length != 2 ? 2 : 3);
                }
                animateTo(1);
            }
        });

        thridTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder != null && holder.listener != null) {
                    holder.listener.onSelected(tabNames.length == 4 ? 2 : 3);
                }
                animateTo(2);
            }
        });

        fourTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder != null && holder.listener != null) {
                    holder.listener.onSelected(3);
                }
                animateTo(3);
            }
        });

        // Four identical background colours are given, one per possible tab.
        setColors(
                ColorUtils.getColor(context, ColorIds.tabTextNormal),
                ColorUtils.getColor(context, ColorIds.tabTextSelected),
                colorSecondaryClean, colorSecondaryClean, colorSecondaryClean, colorSecondaryClean
        );

        // The label array length equals the tab count, which keeps animateTo's per-tab arrays and
        // the labels loop the same size.
        if (tabNames.length == 4)
            setViews(indicatorLayout, null, firstLabel, secondLabel, thridLabel, fourthLabel);
        else if (tabNames.length == 3)
            setViews(indicatorLayout, null, firstLabel, secondLabel, thridLabel);
        else
            setViews(indicatorLayout, null, firstLabel, secondLabel);

        // Must follow setViews: applySelection skips the indicator and labels while they are still
        // null.
        setTabCountAndSelection(tabNames.length, startIndex);

        // Listener for lower opacity for titles when collapse
        if (appBar != null) {
            // The listener is anonymous and not kept in a field, so nothing in this class removes
            // it. With a scroll range of 200, offset -50 gives alpha 0.5, and offset -100 or
            // further gives 0.
            appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    float appBarTotalScrollRange = appBarLayout.getTotalScrollRange() * 0.5F;
                    if (appBarTotalScrollRange == 0) {
                        fadingLayout.setAlpha(1F);
                        return;
                    }
                    float fillBar = 100 / appBarTotalScrollRange * (appBarTotalScrollRange - Math.abs(verticalOffset));

                    fillBar = fillBar / 100;
                    fadingLayout.setAlpha(Math.max(fillBar, 0));
                }
            });
        }
    }

    // Returns the listener holder, creating it on first use
    public ListenerHolder getOrCreateHolder() {
        if (holder != null) return holder;
        holder = new ListenerHolder();
        return holder;
    }

    /**
     * targetIndex must be below tabCount. Nothing stops a new call while an earlier animation
     * runs, and each new call starts from the selectedIndex left by the last finished animation.
     */
    public void animateTo(int targetIndex) {
        // Start every tab at normal scale and the unselected colour
        final float[] scales = new float[tabCount];
        Arrays.fill(scales, 1.0f);

        final int[] colors = new int[tabCount];
        // Slots other than the old and the target tab keep selectedColor for the whole animation,
        // so their labels show the normal text colour.
        Arrays.fill(colors, selectedColor);
        // parametros de la animacion
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fraction = (float) valueAnimator.getAnimatedValue();

                if (labels != null && labels.length > 0) {
                    // Always 0, so the scales below stay at 1.0 on every frame.
                    float size = 0.f * fraction;

                    // fade the previous tab out and the target tab in
                    colors[selectedIndex] = (int) new ArgbEvaluator().evaluate(fraction, normalColor, selectedColor);
                    // This write comes second, so when the target is already selected it wins and
                    // that label fades from selectedColor to normalColor.
                    colors[targetIndex] = (int) new ArgbEvaluator().evaluate(fraction, selectedColor, normalColor);
                    scales[selectedIndex] = 1.0f - size;
                    scales[targetIndex] = 1.0f + size;

                    // apply
                    for (int i = 0; i < labels.length; i++) {
                        labels[i].setTextColor(colors[i]);
                        labels[i].setScaleX(scales[i]);
                        labels[i].setScaleY(scales[i]);
                        if(i == targetIndex){
                            labels[i].setTypeface(Typeface.DEFAULT_BOLD);
                        } else {
                            labels[i].setTypeface(Typeface.DEFAULT);
                        }
                    }
                }

                if (indicatorView != null) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) indicatorView.getLayoutParams();

                    if (selectedIndex < targetIndex) {
                        // Interpolates the indicator weight from the old to the new position: from
                        // 0 to 2 at fraction 0.5 the weight is 0 + 2 * 0.5 = 1.0. Both branches
                        // compute the same value.
                        layoutParams.weight = selectedIndex + (targetIndex - selectedIndex) * fraction;
                    } else {
                        layoutParams.weight = selectedIndex - (selectedIndex - targetIndex) * fraction;
                    }

                    indicatorView.setLayoutParams(layoutParams);
                }
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animator) {}
            @Override public void onAnimationEnd(Animator animator) {
                // Only a completed animation commits the new index; onAnimationCancel leaves
                // selectedIndex unchanged.
                selectedIndex = targetIndex;
            }
            @Override public void onAnimationCancel(Animator animator) { }
            @Override public void onAnimationRepeat(Animator animator) { }
        });

        valueAnimator.setDuration(300L);
        valueAnimator.start();

        // Applied at once when the animation starts, not animated.
        if (backgroundView != null) {
            backgroundView.setBackgroundColor(tabColors[targetIndex]);
        }
    }

    /**
     * Varargs keep the passed colours in tab position order; the constructor's call passes the
     * normal text colour first and the selected text colour second.
     */
    public void setColors(int selected, int normal, Integer ... tabColors) {
        this.selectedColor = selected;
        this.normalColor = normal;
        this.tabColors = tabColors;
    }

    public final void setViews(View indicator, View background, TextViewCustom ... labels) {
        this.indicatorView = indicator;
        this.backgroundView = background;
        this.labels = labels;
    }

    public void setListener(SelectionListener listener) {
        // Creates the holder on first use; passing null keeps the holder, and clicks then skip the
        // callback but still animate.
        getOrCreateHolder().listener = listener;
    }

    public void setTabCountAndSelection(int count, int startIndex) {
        this.tabCount = count;
        applySelection(startIndex);
    }

    /**
     * Sets the indicator weight and label styles with no animation and does not change
     * selectedIndex. The label at index gets bold type and normalColor, and the others get plain
     * type and selectedColor, all at scale 1.0.
     */
    public final void applySelection(int index) {
        // position of indicator
        if (indicatorView != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) indicatorView.getLayoutParams();
            layoutParams.weight = index;
            indicatorView.setLayoutParams(layoutParams);
        }

        // style selected and unselected labels
        if (labels != null && labels.length > 0) {
            for(int i = 0; i < labels.length; i++){
                if(i == index){
                    labels[i].setScaleX(1.0f);
                    labels[i].setScaleY(1.0f);
                    labels[i].setTextColor(normalColor);
                    labels[i].setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    labels[i].setScaleX(1.0f);
                    labels[i].setScaleY(1.0f);
                    labels[i].setTextColor(selectedColor);
                    labels[i].setTypeface(Typeface.DEFAULT);
                }
            }

        }
    }

}
