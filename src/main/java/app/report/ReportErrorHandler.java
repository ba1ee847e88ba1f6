package app.report;

import android.content.Context;

import java.lang.ref.WeakReference;

import dialogs.DelayedDialog;

import com.norvotix.utils.AppUtils;

import app.res2.StringIds;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Any transport error closes the dialog, reports false and shows the generic message. Unlike the
 * response handler, it runs even after the context is gone, and then shows no message.
 */
public class ReportErrorHandler implements Response.ErrorListener {
    public final DelayedDialog dialog;
    public final WeakReference contextRef;
    public final ReportCompleteListener completeListener;

    public ReportErrorHandler(
                              final ReportCompleteListener completeListener,
                              final DelayedDialog dialog,
                              final WeakReference weakContext) {

        this.completeListener = completeListener;
        this.dialog = dialog;
        this.contextRef = weakContext;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        dialog.cancel();
        if (completeListener.fragment.callbackHolder != null && ReportFragment.CallbackHolder.getListener(completeListener.fragment.callbackHolder) != null) {
            ReportFragment.CallbackHolder.getListener(completeListener.fragment.callbackHolder).onResult(false);
        }
        Context context = (Context) this.contextRef.get();
        if (context != null) {
            AppUtils.showMessage(context, context.getString(StringIds.sendFailedMessage));
        }
    }
}
