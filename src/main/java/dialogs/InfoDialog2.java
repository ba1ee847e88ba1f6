/*
 * Shows an information dialog that closes with an animation when its confirm area is tapped. The
 * same instance can be shown more than once: the content view is inflated only on the first call,
 * while the window setup and tap handler are applied on every call.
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

public class InfoDialog2 extends BaseDialog {

    private final Context context;
    /**
     * Guards the title and content setup, since Android rejects requestWindowFeature once content
     * has been set on a dialog.
     */
    private boolean contentSet;

    public InfoDialog2(Context context){
        this.context = context;
        dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
    }

    public void show() {
        if (!((Activity) context).isFinishing()) {
            if (!contentSet) {
                this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                this.dialog.setContentView(ResourceIdsPrimary.infoDialog);
                contentSet = true;
            }

            setupWindow();
            final LinearLayout rootLayout = dialog.findViewById(ResourceIds.confirmButton);
            TouchFadeListener touchListener = new TouchFadeListener(rootLayout, true);
            touchListener.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    dismissWithAnimation();
                    return false;
                }
            });
            showWithAnimation();
        }
    }
}
