/*
 * Continues sending a report once the Firebase ID-token task finishes. On success it builds a
 * ReportRequest carrying the prepared JSON and that same task, attaches ReportResponseHandler and
 * ReportErrorHandler with the shared loading dialog and weak context, and queues it on
 * RequestManager's Volley queue. On failure it cancels the dialog, reports false to the fragment's
 * result listener and shows the generic send-failed message while the context is still alive.
 */
package app.report;

import network.RequestManager;
import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ServerUrl;

import java.lang.ref.WeakReference;

import app.res2.StringIds;

import dialogs.DelayedDialog;

public class ReportCompleteListener implements OnCompleteListener {
    public final DelayedDialog dialog;
    public final WeakReference contextRef;
    public final String json;
    public final ReportFragment fragment;

    public ReportCompleteListener(ReportFragment fragment, WeakReference weakContext, final DelayedDialog dialog, final String json) {
        this.contextRef = weakContext;
        this.dialog = dialog;
        this.json = json;
        this.fragment = fragment;
    }

    @Override
    public void onComplete(Task task) {

        if (task.isSuccessful()) {

            // Method 1 is Volley's POST. The task is passed along because ReportRequest reads the
            // token from its result when headers are built, and that read is only valid inside
            // this success branch.
            ReportRequest postRequest = new ReportRequest(this,
                    1,
                    ServerUrl.of("https://feedback-api.example/"),
                    new ReportResponseHandler(this, contextRef, dialog),
                    new ReportErrorHandler(this, dialog, contextRef),
                    json,
                    task);
            // If the context has been collected, nothing is queued and neither the dialog nor the
            // result listener is touched.
            if (contextRef.get() != null) {
                com.android.volley.RequestQueue queue = RequestManager.getQueue((Context) contextRef.get());
                postRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 1, 1.0F));
                queue.add(postRequest);
            }
        } else {
            dialog.cancel();
            if (fragment.callbackHolder != null && ReportFragment.CallbackHolder.getListener(fragment.callbackHolder) != null) {
                ReportFragment.CallbackHolder.getListener(fragment.callbackHolder).onResult(false);
            }
            Context context = (Context) contextRef.get();
            if (context != null) {
                AppUtils.showMessage(context, context.getResources().getString(StringIds.sendFailedMessage));
            }
        }
    }
}
