package app.tutorial;

import android.app.Activity;
import android.content.Context;

import com.norvotix.utils.AppUtils;

import dialogs.TwoButtonDialog;

/**
 * Rating question at the end of the tutorial: the positive answer asks for the in-app review,
 * the negative one just closes the dialog. The scene given to show is the tutorial scene that
 * opened it (already marked by the caller).
 */
public class RatingPrompt {

    private final Context context;

    public RatingPrompt(Context context) {
        this.context = context;
    }

    public void show(final Activity activity, int scene) {
        TwoButtonDialog dialog = new TwoButtonDialog();
        dialog.setListener(new TwoButtonDialog.ButtonListener() {
            @Override
            public void onPositive() {
                AppUtils.requestInAppReview(activity);
            }

            @Override
            public void onNegative() {
            }
        });
        dialog.showDialog(context);
    }
}
