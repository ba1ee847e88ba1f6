/*
 * Shows one achievement level's image, name and text, with a button that opens it through
 * PromoNavigator. An unlocked level with a loaded image gets the plain image, a background and a
 * visible button. A locked level with an image gets a SRC_IN tint and no background. Without a
 * bitmap, a stock unlocked or locked drawable is shown and the button is hidden. show stores the
 * context, fragment manager and level so the refresher can display the same level again.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.norvotix.widgets.textview.TextViewCustom;

import app.media.AchievementManager;
import app.media.TouchFadeListener;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;
import endgame.PromoNavigator;

public class PromoDialog extends BaseDialog {

    public abstract static class Placeholder {}

    /**
     * Set only by show; null until the first successful show, which the refresher relies on.
     */
    public Context context;
    public AchievementManager.AchievementLevel data;
    public FragmentManager fragmentManager;

    public static Placeholder getPlaceholder(PromoDialog promoDialog) {
        return null;
    }

    public Refresher createRefresher() {
        return new Refresher() {
            @Override
            public void refresh() {
                // Does nothing unless the dialog is showing. It dismisses at once, without
                // animation, then show rebuilds and animates the same level in.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    if (!((Activity) context).isFinishing()) {
                        dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
                        show(context, fragmentManager, data);
                    }
                }
            }
        };
    }

    /**
     * The context must be an Activity, and achievementLevel must be non-null because its fields
     * and image are read directly.
     */
    public void show(final Context context, FragmentManager supportFragmentManager, AchievementManager.AchievementLevel achievementLevel) {
        // Only show while the activity is not finishing
        if (!((Activity) context).isFinishing()) {
            this.context = context;
            this.data    = achievementLevel;
            this.fragmentManager = supportFragmentManager;

        // Configure dialog
        this.dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setContentView(ResourceIdsPrimary.dialogPromo);

        // Setup window
        setupWindow();

        // Get views
        ImageView promoImage = dialog.findViewById(ResourceIds.promoImage);
        TextViewCustom promoTitle = dialog.findViewById(ResourceIds.promoTitle);
        TextViewCustom promoMessage = dialog.findViewById(ResourceIds.promoMessage);
        final View promoButton = dialog.findViewById(ResourceIds.promoButton);

        // Load image
        Bitmap bitmap = achievementLevel.loadFinishedImage(context);
        if (bitmap != null) {
            promoImage.setImageBitmap(bitmap);
            if (achievementLevel.unlocked) {
                promoImage.clearColorFilter();
                promoImage.setBackground(androidx.core.content.ContextCompat.getDrawable(context, DrawableIds.promoUnlockedBackground));
            } else {
                promoImage.setBackground(null);
                // A SRC_IN colour filter keeps the image's alpha but paints every visible pixel in
                // the tint colour, giving a one-colour silhouette.
                promoImage.setColorFilter(
                        androidx.core.content.ContextCompat.getColor(context, ColorIds.promoTintColor),
                        android.graphics.PorterDuff.Mode.SRC_IN);
            }
        } else {
            // Clears no earlier filter or background; the resource is chosen by the unlocked flag
            // alone.
            promoImage.setImageResource(achievementLevel.unlocked ? DrawableIds.promoUnlockedImage : DrawableIds.promoLockedImage);
        }

        // Set texts
        promoTitle.setText(achievementLevel.name);
        // Unlocked levels use subText and locked ones displayText, with threshold filling the
        // format specifier. For example, "Reach %s points" with a threshold of 500 gives "Reach
        // 500 points", which is then set as HTML text.
        promoMessage.setTextHtml(String.format(
                achievementLevel.unlocked ? achievementLevel.subText : achievementLevel.displayText,
                achievementLevel.threshold));

        // Show the button only for unlocked levels with an image
        promoButton.setVisibility(achievementLevel.unlocked && bitmap != null ? View.VISIBLE : View.GONE);

        // Handle back press
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getPlaceholder(PromoDialog.this);
            }
        });

        // Handle button click
        new TouchFadeListener(promoButton, true).setTouchFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                PromoNavigator navigator = new PromoNavigator();
                // Uses the fragment manager and level passed to this show. The tap does not
                // dismiss the dialog.
                navigator.openFromPromo(supportFragmentManager,
                        37, achievementLevel);
                return false;
            }
        });

            // Show with animation
            showWithAnimation();
        }
    }
}
