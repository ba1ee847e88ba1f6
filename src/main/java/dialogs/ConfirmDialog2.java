/*
 * Shows a non-cancelable two-button prompt tied to an integer code, and records a state for that
 * code however it closes. Both buttons and a cancel first run the optional callback, then store
 * the state through setRateAppStateFor, with code 100 also calling setRateAppState. The rate
 * button then dismisses and opens the store listing through trackClose. The other button schedules
 * a repeat-notification check ten days out. The callback sits in a lazily created holder that
 * every listener reads when its event fires, so setCallback can be called before or after show.
 * createCallback returns a Refresher that rebuilds the Dialog and shows it again without
 * animation.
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
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import endgame.InAppNotifications;

public class ConfirmDialog2 extends BaseDialog {
    public final Context context;
    /**
     * Key passed to setRateAppStateFor on every close path; the value 100 also triggers the
     * general setRateAppState call.
     */
    public final int code;

    /**
     * Null until getOrCreateListeners runs, so every listener checks both the holder and its
     * callback before calling.
     */
    public CallbackHolder listeners;

    public ConfirmDialog2(Context context, int code) {
        this.dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
        this.context = context;
        this.code = code;
    }

    public interface Callback {
        void onAction();
    }

    public static class CallbackHolder {
        public Callback callback;
    }

    /**
     * A fresh Dialog is built before show(false) because show calls requestWindowFeature and
     * setContentView, and Android only accepts requestWindowFeature before content has been added.
     */
    public Refresher createCallback() {
        return new Refresher() {
            @Override
            public void refresh() {
                if (dialog != null && dialog.isShowing()) {
                    dismissDialog();
                }

                // Casting to Activity means the context passed to the constructor must be an
                // Activity, or this throws ClassCastException.
                if (((Activity) context).isFinishing()) {
                    return;
                }

                dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);

                show(false);
            }
        };
    }

    private void dismissDialog() {
        dialog.dismiss();
    }

    public final CallbackHolder getOrCreateListeners() {
        if (listeners != null) {
            return listeners;
        }

        listeners = new CallbackHolder();
        return listeners;
    }

    public void setCallback(Callback callback) {

        CallbackHolder holder = getOrCreateListeners();

        holder.callback = callback;
    }

    /**
     * Logs the "Dialog" source only when the context is an AuthOnboardingActivity, then opens the
     * store listing for any context.
     */
    public final void trackClose() {
        if (context instanceof AuthOnboardingActivity)
            ((AuthOnboardingActivity) context).logRateApp("Dialog");

        AppUtils.openStoreListing(context);
    }

    public void show(boolean dismisser) {

        if (((Activity) context).isFinishing()) {
            return;
        }

        setCancelable(false);

        // Must come before setContentView; on a Dialog that already has content this call throws,
        // which is why refreshes replace the Dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ResourceIdsPrimary.confirmDialog);

        setupWindow();

        final LinearLayout btnRateDialog = dialog.findViewById(ResourceIds.rateButton);
        final LinearLayout btnCancelDialog = dialog.findViewById(ResourceIds.cancelButton);

        // Cancel records the same state and runs the same callback as the buttons, so the prompt
        // counts as handled however it closes.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppPreferences.setRateAppStateFor(context, code);
                if (code == 100) {
                    AppPreferences.setRateAppState(context);
                }

                if (listeners != null && listeners.callback != null) {
                    listeners.callback.onAction();
                }
            }
        });

        // Order on a rate tap: callback, animated dismiss, state write, then the log and store
        // launch in trackClose.
        new TouchFadeListener(btnRateDialog, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                if (listeners != null && listeners.callback != null) {
                    listeners.callback.onAction();
                }

                dismissWithAnimation();

                AppPreferences.setRateAppStateFor(context, code);
                if (code == 100) {
                    AppPreferences.setRateAppState(context);
                }

                trackClose();
                return false;
            }
        });

        new TouchFadeListener(btnCancelDialog, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                if (listeners != null && listeners.callback != null) {
                    listeners.callback.onAction();
                }

                dismissWithAnimation();

                AppPreferences.setRateAppStateFor(context, code);
                if (code == 100) {
                    AppPreferences.setRateAppState(context);
                }

                // 10 * 24 * 60 * 60 * 1000 is 864,000,000 ms, which is ten days.
                new InAppNotifications().checkRepeatNotification(context, 10 * 24 * 60 * 60 * 1000L);

                return false;
            }
        });

        // true gives the animated entrance, false a plain dialog.show(), which the refresher uses.
        if (dismisser) {
            showWithAnimation();
        } else {
            dialog.show();
        }
    }

}
