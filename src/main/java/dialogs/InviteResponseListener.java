/*
 * Turns the invite server's reply into a titled message. The reply body is parsed as an integer
 * code, the loading dialog and invite dialog are closed, and the code picks a title and message
 * for a MessageDialog. Codes 2 through 10 each have their own text; any other code falls through
 * to the unknown-result text. The success and unknown messages are formatted with the email, then
 * the literal "#000000" in them is replaced with the invite dialog's userId.
 */
package dialogs;

import android.content.Context;

import app.media.RemoteConfigReader;
import app.res2.StringIds;

public class InviteResponseListener implements com.android.volley.Response.Listener<String> {
    public final DelayedDialog delayedDialog;
    public final Context context;
    public final String email;
    public final TokenCompleteListener tokenListener;

    public InviteResponseListener( TokenCompleteListener tokenListener,DelayedDialog delayedDialog,
                                  Context context, String email) {
        this.delayedDialog = delayedDialog;
        this.context = context;
        this.email = email;
        this.tokenListener = tokenListener;
    }

    @Override
    public void onResponse(String response) {
        handleResponse(response);
    }

    public void handleResponse( String response) {
        // Cancelled before parsing, so the loading dialog closes even if parsing fails.
        delayedDialog.cancel();
        // The server answers with a numeric result code
        int responseCode = Integer.parseInt(response);
        String title;
        String message;
        tokenListener.inviteDialog.dismissWithAnimation ();
        switch (responseCode) {
            case 2:
                title = context.getResources().getString(StringIds.inviteSuccessTitle);
                message = context.getResources().getString(StringIds.inviteSuccessMessage, email);
                // Every occurrence of "#000000" in the formatted success text becomes the userId
                // that show stored on the invite dialog.
                message = message.replace("#000000", FamilyInviteDialog.getUserId(tokenListener.inviteDialog));
                break;
            case 3:
                title = context.getResources().getString(StringIds.inviteErrorTitle);
                message = "Subscription id not found.";
                break;
            case 4:
                title = context.getResources().getString(StringIds.inviteErrorTitle);
                message = "Subscription id is not part of the family.";
                break;
            case 5:
                title = context.getResources().getString(StringIds.inviteLimitTitle);
                RemoteConfigReader remoteConfigReader = new RemoteConfigReader();
                // The plan size is an int, converted to a String for the limit message's format
                // argument.
                int size = remoteConfigReader.getFamilyPlanSize(context);
                message = context.getResources().getString(StringIds.inviteLimitMessage, String.valueOf(size));
                break;
            case 6:
                title = context.getResources().getString(StringIds.inviteAlreadyTitle);
                message = context.getResources().getString(StringIds.inviteAlreadyMessage);
                break;
            case 7:
                title = context.getResources().getString(StringIds.inviteErrorTitle);
                message = "You need to be login.";
                break;
            case 8:
                title = context.getResources().getString(StringIds.inviteNotFamilyTitle);
                message = context.getResources().getString(StringIds.inviteNotFamilyMessage);
                break;
            case 9:
                title = context.getResources().getString(StringIds.inviteErrorTitle);
                message = context.getResources().getString(StringIds.invalidEmailMessage);
                break;
            case 10:
                title = context.getResources().getString(StringIds.inviteFullTitle);
                message = context.getResources().getString(StringIds.inviteFullMessage);
                break;
            // Any code outside 2 to 10, such as 1 or 11, lands here and reuses the email and
            // "#000000" substitution.
            default:
                title = context.getResources().getString(StringIds.inviteUnknownTitle);
                message = context.getResources().getString(StringIds.inviteUnknownMessage, email);
                message = message.replace("#000000", FamilyInviteDialog.getUserId(tokenListener.inviteDialog));
                break;
        }
        // Exactly one message dialog is shown per response, after the invite dialog has started
        // dismissing.
        new MessageDialog().showTitledMessage(context, title, message);
    }
}
