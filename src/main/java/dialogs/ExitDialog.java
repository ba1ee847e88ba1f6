/*
 * Shows a confirm-to-leave dialog whose buttons either keep the user on the screen or close the
 * dialog and leave the host activity. An optional ChoiceListener is stored in a lazily created
 * ListenerHolder and read only when a button is tapped, so it can be set before or after show.
 * Leaving goes through dismissAndExit, which asks an AbstractActivity to exit its screen and
 * otherwise finishes the activity.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import com.norvotix.activities.baseGames.AbstractActivity;

import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;
import androidx.appcompat.app.AppCompatActivity;

public class ExitDialog extends BaseDialog {

    private final Context context;
    /**
     * Stays null until holder() or setListener runs; every handler checks it, so showing without a
     * listener works.
     */
    private ListenerHolder holder;

    /**
     * The context must be an Activity. To leave the screen it must also be an AbstractActivity or
     * an AppCompatActivity, or the cast in dismissAndExit fails.
     */
    public ExitDialog(Context context){
        this.context = context;
        dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
    }

    /**
     * Called right after dismissWithAnimation, so the activity starts leaving while the dialog is
     * still animating out.
     */
    private void dismissAndExit() {
        if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).exitScreen();
        } else {
            ((AppCompatActivity) context).finish();
        }
    }
    public static class ListenerHolder {
        private ChoiceListener listener;
    }

    public ListenerHolder holder() {
        if (holder != null) return holder;
        holder = new ListenerHolder();
        return holder;
    }

    public void setListener(final ChoiceListener listener) {
        holder().listener = listener;
    }

    public void show(boolean animate) {
        if (!((Activity) context).isFinishing()) {
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.setContentView(ResourceIdsPrimary.exitDialog);

            setupWindow();

            final View wrongAnswerLabel = dialog.findViewById(ResourceIds.negativeButton);
            wrongAnswerLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is told before the dialog closes; the boolean it returns is not
                    // read.
                    if (holder != null && holder.listener != null) {
                        holder.listener.onNegative();
                    }
                    dismissWithAnimation();
                    dismissAndExit();
                }
            });

            // The positive button only closes the dialog and keeps the user on the screen.
            final View correctAnswerLabel = dialog.findViewById(ResourceIds.positiveButton);
            correctAnswerLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder != null && holder.listener != null) {
                        holder.listener.onPositive();
                    }
                    dismissWithAnimation();
                }
            });

            // Tapping the exit area leaves the screen like the negative button, but without
            // notifying the listener.
            final View rootLayout = dialog.findViewById(ResourceIds.exitArea);
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissWithAnimation();
                    dismissAndExit();
                }
            });

            // Back or any other cancel also leaves the screen, again without a listener call.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissWithAnimation();
                    dismissAndExit();
                }
            });

            if (animate) {
                showWithAnimation();
            } else {
                dialog.show();
            }
        }
    }

    public interface ChoiceListener {
        boolean onPositive();
        boolean onNegative();
    }
}
