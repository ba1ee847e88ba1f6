/*
 * Shows a score dialog with a fixed title and an HTML message. The message format gets "3" and the
 * current text colour, passed twice. Any dismissal calls the callback, while the close view only
 * starts the animated dismissal. The Refresher from createFactory dismisses a dialog that is
 * showing and builds it again through showDialog, using the context stored by the last showDialog
 * call.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import app.media.TouchFadeListener;
import app.res2.LayoutIds;
import app.res2.StringIds;
import app.res2.StyleIds;
import app.res2.ViewIds;

public class ScoreDialog extends BaseDialog {

    /**
     * Set only by showDialog. The refresher casts it to Activity, so refresh must not run before
     * the first showDialog.
     */
    private Context context;
    private ListenerHolder holder;

    private static class ListenerHolder {
        private ActionCallback listener;
    }

    public interface ActionCallback {
        void onAction();

    }

    private ListenerHolder obtainHolder() {
        if (holder != null) return holder;
        return holder = new ListenerHolder();
    }

    public Refresher createFactory() {
        return new Refresher() {
            @Override
            public void refresh() {
                if (dialog != null && dialog.isShowing()) {
                    // A plain dismiss still triggers the dismiss listener, so the callback also
                    // fires during a refresh.
                    dialog.dismiss();
                }
                if (!((Activity) context).isFinishing()) {
                    dialog = new Dialog(context, StyleIds.AppTheme_Theme5);
                    showDialog(context);
                }
            }
        };
    }

    public void setListener(ActionCallback listener) {
        obtainHolder().listener = listener;
    }

    /**
     * Each call builds a new Dialog, so a rebuild always starts from a fresh layout.
     */
    public void showDialog(Context context) {
        Activity act = (Activity) context;
        if (act.isFinishing()) return;

        this.context = context;

        dialog = new Dialog(context, StyleIds.AppTheme_Theme5);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutIds.dialog_score);

        setupWindow();

        final TextView textMessageTitle = dialog.findViewById(ViewIds.dl_plh_title_tv);
        final TextViewCustom textMessage = dialog.findViewById(ViewIds.title);
        final View viewClose = dialog.findViewById(ViewIds.dl_close);

        // The same colour string fills two format slots of the message resource, after the literal
        // "3".
        String textColor = AppUtils.getTextColor(context);

        textMessageTitle.setText(context.getResources().getString(StringIds.txt_6));
        textMessage.setTextHtml(context.getResources().getString(StringIds.txt_6_sub_1, "3", textColor, textColor));

        // Any dismissal reaches the callback, including the close view's animated dismissal and
        // the refresher's plain dismiss.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (holder != null && holder.listener != null) {
                    holder.listener.onAction();
                }
            }
        });

        new TouchFadeListener(viewClose, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                // The close view does not call the listener directly. It relies on the dismiss
                // listener to do so.
                dismissWithAnimation();
                return false;
            }
        });

        showWithAnimation();

    }
}
