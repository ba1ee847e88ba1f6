/*
 * Handles a successful revoke response: it closes the progress dialog, tells the user which email
 * was removed and fetches the member list again.
 */
package store;

import android.content.Context;

import dialogs.DelayedDialog;
import dialogs.MessageDialog;

import app.res2.StringIds;

import com.android.volley.Response;

public class RevokeSuccessListener implements Response.Listener {
    public final DelayedDialog dialog;
    public final Context context;
    public final String email;
    public final RevokeMemberListener parent;

    public RevokeSuccessListener(RevokeMemberListener listener, DelayedDialog dialog, Context context, String email) {
        this.dialog = dialog;
        this.context = context;
        this.email = email;
        this.parent = listener;
    }

    @Override
    public void onResponse(Object response) {
        onRevokeResponse((String) response);
    }

    /**
     * The response body is not read. The message gets the fragment's text colour in place of
     * "#000000", and the refetch replaces the cached JSON and rebuilds the list after the row was
     * already removed locally.
     */
    public void onRevokeResponse(String response) {
        dialog.cancel();

        MessageDialog messageDialog = new MessageDialog();
        messageDialog.showTitledMessage(context, context.getResources().getString(StringIds.family_member_remove_title),
                context.getResources().getString(StringIds.family_member_removed_message,
                        email).replace("#000000", parent.fragment.colorHex));

        parent.fragment.fetchFamilyMembers(context);
    }
}
