/*
 * Shows a one-button information dialog with an icon, an optional title and an HTML-formatted
 * message. Each call builds a new Dialog into the inherited dialog field. The two show methods
 * differ only in theme and layout: one uses the themed Dialog with the standard info layout, the
 * other the platform default Dialog with the plain layout. Both do nothing if the Activity is
 * finishing. Otherwise they call setupWindow after the content is set and showWithAnimation last.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.media.TouchFadeListener;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;
import app.res2.StringIds;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

public class InfoDialog3 extends BaseDialog {
    // No listener is ever stored, so this always yields null
    public static Placeholder getListener(InfoDialog3 infoDialog) {
        return null;
    }//method

    /**
     * The context must be an Activity, since it is cast without a check. A finishing Activity gets
     * no dialog. Each call replaces the dialog field with a new Dialog.
     */
    public void showImageMessage(Context context, int drawableResId, String title, String htmlMessage) {
        if (!((Activity) context).isFinishing()) {
            dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);

            // The no-title feature is requested before setContentView, which the platform requires
            // for window features.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(ResourceIdsPrimary.infoDialog);

            setupWindow();

            ImageView imageView = dialog.findViewById(ResourceIds.icon);
            TextView okButton = dialog.findViewById(ResourceIds.okButton);
            TextView messageView = dialog.findViewById(ResourceIds.message);
            TextViewCustom titleView = dialog.findViewById(ResourceIds.title);

            imageView.setImageResource(drawableResId);

            // Only null hides the title; an empty string keeps the view visible with no text.
            if (title != null) {
                titleView.setText(title);
            } else {
                titleView.setVisibility(View.GONE);
            }//else

            // The message is parsed as HTML, so markup such as bold tags renders as styling rather
            // than as literal text.
            messageView.setText(AppUtils.htmlToSpanned(htmlMessage));
            okButton.setText(context.getResources().getString(StringIds.ok));

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    InfoDialog3.getListener(InfoDialog3.this);
                }//method
            });//method

            // Tapping OK dismisses the dialog with its animation.
            new TouchFadeListener(okButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    dismissWithAnimation();

                    InfoDialog3.getListener(InfoDialog3.this);

                    return false;
                }//method
            });//method

            showWithAnimation();
        }//if (!((Activity) context).isFinishing())
    }//method

    /**
     * Same flow as showImageMessage, but on a Dialog with the platform default theme and the plain
     * info layout.
     */
    public void showImageMessageDefault(Context context, int drawableResId, String title, String htmlMessage) {
        if (!((Activity) context).isFinishing()) {
            dialog = new Dialog(context);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(ResourceIdsPrimary.infoDialogPlain);

            setupWindow();

            ImageView imageView = dialog.findViewById(ResourceIds.icon);
            TextView okButton = dialog.findViewById(ResourceIds.okButton);
            TextView messageView = dialog.findViewById(ResourceIds.message);
            TextViewCustom titleView = dialog.findViewById(ResourceIds.title);

            imageView.setImageResource(drawableResId);

            if (title != null) {
                titleView.setText(title);
            } else {
                titleView.setVisibility(View.GONE);
            }//else

            messageView.setText(AppUtils.htmlToSpanned(htmlMessage));
            okButton.setText(context.getResources().getString(StringIds.ok));

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    InfoDialog3.getListener(InfoDialog3.this);
                }//method
            });//method

            new TouchFadeListener(okButton, true).setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    dismissWithAnimation();

                    InfoDialog3.getListener(InfoDialog3.this);

                    return false;
                }//method
            });//method

            showWithAnimation();
        }//if (!((Activity) context).isFinishing())
    }//method

    /**
     * Empty base type that serves only as the return type of getListener.
     */
    public static abstract class Placeholder {
    }//class
}//class
