package app.report;

import android.content.Context;

import java.lang.ref.WeakReference;

import dialogs.DelayedDialog;

import com.norvotix.utils.AppUtils;

import app.res2.StringIds;

import w5.o_2;
import w5.t_2;

/**
 * Any transport error closes the dialog, reports false and shows the generic message. Unlike the
 * response handler, it runs even after the context is gone and passes a null context on.
 */
public class ReportErrorHandler implements o_2.a_2 {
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
    public void a(t_2 error) {

        dialog.cancel();
        if (completeListener.fragment.callbackHolder != null && ReportFragment.CallbackHolder.getListener(completeListener.fragment.callbackHolder) != null) {
            ReportFragment.CallbackHolder.getListener(completeListener.fragment.callbackHolder).onResult(false);
        }
        AppUtils.showMessage2((Context) this.contextRef.get(), completeListener.fragment.getResources().getString(StringIds.sendFailedMessage));
    }
}
