package app.animation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens or closes a word list of the results screen. The toggle that opens grows to the size
 * available (size, the height in a stacked layout or the width side by side) while the other one
 * shrinks; mode 2 closes the open list, so both toggles share the space again. The hint below
 * the toggles shows only while no list is open; an empty list (count 0) is not opened.
 */
public class ResultAnimation extends Animation {

    private final View opening;
    private final View other;
    private final View hint;
    private final int size;
    private final int mode;
    private final int count;
    private final boolean stacked;

    public ResultAnimation(Context context, View root, View opening, View other, View hint, int size, int mode, int count) {
        this.opening = opening;
        this.other = other;
        this.hint = hint;
        this.size = size;
        this.mode = mode;
        this.count = count;
        // the toggles stand one above the other (portrait; one may be folded to height 0) or side by side
        this.stacked = opening != null && other != null
                && (opening.getTop() != other.getTop() || opening.getBottom() != other.getBottom());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (opening == null || other == null) return;
        int half = size / 2;
        boolean open = mode != 2 && count > 0;
        int target = open ? size : half;
        int otherTarget = open ? 0 : half;
        setSize(opening, target, interpolatedTime);
        setSize(other, otherTarget, interpolatedTime);
        if (hint != null && interpolatedTime >= 1f) {
            hint.setVisibility(open ? View.GONE : View.VISIBLE);
        }
    }

    private void setSize(View view, int target, float time) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) return;
        int current = stacked ? view.getHeight() : view.getWidth();
        int value = Math.round(current + (target - current) * time);
        if (stacked) params.height = value;
        else params.width = value;
        view.setLayoutParams(params);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
