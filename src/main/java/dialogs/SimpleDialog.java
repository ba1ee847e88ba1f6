/*
 * Shows a one-button dialog that closes itself with an animation. Each show builds a fresh Dialog,
 * sets its window up and wires the single button to onCloseClicked. That is why calling show again
 * after a dismiss works.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import app.media.TouchFadeListener;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;

public class SimpleDialog extends BaseDialog {

    public void show(final Context context) {
        // context must be an Activity for this cast.
        if (((Activity) context).isFinishing()) {
            return;
        }

        this.dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setContentView(ResourceIdsPrimary.simpleDialog);

        setupWindow();

        LinearLayout btnDoLater = dialog.findViewById(ResourceIds.doLaterButton);
        new TouchFadeListener(btnDoLater, true).setClickFilter(view -> onCloseClicked(view));

        showWithAnimation();
    }

    /**
     * Returns false after starting the animated dismiss, as the other dialogs' click filters do.
     */
    private boolean onCloseClicked(View view) {
        dismissWithAnimation();
        return false;
    }
}
