/*
 * Shows a titleless confirm/decline dialog for an activity and reports the choice through a lazily
 * created callback holder. The button handlers read the holder only when a button is touched, so a
 * callback set before or after show is used, and the latest one set wins. Each button starts the
 * animated dismissal first and then calls onResult, true for confirm and false for decline. With
 * no holder or no callback, a touch only dismisses.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import app.media.TouchFadeListener;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;

public class ConfirmDialog extends BaseDialog {
    /**
     * Null until ensureCallbackHolder or setCallback first runs; both click handlers check for
     * null before use.
     */
    public ConfirmCallbackHolder callbackHolder;

    // Callback interface
    public interface ConfirmCallback {
        void onResult(boolean confirmed);
    }

    /**
     * Creates the holder on the first call and returns that same instance afterwards, so repeated
     * setCallback calls overwrite one slot.
     */
    public ConfirmCallbackHolder ensureCallbackHolder() {
        if (callbackHolder == null) {
            callbackHolder = new ConfirmCallbackHolder();
        }
        return callbackHolder;
    }

    /**
     * Set callback for action completion
     */
    public void setCallback(ConfirmCallback callback) {
        ConfirmCallbackHolder.setCallback(ensureCallbackHolder(), callback);
    }

    /**
     * Builds a new Dialog on every call. A null context returns without showing anything; a
     * context that is not an Activity fails the cast.
     */
    public void show(Context context) {
        // Only show for an activity that is not finishing
        if (context != null && !((Activity) context).isFinishing()) {
            // Configure dialog
            this.dialog = new Dialog(context);
            // requestWindowFeature must run before setContentView, because Android rejects feature
            // requests once content has been added.
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.setContentView(ResourceIdsPrimary.dialogConfirm);

            // Setup window
            setupWindow();

            // Get views
            final View confirmButton = dialog.findViewById(ResourceIds.confirmButton);
            final View declineButton = dialog.findViewById(ResourceIds.declineButton);

            // Handle confirm button click
            new TouchFadeListener(confirmButton, true).setTouchFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    // Dismissal starts before the callback runs, so the callback sees a dialog
                    // that is already closing.
                    dismissWithAnimation();
                    if (callbackHolder != null && ConfirmCallbackHolder.getCallback(callbackHolder) != null) {
                        ConfirmCallbackHolder.getCallback(callbackHolder).onResult(true);
                    }
                    return false;
                }
            });

            // Handle decline button click
            new TouchFadeListener(declineButton, true).setTouchFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    dismissWithAnimation();
                    if (callbackHolder != null && ConfirmCallbackHolder.getCallback(callbackHolder) != null) {
                        ConfirmCallbackHolder.getCallback(callbackHolder).onResult(false);
                    }
                    return false;
                }
            });

            // Show with animation
            showWithAnimation();
        }
    }

    // Inner class to hold callback
    public static class ConfirmCallbackHolder {
        public ConfirmCallback callback;

        /**
         * No null check on the holder; callers check it themselves first.
         */
        public static ConfirmCallback getCallback(ConfirmCallbackHolder holder) {
            return holder.callback;
        }

        public static void setCallback(ConfirmCallbackHolder holder, ConfirmCallback callback) {
            holder.callback = callback;
        }
    }

    // Accessor for inner class
    public static ConfirmCallbackHolder getCallbackHolder(ConfirmDialog dialog) {
        // Returns null when no callback has ever been set on this dialog.
        return dialog.callbackHolder;
    }
}
