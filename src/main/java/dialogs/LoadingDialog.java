/*
 * Displays a titleless loading dialog that plays a Lottie animation and has a close button. show
 * builds a new Dialog each time and ends with an animated show. closeDialog and dismiss both end
 * in dismissWithAnimation, so callers can use either name.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;

import app.media.TouchFadeListener;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;
import com.norvotix.utils.AppUtils;

public class LoadingDialog extends BaseDialog {

    public abstract static class Marker {}

    public static Marker getMarker(LoadingDialog loadingDialog) {
        return null;
    }

    /**
     * The context must be an Activity for the isFinishing check; any other Context fails the cast.
     */
    public void show(final Context context) {
        // Only show while the activity is not finishing
        if (!((Activity) context).isFinishing()) {
            // Configure dialog
            this.dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);

            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.setContentView(ResourceIdsPrimary.dialogLoading);

            // Setup window
            setupWindow();

            // Setup loading animation
            LottieAnimationView animationView = dialog.findViewById(ResourceIds.loadingAnimation);
            // If the layout has no animation view, the animation step is skipped instead of
            // failing.
            if (animationView != null) {
                // The animation asset name is chosen by AppUtils from the context.
                animationView.setAnimation(AppUtils.getLoadingAnimationName(context));
            }

            // Get views
            final ImageView closeButton = dialog.findViewById(ResourceIds.closeButton);

            // Handle back press
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // A back press is dismissed by the platform's cancel handling, so this handler
                    // does not dismiss anything itself.
                    getMarker(LoadingDialog.this);
                }
            });

            // Handle close button click
            new TouchFadeListener(closeButton, true).setTouchFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    // The close button must dismiss explicitly, using the animated path.
                    closeDialog();
                    getMarker(LoadingDialog.this);
                    return false;
                }
            });

            // Show with animation
            showWithAnimation();
        }
    }

    public void closeDialog() {
        dismissWithAnimation();
    }

    /** closeDialog under the name some callers use. */
    public void dismiss() { closeDialog(); }
}
