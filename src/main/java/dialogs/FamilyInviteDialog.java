package dialogs;



import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.FirebaseUser;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.media.TouchFadeListener;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;
import app.res2.StringIds;
import com.norvotix.utils.AppUtils;

/**
 * Asks for an email address and posts a family invite for the subscription id passed in as
 * message. The request listeners show the outcome and reach back into this dialog through the
 * static accessors.
 */
public class FamilyInviteDialog extends BaseDialog {

    public Context context;
    public String message;

    // Callback interface
    public interface InviteCallback {
        void onAction();
    }

    public InviteCallbackHolder callbackHolder;
    public String userId;


    /**
     * Ensure callback holder exists (lazy initialization)
     */
    public InviteCallbackHolder ensureCallbackHolder() {
        if (callbackHolder == null) {
            callbackHolder = new InviteCallbackHolder();
        }
        return callbackHolder;
    }

    /**
     * Set callback for action completion
     */
    public void setCallback(InviteCallback callback) {
        InviteCallbackHolder.setCallback(ensureCallbackHolder(), callback);
    }

    public void show (final Context context, String message) {
        // Only show while the activity is not finishing
        if (!((Activity) context).isFinishing()) {
            // Store context and arguments
            this.context = context;
            this.message = message;
            // Kept for the response messages, where it replaces the "#000000" marker.
            this.userId = AppUtils.getTextColor(context);

            // Configure dialog
            this.dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.setContentView(ResourceIdsPrimary.dialogFamilyInvite);

            // Setup window
            setupWindow();

            // Get views
            final EditText emailInput = dialog.findViewById(ResourceIds.emailInput);
            final View cancelButton = dialog.findViewById(ResourceIds.cancelButton);
            final View sendButton = dialog.findViewById(ResourceIds.sendButton);

            // Notify the callback when the dialog is dismissed
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Runs on every path that ends in dismiss(), back press included, so the
                    // callback fires once each time this Dialog closes.
                    if (callbackHolder != null && InviteCallbackHolder.getCallback(callbackHolder) != null) {
                        InviteCallbackHolder.getCallback(callbackHolder).onAction();
                    }
                }
            });

            // Handle cancel button click
            new TouchFadeListener(cancelButton, true).setTouchFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    dismissWithAnimation();
                    return false;
                }
            });

            // Handle send button click
            new TouchFadeListener(sendButton, true).setTouchFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    // The email is read when Send is tapped, not when the dialog is shown.
                    sendInvite(FamilyInviteDialog.this, context, emailInput.getText().toString(), message);
                    return false;
                }
            });

            // Show with animation
            showWithAnimation();
        }
    }

    public static class InviteCallbackHolder {
        public InviteCallback callback;

        public static InviteCallback getCallback(InviteCallbackHolder holder) {
            return holder.callback;
        }

        public static void setCallback(InviteCallbackHolder holder, InviteCallback callback) {
            holder.callback = callback;
        }
    }

    /**
     * Send invite request to Firebase function
     */
    public final void sendInviteRequest(Context context, String email, String message) {
        // A null context ends the call silently. Null and empty emails are rejected before the
        // regex, so the matcher never gets null. An invalid address shows an info dialog and
        // nothing is sent.
        if (context == null) {
            return;
        }

        // Email validation
        if (email == null || email.isEmpty() || !isValidEmail(email)) {
            // Invalid email - show error message
            new MessageDialog().showTitledMessage(context,
                    context.getResources().getString(StringIds.invalidEmailTitle),
                    context.getResources().getString(StringIds.invalidEmailMessage));
            return;
        }

        try {
            // This loading dialog stays up until a response, an error, a failed token task or a
            // missing signed-in user cancels it.
            DelayedDialog delayedDialog = new DelayedDialog();
            delayedDialog.show(context);
            // Prepare request body
            JSONObject requestBody = new JSONObject();
            requestBody.put("email", email);
            // The message argument is sent as the subscriptionId field.
            requestBody.put("subscriptionId", message);

            String jsonBody = requestBody.toString();

            // Get Firebase ID token for authentication
            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            // With no signed-in user no request is queued and the loading dialog is cancelled,
            // but the invite dialog still closes below.
            if (currentUser != null) {
                Task<GetTokenResult> tokenTask = currentUser.getIdToken(true);
                tokenTask.addOnCompleteListener(new TokenCompleteListener(this, delayedDialog, context, email, jsonBody));
            } else {
                delayedDialog.cancel();
            }
            // The response listeners show the result
           dismissWithAnimation();

        } catch (JSONException e) {
            // Nothing is sent when the request body can't be built
        }
    }

    /**
     * Validate email format using regex pattern
     */
    public final boolean isValidEmail(String email) {
        String emailPattern = "^([a-zA-Z0-9_\\-\\.]+)@([a-zA-Z0-9_\\-\\.]+)\\.([a-zA-Z]{2,5})$";
        Pattern pattern = Pattern.compile(emailPattern);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    // Accessors used by the request listeners
    public static String getUserId(FamilyInviteDialog d) {
        // Static accessors let the listener classes read the fields of a given dialog.
        return d.userId;
    }

    public static InviteCallbackHolder getCallbackHolder(FamilyInviteDialog d) {
        return d.callbackHolder;
    }

    public static void sendInvite(FamilyInviteDialog instance, Context context, String email, String message) {
        instance.sendInviteRequest(context, email, message);
    }
}
