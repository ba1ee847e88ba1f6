/*
 * Builds and shows a one-button message dialog from a fixed layout, with a title, an HTML body and
 * an OK button. showCustomMessage takes the button text from the caller. showTitledMessage uses a
 * string resource for the button, hides the header when the title is null, and stores context,
 * title and message so the Refresher from createRefresher can rebuild the same dialog. Both paths
 * call the shared close listener on cancel and on an OK tap. They read closeHolder only when the
 * event fires, so setCloseListener works whether it runs before or after the dialog is shown.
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

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import app.media.TouchFadeListener;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;
import app.res2.StringIds;

public class MessageDialog extends BaseDialog {
    /**
     * Callback fired when the dialog is cancelled or its OK button is tapped.
     */
    public interface CloseListener {
        void onClose();
    }

    public String title;
    public String message;
    public Context context;
    /**
     * Stays null until setCloseListener or getOrCreateCloseHolder creates it, so every callback
     * checks it for null first.
     */
    public CloseHolder closeHolder;

    public void setCloseListener(CloseListener l) {
        getOrCreateCloseHolder().listener = l;
    }

    public MessageDialog() {}

    /** Other names the callers use: show and showMessage are showTitledMessage, with a button text showCustomMessage. */
    public void show(Context ctx, String title, String msg) { showTitledMessage(ctx, title, msg); }
    public void showMessage(Context ctx, String title, String msg) { showTitledMessage(ctx, title, msg); }
    public void show(Context ctx, String title, String msg, String okBtnText) { showCustomMessage(ctx, title, msg, okBtnText); }
    public void setOnCloseListener(CloseListener l) { setCloseListener(l); }

    /**
     * Unlike showTitledMessage, this leaves context, title and message unchanged, so a later
     * refresh redraws what showTitledMessage last stored rather than this text.
     */
    public void showCustomMessage(Context ctx, String title, String msg, String okBtnText) {
        // ctx must be an Activity, as the cast requires; a finishing Activity gets no dialog and
        // no field changes.
        if (((Activity) ctx).isFinishing())
            return;

        dialog = new Dialog(ctx, ResourceIdsQuaternary.dialogTheme);

        // The no-title feature has to be requested before setContentView, so these two calls must
        // keep this order.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ResourceIdsPrimary.messageDialog);

        setupWindow();

        LinearLayout okBtnLayout = (LinearLayout) dialog.findViewById(ResourceIds.messageOkLayout);
        TextView okBtnTitle = (TextViewCustom) dialog.findViewById(ResourceIds.messageOkText);
        TextView msgText = (TextViewCustom) dialog.findViewById(ResourceIds.messageBodyText);
        TextViewCustom msgTitle = (TextViewCustom) dialog.findViewById(ResourceIds.messageTitleText);

        msgTitle.setText(title);
        // The body is parsed from HTML into a Spanned, so markup in msg is rendered rather than
        // shown as raw tags.
        msgText.setText(AppUtils.htmlToSpanned(msg));
        okBtnTitle.setText(okBtnText);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

                if (closeHolder != null && closeHolder.listener != null)
                    closeHolder.listener.onClose();
            }
        });

        new TouchFadeListener(okBtnLayout, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                // The dismiss starts before the listener runs, so the listener sees the dialog
                // already closing.
                dismissWithAnimation();

                if (closeHolder != null && closeHolder.listener != null)
                    closeHolder.listener.onClose();
                return false;
            }
        });
        showWithAnimation();
    }

    public void showTitledMessage(Context ctx, String title, String msg) {
        if (((Activity) ctx).isFinishing())
            return;

        this.context = ctx;
        this.title = title;
        this.message = msg;

        dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ResourceIdsPrimary.messageDialog);

        setupWindow();

        LinearLayout headerLayout = (LinearLayout) dialog.findViewById(ResourceIds.messageHeaderLayout);
        LinearLayout okBtnLayout = (LinearLayout) dialog.findViewById(ResourceIds.messageOkLayout);
        TextView okBtnTitle = (TextViewCustom) dialog.findViewById(ResourceIds.messageOkText);
        TextViewCustom msgText = (TextViewCustom) dialog.findViewById(ResourceIds.messageBodyText);
        TextViewCustom toolbarText = (TextViewCustom) dialog.findViewById(ResourceIds.messageTitleText);

        // A null title hides the whole header layout instead of leaving an empty title bar.
        if (title != null)
            toolbarText.setText(title);
        else
            headerLayout.setVisibility(View.GONE);

        msgText.setTextHtml(message);
        okBtnTitle.setText(context.getResources().getString(StringIds.messageOkLabel));

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

                if (closeHolder != null && closeHolder.listener != null)
                    closeHolder.listener.onClose();
            }
        });

        new TouchFadeListener(okBtnLayout, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {

                dismissWithAnimation();

                if (closeHolder != null && closeHolder.listener != null)
                    closeHolder.listener.onClose();

                return false;
            }

        });

        showWithAnimation();
    }

    /**
     * Creates the holder on first use and returns that same instance afterwards, so the listener
     * set through it is the one the dialog callbacks read.
     */
    public CloseHolder getOrCreateCloseHolder() {
        if (closeHolder != null) return closeHolder;
        return closeHolder = new CloseHolder();
    }

    public static class CloseHolder { public CloseListener listener; }

    /**
     * The refresher dismisses a showing dialog and redraws it through showTitledMessage from the
     * stored fields. showTitledMessage must therefore have run first, because context is cast and
     * read here.
     */
    public Refresher createRefresher() {
        return new Refresher() {
            @Override
            public void refresh() {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                if (!((Activity) context).isFinishing()) {
                    dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
                    showTitledMessage(context, title, message);
                }
            }
        };
    }
}
