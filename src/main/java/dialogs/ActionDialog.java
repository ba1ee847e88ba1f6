/*
 * Shows a confirm-and-action dialog and reports to an optional DismissCallback. Both buttons go
 * through dismissAndNotify, which sends onDismiss itself and removes the dismiss listener before
 * sliding out; the action button then also tells a hosting MainActivity and calls onAction. A back
 * press or outside tap only slides out, leaving the listener installed in show to send onDismiss.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;

import com.norvotix.activities.MainActivity;

public class ActionDialog extends BaseDialog {

    public interface DismissCallback {
        void onDismiss();

        void onAction();
    }

    public final Context context;
    public final DismissCallback callback;

    /**
     * The Dialog is built here, but content and listeners are only attached in show; the context
     * must be an Activity because show casts it.
     */
    public ActionDialog(Context context, DismissCallback callback) {
        dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);

        this.context = context;
        this.callback = callback;
    }

    private void handleConfirm(View view) {
        dismissAndNotify();
    }

    /**
     * Order matters to callers: onDismiss arrives before handleDialogAction(true) and onAction.
     */
    private void handleAction(View view) {
        dismissAndNotify();

        if (context instanceof MainActivity) {
            ((MainActivity) context).handleDialogAction(true);
        }

        if (callback != null) {
            callback.onAction();
        }
    }

    private void dismissAndNotify() {
        if (callback != null) {
            callback.onDismiss();
        }
        // Removing the listener after notifying keeps the later dialog.dismiss() from reporting
        // onDismiss a second time.
        dialog.setOnDismissListener(null);

        dismissWithAnimation();
    }

    private void handleCancel(DialogInterface dialogInterface) {
        dismissWithAnimation();
    }

    public void show(boolean isAnimatable) {
        if (!((Activity) context).isFinishing()) {
            // requestWindowFeature has to run before setContentView, so show can be called only
            // once per instance.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(ResourceIdsPrimary.actionDialog);

            // Runs when this Dialog is actually dismissed after a cancel, including the delayed
            // dismissal started by dismissWithAnimation; the buttons notify directly instead.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (callback != null) {
                        callback.onDismiss();
                    }
                }
            });

            setupWindow();

            LinearLayout btnConfirm = dialog.findViewById(ResourceIds.actionConfirmButton);
            LinearLayout btnAction = dialog.findViewById(ResourceIds.actionButton);

            btnConfirm.setOnClickListener(this::handleConfirm);
            btnAction.setOnClickListener(this::handleAction);

            dialog.setOnCancelListener(this::handleCancel);

            if (isAnimatable) {
                showWithAnimation();
            } else {
                dialog.show();
            }
        }
    }
}
