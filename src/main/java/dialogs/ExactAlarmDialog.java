/*
 * Shows an allow/cancel prompt that leads to a system settings screen. The allow button starts the
 * slide-out and then, by the premium and exact-alarm flags, opens notification settings (not
 * premium) or the exact-alarm permission screen for this package (premium without permission);
 * with both flags true it only closes. Cancel, back and outside taps just slide the dialog out.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.norvotix.utils.AppUtils;

import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;

public class ExactAlarmDialog extends BaseDialog {

    public final boolean premiumUser;
    public final boolean exactAlarmAllowed;
    public final Context context;

    public ExactAlarmDialog(Context context) {
        // Defaults mark the user as not premium, so allow always leads to notification settings.
        this(context, false, true);
    }

    public ExactAlarmDialog(Context context, boolean premiumUser, boolean exactAlarmAllowed) {
        dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);

        this.context = context;
        this.premiumUser = premiumUser;
        this.exactAlarmAllowed = exactAlarmAllowed;
    }

    public final void handleSchedule(View view) {
        dismissWithAnimation();

        // Errors from starting the settings screen, such as no activity handling the intent, are
        // ignored after the dialog has already begun closing.
        try {
            if (!premiumUser) {
                AppUtils.openNotificationSettings(context);

                return;
            }

            if (!exactAlarmAllowed) {
                // The package: URI names this app as the one the permission screen is for.
                context.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + context.getPackageName())));

                return;
            }
        } catch (Exception ignored) {

        }
    }

    public void show(boolean isAnimatable) {
        // The context must be an Activity; when it is finishing nothing is shown and no listener
        // is attached.
        if (!((Activity) context).isFinishing()) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(ResourceIdsPrimary.exactAlarmDialog);

            setupWindow();

            LinearLayout btnAllow = dialog.findViewById(ResourceIds.allowButton);
            LinearLayout btnCancel = dialog.findViewById(ResourceIds.cancelButton);

            btnAllow.setOnClickListener(this::handleSchedule);
            btnCancel.setOnClickListener(this::handleClose);

            dialog.setOnCancelListener(this::handleCancel);

            if (isAnimatable) {
                showWithAnimation();
            } else {
                dialog.show();
            }
        }
    }

    public final void handleCancel(DialogInterface dialogInterface) {
        dismissWithAnimation();
    }

    public final void handleClose(View view) {
        dismissWithAnimation();
    }
}
