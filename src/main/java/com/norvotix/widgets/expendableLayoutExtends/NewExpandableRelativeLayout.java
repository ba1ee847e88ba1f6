/*
 * Adds toggle, which reads isExpanded and animates to the opposite state; because the flag flips
 * before each animation, toggling mid-animation reverses from the current height.
 */
package com.norvotix.widgets.expendableLayoutExtends;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An expandable layout that can also switch between open and closed.
 */
public class NewExpandableRelativeLayout extends ExpandableRelativeLayout {

    public NewExpandableRelativeLayout(Context context) {
        super(context);
    }

    public NewExpandableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void toggle() {
        if (isExpanded()) {
            collapse();
        } else {
            expand();
        }
    }
}
