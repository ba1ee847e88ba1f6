/*
 * Shows a message about a referral reward read from remote config, with continue and skip buttons
 * that report through Callback2. Continue slides the dialog out and calls onPositive; skip does
 * the same with onNegative, and a back press or outside tap also sends onNegative. setCallback
 * stores one callback in both slots of the ListenerHolder. createReopenTask gives a Refresher that
 * closes the current window and rebuilds the content in a new Dialog.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.media.RemoteConfigReader;
import app.media.TouchFadeListener;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;
import app.res2.StringIds;

public class InfoDialog extends BaseDialog {

    /**
     * The boolean results are not read by this class.
     */
    public interface Callback2 {
        boolean onPositive();

        boolean onNegative();
    }

    public static class ListenerHolder {
        public Callback2 positiveCallback;
        public Callback2 negativeCallback;
    }

    public final Context context;
    public ListenerHolder listeners;

    /**
     * The Dialog exists from construction, but showContent must run for it to get content and
     * listeners.
     */
    public InfoDialog(Context context) {
        dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);

        this.context = context;
    }

    public Refresher createReopenTask() {
        return new Refresher() {
            @Override
            public void refresh() {
                // Closes a showing dialog at once, without animation, so the replacement can
                // appear straight away.
                if (dialog != null && dialog.isShowing()) {

                    hide();
                }

                // A new Dialog is needed because requestWindowFeature in showContent cannot run on
                // a Dialog whose content is already set; if the activity is finishing the old
                // dialog is only closed.
                if (!((Activity) context).isFinishing()) {
                    dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);

                    showContent();
                }
            }
        };
    }

    public ListenerHolder getOrCreateListeners() {
        if (listeners != null) {
            return listeners;
        }

        listeners = new ListenerHolder();

        return listeners;
    }

    public void setCallback(Callback2 callback) {
        getOrCreateListeners().positiveCallback = callback;
        getOrCreateListeners().negativeCallback = callback;
    }

    public void showContent() {
        if (!((Activity) context).isFinishing()) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(ResourceIdsPrimary.infoDialog);

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancel is treated like skip but without the slide-out, since the cancel
                    // itself dismisses the Dialog.
                    if (listeners != null && listeners.negativeCallback != null) {
                        listeners.negativeCallback.onNegative();
                    }
                }
            });

            setupWindow();

            TextView rewardTextView = dialog.findViewById(ResourceIds.rewardText);
            // The same reward value fills both format arguments of the message.
            Object reward = new RemoteConfigReader().getReferrerReward(context);
            rewardTextView.setText(context.getResources().getString(StringIds.rewardMessage, reward, reward));

            LinearLayout btnContinue = dialog.findViewById(ResourceIds.continueButton);
            LinearLayout btnSkip = dialog.findViewById(ResourceIds.skipButton);

            // Each button starts the slide-out before calling back, so the callback runs while the
            // dialog is still animating away.
            TouchFadeListener continueFade = new TouchFadeListener(btnContinue, true);
            continueFade.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    dismissWithAnimation();

                    if (listeners != null && listeners.positiveCallback != null) listeners.positiveCallback.onPositive();

                    return false;
                }
            });

            TouchFadeListener skipFade = new TouchFadeListener(btnSkip, true);
            skipFade.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    dismissWithAnimation();

                    if (listeners != null && listeners.negativeCallback != null) {
                        listeners.negativeCallback.onNegative();
                    }

                    return false;
                }
            });

            showWithAnimation();
        }
    }

    private void hide() {
        dialog.dismiss();
    }
}
