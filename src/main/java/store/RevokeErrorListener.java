/*
 * Handles a failed revoke request sent for FamilySharingFragment. It closes the progress dialog
 * and sends a non-owner to the purchase screen when the error has a non-empty message. It then
 * shows that message in an error dialog.
 */
package store;

import android.content.Context;

import java.util.Objects;

import dialogs.DelayedDialog;
import dialogs.MessageDialog;

import app.res2.StringIds;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class RevokeErrorListener implements Response.ErrorListener {
    public final DelayedDialog dialog;
    public final Context context;
    public final RevokeMemberListener parent;

    public RevokeErrorListener(RevokeMemberListener listener, DelayedDialog dialog, Context context) {
        this.dialog = dialog;
        this.context = context;
        this.parent = listener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The dialog is closed first, so it goes away even when the error has no message and
        // nothing else is shown.
        dialog.cancel();

        String message = error.getMessage();

        if (!parent.fragment.owner) {
            if (message != null) {
                if (!message.isEmpty()) {
                    parent.fragment.openPurchaseScreen();
                }
            }
        }

        error.getMessage();
        Objects.toString(error.getCause() != null ? error.getCause() : "");

        if (message != null) {
            if (!message.isEmpty()) {
                MessageDialog dialog = new MessageDialog();

                dialog.showTitledMessage(context,
                        context.getResources().getString(StringIds.error_title),
                        message);
            }
        }
    }
}
