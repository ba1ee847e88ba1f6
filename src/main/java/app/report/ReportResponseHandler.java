/*
 * Handles the server's reply to a report post. Only while the weak context is alive does it cancel
 * the dialog, report true or false to the fragment's result listener and, on failure, show a
 * message. If the context is gone it does nothing, leaving the dialog and listener untouched.
 */
package app.report;

import android.content.Context;

import java.lang.ref.WeakReference;

import dialogs.DelayedDialog;

import org.json.JSONException;
import org.json.JSONObject;

import com.norvotix.utils.AppUtils;

import app.res2.StringIds;

import com.android.volley.Response;

public class ReportResponseHandler implements Response.Listener {
    public final WeakReference contextRef;
    public final DelayedDialog dialog;
    public final ReportCompleteListener completeListener;


    public ReportResponseHandler(final ReportCompleteListener completeListener,
                                 final WeakReference weakContext, final DelayedDialog dialog) {

        this.contextRef = weakContext;
        this.dialog = dialog;
        this.completeListener = completeListener;
    }

    @Override
    public void onResponse(Object response) {
        handleResponse((String) response);
    }

    public void handleResponse(String response) {

        // Every effect below depends on this check, including cancelling the dialog.
        if (this.contextRef.get() != null) {
            this.dialog.cancel();

            // Success is decided by a substring match on the raw body, unless the body is a JSON
            // object carrying a non-null "error" field.
            if (response.contains("success") && !hasErrorField(response)) {
                if (completeListener.fragment.callbackHolder != null && ReportFragment.CallbackHolder.getListener(completeListener.fragment.callbackHolder) != null) {
                    ReportFragment.CallbackHolder.getListener(completeListener.fragment.callbackHolder).onResult(true);
                }
            } else {
                if (completeListener.fragment.callbackHolder != null && ReportFragment.CallbackHolder.getListener(completeListener.fragment.callbackHolder) != null) {
                    ReportFragment.CallbackHolder.getListener(completeListener.fragment.callbackHolder).onResult(false);
                }

                // For {"error":"Duplicate"} the message is Duplicate. A body that contains "error"
                // but is not a JSON object with a string "error" value shows the JSONException
                // message instead. A body such as {"success":true,"error":"x"} also lands here,
                // because its error field is non-null.
                if (response.contains("error")) {
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        AppUtils.showMessage((Context) contextRef.get(), responseObject.getString("error"));

                    } catch (JSONException e) {
                        AppUtils.showMessage((Context) this.contextRef.get(), e.getMessage());
                    }
                } else {
                    AppUtils.showMessage((Context) this.contextRef.get(), ((Context) this.contextRef.get()).getString(StringIds.sendFailedMessage));
                }
            }
        }
    }

    /**
     * True only when the body parses as a JSON object whose "error" key holds a non-null value. A
     * JSON null, a missing key or an unparsable body all give false, so
     * {"success":true,"error":null} still counts as success.
     */
    private static boolean hasErrorField(String response) {
        try {
            return !new JSONObject(response).isNull("error");
        } catch (JSONException e) {
            return false;
        }
    }
}
