/*
 * Shows a full-screen, transparent loading overlay with a Lottie animation after an optional
 * delay, and removes it again through cancel. handler and showRunnable act as a one-shot latch:
 * showDelayed does nothing while either is set, and only cancel clears them, so every show needs a
 * cancel before the next one can work. The runnable builds the Dialog when it runs and reads
 * dismissEnabled at that moment. disableDismiss therefore hides the close button only if it is
 * called before the runnable fires. show2, showLoading and dismiss simply forward to show and
 * cancel.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.airbnb.lottie.LottieAnimationView;

import app.media.TouchFadeListener;
import app.res2.ColorIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;
import com.norvotix.utils.AppUtils;

public class DelayedDialog {
    public Handler handler;
    /**
     * Stays set after it has run; only cancel resets it, which is what keeps repeated showDelayed
     * calls from stacking overlays.
     */
    public Runnable showRunnable;
    public Dialog dialog;
    /**
     * Read inside the runnable, not when showDelayed is called.
     */
    public boolean dismissEnabled = true;

    /**
     * Removing the pending runnable first stops a delayed show from appearing after cancel.
     * Nulling both fields then re-arms showDelayed.
     */
    public void cancel() {
        if (handler != null && showRunnable != null) {
            handler.removeCallbacks(showRunnable);
        }

        handler = null;
        showRunnable = null;

        // Any exception from dismiss is caught and dropped, so cancel returns normally even if the
        // window is already gone.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public void disableDismiss() {
        dismissEnabled = false;
    }

    public void enableDismiss() {
        dismissEnabled = true;
    }

    /**
     * Even with zero delay the runnable is posted, so the dialog appears on a later pass of the
     * message loop, not inside this call.
     */
    public void show(final Context context) {
        showDelayed(context, 0L);
    }

    /** Other names the callers use for show and cancel. */
    public void show2(Context context) { show(context); }
    public void showLoading(Context context) { show(context); }
    public void dismiss() { cancel(); }


    public void showDelayed(final Context context, long duration) {
        // A call made while a show is pending or visible is ignored, including its delay, rather
        // than rescheduling.
        if (handler != null || showRunnable != null) {
            return;
        }

        // new Handler() binds to the calling thread's Looper, so showDelayed must run on a thread
        // that has one, normally the main thread.
        handler = new Handler();

        showRunnable = new Runnable() {
            @Override
            public void run() {
                if (context == null || ((Activity) context).isFinishing()) {
                    return;
                }

                dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);

                // Returning here leaves handler and showRunnable set, so later showDelayed calls
                // keep being ignored until cancel.
                if (dialog.getWindow() == null) {
                    return;
                }

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(ResourceIdsPrimary.loadingDialog);
                // No dim, a transparent background and a match-parent layout make the overlay
                // cover the screen without darkening it.
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                AppUtils.applyWindowColors(dialog.getWindow(), ColorIds.windowBars, ColorIds.windowBars);

                View close = dialog.findViewById(ResourceIds.loadingRoot);

                if (close != null) {

                    // Sets the root to transparent, then fades it in over 360 ms.
                    close.animate().alpha(0.0f).setDuration(0).start();
                    close.animate().alpha(1.0f).setDuration(360).start();

                    // A tap anywhere on the root cancels the overlay, whatever dismissEnabled
                    // holds.
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancel();
                        }
                    });
                }

                View parent = dialog.findViewById(ResourceIds.closeButton);

                if (dismissEnabled) {
                    new TouchFadeListener(parent, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                        @Override
                        public boolean accept(View v) {
                            cancel();
                            return false;
                        }
                    });
                } else {
                    parent.setVisibility(View.GONE);
                }

                // The animation asset is chosen per context by AppUtils and started right away.
                LottieAnimationView anim = dialog.findViewById(ResourceIds.loadingAnimation);

                if (anim != null) {
                    anim.setAnimation(AppUtils.getLoadingAnimationName(context));
                    anim.playAnimation();
                }

                dialog.show();
            }
        };

        handler.postDelayed(showRunnable, duration);
    }
}
