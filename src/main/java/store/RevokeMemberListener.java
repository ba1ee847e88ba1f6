package store;

import android.content.Context;
import com.norvotix.utils.ServerUrl;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import dialogs.DelayedDialog;
import dialogs.MessageDialog;

import app.res2.StringIds;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

import network.RequestManager;

/**
 * Runs when the task started by FamilySharingFragment.inviteByEmail completes. On success it sends
 * the JSON payload to the revoke endpoint. The progress dialog is handed to both response
 * listeners, and each of them closes it; on a failed task it is closed here and an error shown.
 */
public class RevokeMemberListener implements OnCompleteListener {
    public final DelayedDialog dialog;
    public final Context context;
    public final String email;
    public final String payload;
    public final FamilySharingFragment fragment;

    public RevokeMemberListener(FamilySharingFragment fragment, DelayedDialog dialog, Context context, String email, String payload) {
        this.dialog = dialog;
        this.context = context;
        this.email = email;
        this.payload = payload;
        this.fragment = fragment;
    }

    @Override
    public void onComplete(Task task) {
        if (task.isSuccessful()) {
            String url = ServerUrl.of("https://api.example/family_sharing_purchase/revoke");
            Request request = new RevokeRequest(this, 1, url, new RevokeSuccessListener(this, dialog, context, email),
                    new RevokeErrorListener(this, dialog, context), payload, task);

            RequestQueue queue = RequestManager.getQueue(context);

            request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
            queue.add(request);
        } else {
            // On failure no request is sent; the progress dialog is closed and an error is shown.
            dialog.cancel();
            new MessageDialog().showTitledMessage(context,
                    context.getResources().getString(StringIds.error_title),
                    context.getResources().getString(StringIds.error_generic));
        }
    }
}
