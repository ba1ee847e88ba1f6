/*
 * Shows a two-button confirm dialog and forwards each tap to one ButtonListener. showDialog builds
 * a new themed Dialog on each call and sets the layout. It then binds the cancel layout to
 * onNegativeClicked and the OK layout to onPositiveClicked. Both handlers dismiss with animation
 * first, then notify the listener, if one is set, through a lazily created ButtonListenerHolder.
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

public class TwoButtonDialog extends BaseDialog {
    /**
     * Null until setListener is called; both click handlers check it.
     */
    public ButtonListenerHolder listeners;

    public interface ButtonListener {
        void onPositive();

        void onNegative();
    }//i

    public ButtonListenerHolder getOrCreateListeners() {
        if (this.listeners != null) return this.listeners;

        this.listeners = new ButtonListenerHolder();

        return this.listeners;
    }//method

    /**
     * The dialog is dismissed before the listener is called. With no listener set, a tap only
     * dismisses.
     */
    public final boolean onPositiveClicked(View view) {
        dismissWithAnimation();

        if (listeners != null && ButtonListenerHolder.getListener(listeners) != null) {
            ButtonListenerHolder.getListener(listeners).onPositive();
        }//if (listeners != null && ButtonListenerHolder.getListener(listeners) != null)

        return false;
    }//method

    public final boolean onNegativeClicked(View view) {
        dismissWithAnimation();

        if (listeners != null && ButtonListenerHolder.getListener(listeners) != null) {
            ButtonListenerHolder.getListener(listeners).onNegative();
        }//if (listeners != null && ButtonListenerHolder.getListener(listeners) != null)

        return false;
    }//method

    /**
     * Sets listener for positive and negative button actions
     *
     * @param listener ButtonListener
     */
    public void setListener(ButtonListener listener) {
        ButtonListenerHolder.setListener(getOrCreateListeners(), listener);
    }//method

    /**
     * Shows the two-button dialog
     *
     * @param context current context
     */
    public void showDialog(Context context) {
        // The context must be an Activity because of the unchecked cast; a finishing Activity gets
        // no dialog.
        if (!((Activity) context).isFinishing()) {
            this.dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);

            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            this.dialog.setContentView(ResourceIdsPrimary.twoButtonDialog);

            setupWindow();

            // Both views are typed as LinearLayout, so the layout must declare them as such.
            final LinearLayout ok = this.dialog.findViewById(ResourceIds.okButton);
            final LinearLayout cancel = this.dialog.findViewById(ResourceIds.cancelLayout);

            // This listener goes on the cancel layout and routes to onNegativeClicked. The one
            // below goes on the OK layout and routes to onPositiveClicked.
            TouchFadeListener okFadeListener = new TouchFadeListener(cancel, true);

            okFadeListener.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    return onNegativeClicked(view);
                }//method
            });//method

            TouchFadeListener cancelFadeListener = new TouchFadeListener(ok, true);

            cancelFadeListener.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View view) {
                    return onPositiveClicked(view);
                }//method
            });//method

            showWithAnimation();
        }//if (!((Activity) context).isFinishing())
    }//method

    /**
     * Holds the one listener that serves both buttons.
     */
    public static class ButtonListenerHolder {
        public ButtonListener listener;

        public ButtonListenerHolder() {
        }//constructor

        public static ButtonListener getListener(ButtonListenerHolder holder) {
            return holder.listener;
        }//method

        public static void setListener(ButtonListenerHolder holder, ButtonListener listener) {
            holder.listener = listener;
        }//method
    }//class
}//class
