/*
 * Supplies the shared window setup and slide animations for full-screen dialogs; subclasses assign
 * the dialog field and set its content view before using them. setupWindow makes the window
 * transparent, undimmed and full-size, and lets a tap on the backContainer view close it when
 * cancelable is true. showWithAnimation slides the mainLayout view in from slideOffset while
 * fading backContainer in, and dismissWithAnimation runs the reverse and dismisses the Dialog
 * after animDuration. Failures in these steps are swallowed, so a missing view or window only
 * skips that part.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.norvotix.utils.AppUtils;

import app.res2.ColorIds;
import app.res2.ResourceIds;

public abstract class BaseDialog {

    public Dialog dialog;
    /**
     * Used both as the animation length and as the delay before the real dismiss, so the Dialog is
     * removed when the slide-out ends.
     */
    public final long animDuration = 250L;
    // Distance the content slides in from and out to
    public int slideOffset = 2000;
    /**
     * Read only by the backContainer tap listener in setupWindow; setCancelable below does not
     * change the Dialog's own back-key or outside-touch cancel behaviour.
     */
    public boolean cancelable = true;

    public void initSlideOffset(Activity activity) {
        // Call before showWithAnimation so the content starts fully off-screen; otherwise the
        // fixed 2000 px offset is used.
        slideOffset = AppUtils.getScreenHeight(activity);
    }

    public void setupWindow() {
        if (dialog != null) {
            try {
                if (dialog.getWindow() != null) {
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                    AppUtils.applyWindowColors(dialog.getWindow(), ColorIds.dialogWindowColor, ColorIds.dialogWindowColor);
                }

                // The listener reads cancelable at click time, so setCancelable still works after
                // setupWindow has run; this lookup needs the content view already set.
                View backContainer = dialog.findViewById(ResourceIds.backContainer);
                if (backContainer != null) {
                    backContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (cancelable) {
                                dismissWithAnimation();
                            }
                        }
                    });
                }
            } catch (Exception ignored) {
            }
        }
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void showWithAnimation() {
        if (dialog != null && !dialog.isShowing()) {
            try {
                dialog.show();
                // Example: with slideOffset 2000 the content is placed 2000 px down and then moves
                // to 0 over 250 ms while the backdrop fades from 0 to 1.
                View backContainer = dialog.findViewById(ResourceIds.backContainer);
                View mainLayout = dialog.findViewById(ResourceIds.mainLayout);
                if (mainLayout != null) {
                    mainLayout.animate().translationY(slideOffset).setDuration(0).start();
                    mainLayout.animate().translationY(0)
                            .setDuration(animDuration)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .start();
                }

                if (backContainer != null) {
                    backContainer.animate().alpha(0f).setDuration(0).start();
                    backContainer.animate().alpha(1f).setDuration(animDuration).start();
                }
            } catch (Exception ignored) {
            }
        }
    }

    public void dismissWithAnimation() {
        if (dialog != null) {
            try {
                View backContainer = dialog.findViewById(ResourceIds.backContainer);
                View mainLayout = dialog.findViewById(ResourceIds.mainLayout);

                if (mainLayout != null) {
                    mainLayout.animate().translationY(slideOffset)
                            .setDuration(animDuration)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .start();
                }
                if (backContainer != null) {
                    backContainer.animate().alpha(0f).setDuration(animDuration).start();
                }

                // Dismiss once the exit animation has finished
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The field is read when the delay ends, so this dismisses whichever
                        // Dialog it holds at that moment.
                        if (dialog != null) {
                            try {
                                dialog.dismiss();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }, animDuration);
            } catch (Exception ignored) {
            }
        }
    }
}
