/*
 * Each frame rewrites the view's layout height from the interpolated time and sets the layout
 * params again, so the parent lays it out at the new height. willChangeBounds returning true tells
 * the framework that the view's bounds change.
 */
package animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows a view's height from 0 to the given height (mode 1) or shrinks it back to 0 (mode 0).
 */
public class CollapseAnimation extends Animation {
    public final View view;
    public final int height;
    /**
     * Only 1 grows the view; any other value shrinks it.
     */
    public final int mode;

    public CollapseAnimation(View view, int height, int mode) {
        this.view = view;
        this.height = height;
        this.mode = mode;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // With height 200 and time 0.25, mode 1 gives 50 and any other mode gives 150. The cast to
        // int cuts off any fraction.
        params.height = (int) (height * (mode == 1 ? interpolatedTime : 1f - interpolatedTime));
        view.setLayoutParams(params);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
