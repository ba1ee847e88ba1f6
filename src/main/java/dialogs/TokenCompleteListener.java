/*
 * Continues the invite flow once the Firebase ID token task finishes. On success it builds an
 * InviteRequest that carries the JSON body and the task, wired to the response and error
 * listeners, and adds it to the shared Volley queue. On failure it cancels the loading dialog and
 * shows a generic invite-failure message. The invite dialog it holds is what the listeners dismiss
 * and read userId from.
 */
package dialogs;

import network.RequestManager;
import com.google.firebase.auth.GetTokenResult;
import com.norvotix.utils.ServerUrl;
import android.content.Context;

import app.res2.StringIds;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class TokenCompleteListener implements OnCompleteListener<GetTokenResult> {
    public final DelayedDialog delayedDialog;
    public final Context context;
    public final String email;
    public final String requestBody;
    /**
     * Passed along so the response and error listeners can dismiss this dialog and read its
     * userId.
     */
    public final FamilyInviteDialog inviteDialog;

    public TokenCompleteListener(FamilyInviteDialog inviteDialog, DelayedDialog delayedDialog, Context context,
                                 String email, String requestBody) {
        this.delayedDialog = delayedDialog;
        this.context = context;
        this.email = email;
        this.requestBody = requestBody;
        this.inviteDialog = inviteDialog;
    }

    @Override
    public void onComplete(Task<GetTokenResult> task) {
        // On a failed token task, no request is sent; the loading dialog closes and an error is
        // shown.
        if (task.isSuccessful()) {
            // Method 1 is POST in Volley's Request.Method constants. The task is handed over so
            // the request reads the token only when building headers.
            InviteRequest stringRequest = new InviteRequest(this, 1,
                    ServerUrl.of("https://functions.example/family_sharing_purchase/invite"),
                    new InviteResponseListener(this, delayedDialog, context, email),
                    new InviteErrorListener(this, delayedDialog, context), requestBody, task);

            com.android.volley.RequestQueue queue = RequestManager.getQueue(context);

            // Add retry policy
            stringRequest.setRetryPolicy(
                    new com.android.volley.DefaultRetryPolicy(0, 1, 1.0f));

            // Queued with the policy set above: a 0 ms initial timeout, at most one retry, and a
            // backoff multiplier of 1.0 that keeps the timeout unchanged between tries.
            queue.add(stringRequest);
        } else {
            // Handle error getting token
            delayedDialog.cancel();
            // The invite dialog is not dismissed on this path; only the loading dialog is closed
            // before the message appears.
            new MessageDialog().showTitledMessage(context,
                    context.getResources().getString(StringIds.inviteFailedTitle),
                    context.getResources().getString(StringIds.error_generic));
        }
    }
}
