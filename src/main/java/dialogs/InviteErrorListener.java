/*
 * Handles a failed invite request from Volley. It closes the loading dialog and the invite dialog,
 * then shows a titled failure message. The message is the error's own message or, when that is
 * null, the error's toString().
 */
package dialogs;

import android.content.Context;

import java.util.Objects;

import app.res2.StringIds;

public class InviteErrorListener implements com.android.volley.Response.ErrorListener {
    public final DelayedDialog delayedDialog;
    public final Context context;
    /**
     * Gives access to the invite dialog that started the request, so it can be dismissed here.
     */
    public final TokenCompleteListener tokenListener;

    public InviteErrorListener(TokenCompleteListener tokenListener, DelayedDialog delayedDialog, Context context) {
        this.delayedDialog = delayedDialog;
        this.context = context;
        this.tokenListener = tokenListener;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        delayedDialog.cancel();
        tokenListener.inviteDialog.dismissWithAnimation ();
        // The error's own message is shown, or the error's description when it has none.
        String message = error.getMessage();
        Throwable cause = error.getCause();
        String causeMessage = Objects.toString(cause != null ? cause : "");
        //Show Error Alert
        new MessageDialog().showTitledMessage(context, context.getResources().getString(StringIds.inviteFailedTitle), message != null ? message : error.toString());
    }
}
