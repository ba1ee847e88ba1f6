/*
 * Touch listener that dims a view while it is pressed and runs a click callback when the finger
 * lifts inside the view's bounds. Each constructor registers the listener on the view. onTouch
 * calls fadeOut on down, and fadeIn on up, on cancel or on moving out of bounds. The view's alpha
 * doubles as the pressed state: an up clicks only while the view still shows pressedAlpha. An
 * optional TouchFilter can veto the click; the filter and the click listener live in a lazily
 * created ListenerHolder.
 */
package app.media;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class TouchFadeListener implements View.OnTouchListener {

    public ListenerHolder listeners;
    /**
     * Controls only whether animations play; the alpha value changes either way.
     */
    public boolean enabled = true;
    public float pressedAlpha = 0.666F;
    public float normalAlpha = 1F;
    /**
     * Captured on each down and used as the bounds for later move and up events.
     */
    public int width;
    public int height;

    public TouchFadeListener(View view) {
        if (view != null) {
            view.setOnTouchListener(this);
        }
    }

    public TouchFadeListener(View view, boolean enabled) {
        this.enabled = enabled;

        if (view != null) {
            view.setOnTouchListener(this);
        }
    }

    /**
     * Sets pressedAlpha after registration; it applies from the next down.
     */
    public TouchFadeListener(View view, boolean enabled, float pressedAlpha) {
        this(view, enabled);
        this.pressedAlpha = pressedAlpha;
    }

    public void setClickListener(TouchFadeListener.ClickListener listener) {
        ListenerHolder.setClickListener(getListeners(), listener);
    }

    public void setClickFilter(TouchFadeListener.TouchFilter filter) {
        ListenerHolder.setFilter(getListeners(), filter);
    }

    /** setClickFilter under the name some callers use. */
    public void setTouchFilter(TouchFadeListener.TouchFilter filter) { setClickFilter(filter); }

    public final ListenerHolder getListeners() {
        if (listeners != null) {
            return listeners;
        } else {
            listeners = new ListenerHolder();
            return listeners;
        }
    }

    public final void fadeIn(View view) {
        // Exact float comparison: only a view at exactly pressedAlpha is restored, so repeated
        // calls do nothing, and a view whose alpha was set elsewhere is never restored.
        if (view != null && view.getAlpha() == pressedAlpha) {
            // The final alpha is set at once; the animation then plays the transition over 400 ms,
            // against 150 ms for the press, and fill-after holds the end frame.
            view.setAlpha(normalAlpha);

            if (enabled) {
                Animation animation = new AlphaAnimation(pressedAlpha, normalAlpha);

                animation.setInterpolator(new AccelerateDecelerateInterpolator());
                animation.setDuration(400);
                animation.setFillAfter(true);

                view.startAnimation(animation);
            }
        }
    }

    public final void fadeOut(View view) {
        if (view != null && view.getAlpha() == normalAlpha) {
            view.setAlpha(pressedAlpha);

            if (enabled) {
                Animation animation = new AlphaAnimation(normalAlpha, pressedAlpha);

                animation.setInterpolator(new AccelerateDecelerateInterpolator());
                animation.setDuration(150);
                animation.setFillAfter(true);

                view.startAnimation(animation);
            }
        }
    }

    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                fadeOut(view);
                width = view.getMeasuredWidth();
                height = view.getMeasuredHeight();
                break;
            case MotionEvent.ACTION_UP:
                // A click needs x and y strictly inside 0 to width and 0 to height, an existing
                // ListenerHolder, and a view still showing pressed. For example, with width 200, x
                // 200 counts as outside and the view only fades back.
                if (event.getX() > 0 && event.getX() < width && event.getY() > 0 && event.getY() < height && listeners != null && view.getAlpha() == pressedAlpha) {
                    fadeIn(view);

                    // A rejecting filter still leaves the view faded back but skips the click.
                    if (listeners != null && ListenerHolder.getFilter(listeners) != null && !ListenerHolder.getFilter(listeners).accept(view)) {
                        break;
                    }

                    if (listeners != null && ListenerHolder.getClickListener(listeners) != null) {
                        ListenerHolder.getClickListener(listeners).onClick(view);
                    }
                } else {
                    fadeIn(view);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Leaving the bounds while pressed fades the view back and returns false. The
                // alpha is then normal, so a later up inside does not click.
                if (!((event.getX() > 0) && (event.getX() < width) && (event.getY() > 0) && (event.getY() < height)) && view.getAlpha() == pressedAlpha) {
                    fadeIn(view);
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                fadeIn(view);
                break;
        }

        // Returning true keeps the view receiving the rest of the gesture.
        return true;
    }

    public interface ClickListener {
        void onClick(View view);
    }

    public interface TouchFilter {
        boolean accept(View view);
    }

    public static class ListenerHolder {
        public TouchFadeListener.TouchFilter filter;
        public ClickListener clickListener;

        public static TouchFadeListener.TouchFilter getFilter(ListenerHolder holder) {
            return holder.filter;
        }

        public static ClickListener getClickListener(ListenerHolder holder) {
            return holder.clickListener;
        }

        public static void setFilter(ListenerHolder holder, TouchFilter filter) {
            holder.filter = filter;
        }

        public static void setClickListener(ListenerHolder holder, ClickListener clickListener) {
            holder.clickListener = clickListener;
        }
    }
}
