/*
 * Shows a menu dialog with three rows: report a bug through SupportTicketHelper, open a website in
 * a viewer app, and close. Each row goes through notifyDismiss, which tells the optional
 * DismissListener and then dismisses with animation. A back-press cancel only dismisses, without
 * notifying the listener. The Dialog is created in the constructor and configured in show, so show
 * runs once per instance.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;
import com.norvotix.utils.SupportTicketHelper;

public class MenuDialog extends BaseDialog {

    // ================================================================
    // INTERFACE
    // ================================================================

    public interface DismissListener {
        void onDismiss();
    }

    // ================================================================
    // FIELDS
    // ================================================================

    public final Context context;
    /**
     * May be null; notifyDismiss checks it before calling.
     */
    public final DismissListener listener;

    // ================================================================
    // CONSTRUCTOR
    // ================================================================

    public MenuDialog(final Context context, final DismissListener listener) {
        // The themed Dialog is made here, and show only fills it, so show expects this instance to
        // have no content yet.
        this.dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
        this.context = context;
        this.listener = listener;
    }

    // ================================================================
    // SHOW
    // ================================================================

    public void show(final boolean showAnimation) {
        // The context must be an Activity; if it is finishing, nothing is built or shown.
        if (!((Activity) context).isFinishing()) {
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.setContentView(ResourceIdsPrimary.dialogMenu);

            setupWindow();

            LinearLayout myOpenAppButton  = dialog.findViewById(ResourceIds.openAppButton);
            LinearLayout openWebsiteButton = dialog.findViewById(ResourceIds.openWebsiteButton);
            LinearLayout closeButton       = dialog.findViewById(ResourceIds.menuCloseButton);

            myOpenAppButton.setOnClickListener(v -> openApp(v));
            openWebsiteButton.setOnClickListener(v -> openWebsite(v));
            closeButton.setOnClickListener(v -> onCloseClick(v));


            // The cancel path goes straight to dismissal and skips the listener, unlike the three
            // rows.
            this.dialog.setOnCancelListener(di -> onCancelled(di));

            // false shows the dialog at once, without the entry animation.
            if (showAnimation) {
                showWithAnimation();
            } else {
                this.dialog.show();
            }
        }
    }

    // ================================================================
    // LISTENERS
    // ================================================================

    private void openApp(View view) {
        // The listener runs and dismissal starts before the bug report is started.
        notifyDismiss();
        new SupportTicketHelper(context).reportBug(context);
    }

    private void openWebsite(View view) {
        notifyDismiss();
        try {
            // The VIEW intent is started with the dialog's context. Any exception, such as no app
            // able to handle the URL, is swallowed; the menu is already dismissing, so the tap
            // then has no further effect.
            this.context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.app.example/")));
        } catch (Exception ignored) {

        }
    }

    public final void onCloseClick(View view) {
        notifyDismiss();
    }

    public final void onCancelled(DialogInterface di) {
        dismissWithAnimation();
    }

    // ================================================================
    // HELPERS
    // ================================================================

    public final void notifyDismiss() {
        // The listener is notified before the animated dismissal starts.
        if (listener != null) {
            listener.onDismiss();
        }
        dismissWithAnimation();
    }
}
