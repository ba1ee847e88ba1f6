package store;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import dialogs.DelayedDialog;

import w5.e_2;
import w5.m_2;
import w5.n_2;

import x5.l_2;

/**
 * Runs when the task started by FamilySharingFragment.inviteByEmail completes. On success it sends
 * the JSON payload to the revoke endpoint. The progress dialog is handed to both response
 * listeners, and each of them closes it.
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
            String url = "https://api.example/family_sharing_purchase/revoke";
            m_2 request = new RevokeRequest(this, 1, url, new RevokeSuccessListener(this, dialog, context, email),
                    new RevokeErrorListener(this, dialog, context), payload, task);

            n_2 queue = l_2.a(context);

            request.X(new e_2(0, 1, 1.0F));
            queue.a(request);
        } else {
            // On failure no request is sent and no message is shown; only the progress dialog is
            // closed.
            dialog.cancel();
        }
    }
}
