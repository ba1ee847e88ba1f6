/*
 * Shows a dialog listing item styles and highlights the row that matches a style index and a score
 * fraction. Each call builds a new Dialog and restyles every row after the first in the items
 * container. A tap on the close view then dismisses it.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.media.TouchFadeListener;
import app.res2.DimenIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;
import compat.ColorUtils;

public class ItemStyleDialog extends BaseDialog {
    public Context context;
    public int style;
    public abstract static class DismissHandler {}

    public ItemStyleDialog() { }

    /**
     * A fraction of 1 counts as a full score, so here style 0 or 5 highlights row 3.
     */
    public void show(Context activityContext, int styleIndex) {
        showWithFraction(activityContext, styleIndex, 1f);
    }

    public void showWithFraction(Context activityContext, int styleIndex, float scoreFraction) {
        // The context is cast to Activity, so a context that is not an Activity throws here.
        if (activityContext == null || ((Activity) activityContext).isFinishing()) return;
        this.context = activityContext;
        this.style = styleIndex;

        // A fresh Dialog on every call lets the window feature request and setContentView succeed
        // on repeated calls.
        dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ResourceIdsPrimary.itemStyleDialog);

        setupWindow();

        final View rootLayout = dialog.findViewById(ResourceIds.closeView);
        LinearLayout layout = dialog.findViewById(ResourceIds.itemsContainer);

        int largerPadding = context.getResources().getDimensionPixelSize(DimenIds.itemSpacing);

        for (int i = 0; i < layout.getChildCount(); i++) {
            // Child 0 is never restyled; every later child is cast to ConstraintLayout, so the
            // layout must use that type from index 1 on.
            if (i <= 0) continue;

            // Highlight the row that matches the style and score fraction.
            boolean isStyle = (i == 1 && (style == -1 || scoreFraction <= 0))
                    || (i == 2 && scoreFraction < 1 && style == 0)
                    || (i == 3 && scoreFraction == 1 && (style == 5 || style == 0))
                    || (i == 4 && style == 1)
                    || (i == 5 && style == 2)
                    || (i == 6 && style == 3)
                    || (i == 7 && style == 4);

            // The check above gives, for example: style 2 highlights only row 5, style 0 with
            // fraction 0.5 highlights row 2, and style 5 with fraction 0.5 matches no row. Rows
            // past index 7 are never highlighted.
            ConstraintLayout item = (ConstraintLayout) layout.getChildAt(i);
            // The selected row gets the highlight background, a top margin, and itemSpacing
            // padding on all sides.
            if (isStyle) {
                item.setBackground(ColorUtils.getDrawable(context, DrawableIds.selectedItemBackground));
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) item.getLayoutParams();
                layoutParams.setMargins(largerPadding, largerPadding, largerPadding, 0);
                item.setLayoutParams(layoutParams);
                item.setPadding(largerPadding, largerPadding, largerPadding, largerPadding);
            } else {
                // Other rows get no background, no top margin and only top padding.
                item.setBackground(null);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) item.getLayoutParams();
                layoutParams.setMargins(largerPadding, 0, largerPadding, 0);
                item.setLayoutParams(layoutParams);
                item.setPadding(0, largerPadding, 0, 0);
            }
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        // An accepted tap on the close view starts the animated dismissal.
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
