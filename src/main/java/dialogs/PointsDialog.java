/*
 * Shows how many points the user earned from referrals and resets the referral count when the user
 * confirms. The amount is the remote-config reward per referral times the stored referred count.
 * Confirming and cancelling both notify an optional ResultCallback, which is kept in a lazily
 * created CallbackHolder. createRetryCallback returns a Refresher that replaces the dialog with a
 * freshly built one, shown without animation.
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

import app.media.TouchFadeListener;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;
import app.res2.StringIds;
import com.norvotix.utils.AppPreferences;
import app.media.RemoteConfigReader;

public class PointsDialog extends BaseDialog {

    private final Context context;
    private CallbackHolder holder;

    public PointsDialog(Context context){
        this.context = context;
        dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
    }

    public interface ResultCallback {
        void onResult();
    }

    public static class CallbackHolder {
        private ResultCallback callback;
    }

    public CallbackHolder holder() {
        if (holder != null) return holder;
        holder = new CallbackHolder();
        return holder;
    }

    public void setCallback(final ResultCallback callback) {
        holder().callback = callback;
    }

    public void show(boolean animate) {
        if (!((Activity) context).isFinishing()) {
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.setContentView(ResourceIdsPrimary.pointsDialog);

            setupWindow();

            // The reward string must parse as an int, or NumberFormatException escapes show; a
            // reward of 50 with 3 referred users gives a message of 150 points for 3 users.
            final int points = Integer.parseInt(new RemoteConfigReader().getReferrerReward(context));
            final int users = AppPreferences.getReferredCount(context);

            ((TextView) dialog.findViewById(ResourceIds.messageText)).setText(context.getResources().getString(StringIds.pointsEarnedMessage, String.valueOf(points * users), String.valueOf(users)));

            final LinearLayout rootLayout = dialog.findViewById(ResourceIds.confirmButton);
            TouchFadeListener touchListener = new TouchFadeListener(rootLayout, true);
            touchListener.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    // Only confirming clears the referred count, and it does so before the
                    // callback runs.
                    AppPreferences.resetReferredCount(context);
                    if (holder != null && holder.callback != null) {
                        holder.callback.onResult();
                    }
                    dismissWithAnimation();
                    return false;
                }
            });

            // Cancelling notifies the callback but keeps the referred count stored.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (holder != null && holder.callback != null) {
                        holder.callback.onResult();
                    }
                }
            });

            if (animate) {
                showWithAnimation();
            } else {
                dialog.show();
            }
        }
    }

    /**
     * Dismisses at once, without the animated path used by the confirm area.
     */
    public void dismiss(){
        dialog.dismiss();
    }

    public Refresher createRetryCallback() {
        return new Refresher() {
            @Override
            public void refresh() {
                // Close the current dialog and show a fresh one.
                if(dialog != null && dialog.isShowing()) {
                    dismiss();
                }
                if (!((Activity) context).isFinishing()) {
                    // A new Dialog is needed because show requests a window feature, which fails
                    // on a dialog that already has content.
                    dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
                    show(false);
                }
            }
        };
    }


}
