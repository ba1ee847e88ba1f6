/*
 * Builds a titleless info dialog whose text embeds a referral reward count read from remote
 * config. A tap on the info layout and a back-press cancel both go to the same ActionCallback. The
 * Dialog is created with its theme in the constructor and configured in show, so each Dialog
 * instance is shown once; the refresher swaps in a new Dialog before calling show(false) again.
 * Each show also calls CloudSession.syncSession.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.norvotix.widgets.textview.TextViewCustom;

import app.media.CloudSession;
import app.media.RemoteConfigReader;
import app.media.TouchFadeListener;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;
import app.res2.StringIds;

public class FamilyInfoDialog extends BaseDialog {

    /**
     * Must be an Activity: show and the refresher cast it to check isFinishing.
     */
    public final Context context;

    public CallbackHolder callbackHolder;

    // Callback interface
    public interface ActionCallback {
        void onAction();
    }

    public FamilyInfoDialog(final Context context) {
        // Only created here; show adds content to this instance, so a second show needs the new
        // Dialog that the refresher supplies.
        this.dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
        this.context = context;
    }

    /**
     * Dismiss the dialog
     */
    public void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * Create a refresher that dismisses and rebuilds the dialog
     */
    public Refresher createRefresher() {
        return new Refresher() {
            @Override
            public void refresh() {
                // Dismisses only a dialog that is showing. It then rebuilds whenever the activity
                // is alive, even if the old dialog was not showing.
                if (dialog != null && dialog.isShowing()) {
                    dismissDialog();
                }
                if (!((Activity) context).isFinishing()) {
                    // A fresh Dialog is needed because the old one already has its content set,
                    // and the window feature can't be requested again after that.
                    dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
                    show(false);
                }
            }
        };
    }

    public CallbackHolder ensureCallbackHolder() {
        if (callbackHolder == null) {
            callbackHolder = new CallbackHolder();
        }
        return callbackHolder;
    }

    /**
     * Set callback for action completion
     */
    public void setCallback(ActionCallback callback) {
        CallbackHolder.setCallback(ensureCallbackHolder(), callback);
    }

    public void show(boolean animate) {
        // Only show while the activity is not finishing
        if (!((Activity) context).isFinishing()) {
            // Configure dialog
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.setContentView(ResourceIdsPrimary.dialogFamilyInfo);

            // Setup window
            setupWindow();

            RemoteConfigReader remoteConfigReader = new RemoteConfigReader();
            // parseInt needs a plain integer string: "5" gives 5, while "5.0" or " 5" throws
            // NumberFormatException before anything is shown.
            int size = Integer.parseInt(remoteConfigReader.getReferrerReward(context));

            TextViewCustom textView = dialog.findViewById(ResourceIds.familyInfoText);
            // The reward count fills the format argument of the string resource, so a size of 5
            // puts 5 into the shown text.
            String text = context.getResources().getString(StringIds.familyInfoFormat, size);
            textView.setText(text);

            // Get views
            final LinearLayout familyInfoLayout = dialog.findViewById(ResourceIds.familyInfoLayout);

            // Runs on every show, refreshes included.
            CloudSession cloudSession = new CloudSession();
            cloudSession.syncSession(context);

            // Handle button click
            new TouchFadeListener(familyInfoLayout, true).setTouchFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    // The callback runs before the animated dismissal starts here.
                    if (callbackHolder != null && CallbackHolder.getCallback(callbackHolder) != null) {
                        CallbackHolder.getCallback(callbackHolder).onAction();
                    }
                    dismissWithAnimation();
                    return false;
                }
            });

            // Handle back press
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // A back press reports the same onAction as a tap, so the callback can't tell
                    // the two apart; the platform dismisses the cancelled dialog itself.
                    if (callbackHolder != null && CallbackHolder.getCallback(callbackHolder) != null) {
                        CallbackHolder.getCallback(callbackHolder).onAction();
                    }
                }
            });

            // Show dialog
            if (animate) {
                // The refresher passes false so a rebuilt dialog appears at once.
                showWithAnimation();
            } else {
                dialog.show();
            }
        }
    }

    /**
     * getCallback and setCallback don't check the holder for null; callers must pass a created
     * holder.
     */
    public static class CallbackHolder {

        public ActionCallback callback;

        public static ActionCallback getCallback(CallbackHolder holder) {
            return holder.callback;
        }

        public static void setCallback(CallbackHolder holder, ActionCallback callback) {
            holder.callback = callback;
        }
    }
}
