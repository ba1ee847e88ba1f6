package com.norvotix.widgets.expendableLayoutExtends;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * An expandable layout that opens by its weight when it has one in a LinearLayout: open it takes
 * the weight the layout gave it, closed a weight of 0. Without a weight it opens by height.
 */
public class ExpandableWeightLayout extends ExpandableRelativeLayout {

    private float openWeight = -1f;

    public ExpandableWeightLayout(Context context) {
        super(context);
    }

    public ExpandableWeightLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void prepareAnimation() {
        if (!byWeight()) {
            super.prepareAnimation();
        }
    }

    @Override
    float currentFraction() {
        if (!byWeight()) {
            return super.currentFraction();
        }
        return Math.min(1f, ((LinearLayout.LayoutParams) getLayoutParams()).weight / openWeight);
    }

    @Override
    void applyFraction(float fraction, boolean end) {
        if (!byWeight()) {
            super.applyFraction(fraction, end);
            return;
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
        params.weight = openWeight * fraction;
        setLayoutParams(params);
    }

    /** True when the layout sits in a LinearLayout with a weight, which is then remembered. */
    private boolean byWeight() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (openWeight < 0f && params instanceof LinearLayout.LayoutParams) {
            openWeight = ((LinearLayout.LayoutParams) params).weight;
        }
        return openWeight > 0f && params instanceof LinearLayout.LayoutParams;
    }
}
