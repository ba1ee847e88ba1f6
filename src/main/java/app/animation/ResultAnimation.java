package app.animation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens or closes a word list of the results screen. The toggle that opens grows to the size
 * available (size, the height in a stacked layout or the width side by side) less the room the
 * other one needs for its icon and count, so the other count stays in view and a tap on it
 * switches lists; mode 2 closes the open list, so both toggles share the space again. The hint
 * below the toggles shows only while no list is open; an empty list (count 0) is not opened.
 */
public class ResultAnimation extends Animation {

    private final View opening;
    private final View other;
    private final View hint;
    private final int size;
    private final int mode;
    private final int count;
    private final boolean stacked;
    /** The other toggle's own size (its icon and count) along the shared side. */
    private final int otherContent;

    public ResultAnimation(Context context, View root, View opening, View other, View hint, int size, int mode, int count) {
        this.opening = opening;
        this.other = other;
        this.hint = hint;
        this.size = size;
        this.mode = mode;
        this.count = count;
        // the toggles stand one above the other (portrait) or side by side
        this.stacked = opening != null && other != null
                && (opening.getTop() != other.getTop() || opening.getBottom() != other.getBottom());
        // measured as if it wrapped its content (a RelativeLayout measures no smaller than its set size)
        ViewGroup.LayoutParams params = other == null ? null : other.getLayoutParams();
        if (params != null) {
            int width = params.width, height = params.height;
            params.width = params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            int any = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            other.measure(any, any);
            params.width = width;
            params.height = height;
        }
        this.otherContent = params == null ? 0 : stacked ? other.getMeasuredHeight() : other.getMeasuredWidth();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (opening == null || other == null) return;
        int half = size / 2;
        boolean open = mode != 2 && count > 0;
        int otherTarget = open ? Math.min(otherContent, half) : half;
        int target = open ? size - otherTarget : half;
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
