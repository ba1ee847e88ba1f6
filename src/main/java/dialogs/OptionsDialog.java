/*
 * Shows a two-option dialog that reports through an OptionsCallback. Option one calls onConfirm
 * and then onDecline, option two calls onNeutral and then onDecline, and a back-press cancel calls
 * onDecline alone. So onDecline fires on each of these three paths when a callback is set, and
 * every boolean result is ignored. The Dialog is created in the constructor and filled in show;
 * the refresher swaps in a new Dialog before showing again without animation.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import app.media.TouchFadeListener;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;

public class OptionsDialog extends BaseDialog {

    /**
     * Must be an Activity; show and the refresher cast it to check isFinishing.
     */
    public final Context context;

    // Callback interface
    public interface OptionsCallback {
        boolean onConfirm();      // Option 1
        boolean onNeutral();      // Option 2
        boolean onDecline();      // Cancel
    }

    /**
     * Created lazily by ensureCallbackHolder and read only when an event happens, so the callback
     * can be set after show.
     */
    public OptionsCallbackHolder callbackHolder;

    public OptionsDialog(final Context context) {
        this.dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
        this.context = context;
    }

    /**
     * Create a refresher that rebuilds the dialog
     */
    public Refresher createRefresher() {
        return new Refresher() {
            @Override
            public void refresh() {
                // Only a showing dialog is dismissed. The rebuild below still runs whenever the
                // activity is alive, even if the old dialog was hidden.
                if (dialog != null && dialog.isShowing()) {
                    dismissWithAnimation();
                }
                if (!((Activity) context).isFinishing()) {
                    // A new Dialog is required because show sets content and requests a window
                    // feature, which a used Dialog can't take again.
                    dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
                    show(false);
                }
            }
        };
    }

    public OptionsCallbackHolder ensureCallbackHolder() {
        if (callbackHolder == null) {
            callbackHolder = new OptionsCallbackHolder();
        }
        return callbackHolder;
    }

    /**
     * Set callback for action completion
     */
    public void setCallback(OptionsCallback callback) {
        OptionsCallbackHolder.setCallback(ensureCallbackHolder(), callback);
    }

    public void show(boolean animate) {
        // Only show while the activity is not finishing
        if (!((Activity) context).isFinishing()) {
            // Configure dialog
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.setContentView(ResourceIdsPrimary.dialogOptions);

            // Setup window
            setupWindow();

            // Get views
            final LinearLayout option1 = dialog.findViewById(ResourceIds.optionOneLayout);
            final LinearLayout option2 = dialog.findViewById(ResourceIds.optionTwoLayout);

            // Handle back press
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling counts as declining; the platform dismisses the cancelled dialog
                    // itself.
                    if (callbackHolder != null && OptionsCallbackHolder.getCallback(callbackHolder) != null) {
                        OptionsCallbackHolder.getCallback(callbackHolder).onDecline();
                    }
                }
            });

            // Handle option 1 click
            new TouchFadeListener(option1, true).setTouchFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    if (callbackHolder != null) {
                        if (OptionsCallbackHolder.getCallback(callbackHolder) != null) {
                            // onConfirm runs first and onDecline second, both before dismissal. If
                            // either throws, the dismissal below is not reached.
                            OptionsCallbackHolder.getCallback(callbackHolder).onConfirm();
                            OptionsCallbackHolder.getCallback(callbackHolder).onDecline();
                        }
                    }
                    dismissWithAnimation();
                    return false;
                }
            });

            // Handle option 2 click
            new TouchFadeListener(option2, true).setTouchFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    if (callbackHolder != null) {
                        if (OptionsCallbackHolder.getCallback(callbackHolder) != null) {
                            // Same order as option one, with onNeutral in place of onConfirm.
                            OptionsCallbackHolder.getCallback(callbackHolder).onNeutral();
                            OptionsCallbackHolder.getCallback(callbackHolder).onDecline();
                        }
                    }
                    dismissWithAnimation();
                    return false;
                }
            });

            // Show dialog
            if (animate) {
                showWithAnimation();
            } else {
                // Used by the refresher so a rebuilt dialog appears at once.
                dialog.show();
            }
        }
    }

    // Inner class to hold callback
    public static class OptionsCallbackHolder {
        public OptionsCallback callback;

        /**
         * No null check; callers test the holder before calling.
         */
        public static OptionsCallback getCallback(OptionsCallbackHolder holder) {
            return holder.callback;
        }

        public static void setCallback(OptionsCallbackHolder holder, OptionsCallback callback) {
            holder.callback = callback;
        }
    }

}
