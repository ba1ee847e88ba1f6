/*
 * Shows a result summary built from three counts and routes the next step through EventBus. Each
 * count above zero shows its own line: the first a fixed message, the second and third formatted
 * with their count; a zero count hides its line. The next button posts GameEvent(10) when
 * secondCount is positive, or 11 otherwise, and is hidden when only firstCount is non-zero. On an
 * animated show, saveLanguageParams copies level settings for the stored course language from
 * CoursesDatabase into LevelsDatabase. Callbacks use the same lazily created holder pattern as the
 * other dialogs.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.media.TouchFadeListener;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;
import app.res2.StringIds;
import app.storage.CoursesDatabase;
import app.storage.LevelsDatabase;
import com.norvotix.utils.AppUtils;
import events.GameEvent;
import org.greenrobot.eventbus.EventBus;

public class ResultDialog extends BaseDialog {
    public final Context context;
    /**
     * Only compared against zero; firstCount picks a fixed message, while secondCount and
     * thirdCount are also printed in their lines.
     */
    public int firstCount;
    public int secondCount;
    public int thirdCount;

    public CallbackHolder listeners;

    public ResultDialog(Context context, int first, int second, int third) {
        this.dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
        this.context = context;
        this.firstCount = first;
        this.secondCount = second;
        this.thirdCount = third;
    }

    /**
     * Sets the alphabet level to 1 or 0 depending on whether the course language has a descriptor.
     * It then reads the first row of two descriptor queries and passes its two parameters to the
     * word and phrase level updates. A query with no row skips its update. Any exception ends the
     * remaining steps silently, and updates already written stay in place.
     */
    public void saveLanguageParams(Context context){
        if (context != null){

            int interfaceLanguage = AppUtils.getLanguageId(context);
            int courseLanguage = AppUtils.getOrCreateStoredValue(context);

            try{
                CoursesDatabase coursesDB = CoursesDatabase.getInstance(context);
                LevelsDatabase levelsDB = LevelsDatabase.getInstance(context);

                levelsDB.updateAlphabetLevel(courseLanguage, AppUtils.hasDescriptorForLanguage(context, courseLanguage) ? 1 : 0);

                Cursor cursor = coursesDB.rawQuery("Select ParamID1, ParamID2 from LanguageDescriptors where AppID = 2 and DescriptorID = 1 and LanguageID = " + courseLanguage);
                if (cursor != null){
                    // Only the first matching row is used.
                    if (cursor.getCount() > 0){
                        cursor.moveToFirst();

                        levelsDB.updateWordLevels(courseLanguage, interfaceLanguage, cursor.getInt(0), cursor.getInt(1));
                    }

                    // Closed whether or not a row was found.
                    cursor.close();
                }

                cursor = coursesDB.rawQuery("Select ParamID1, ParamID2 from LanguageDescriptors where AppID = 3 and DescriptorID = 1 and LanguageID = " + courseLanguage);
                if (cursor != null){
                    if (cursor.getCount() > 0){
                        cursor.moveToFirst();

                        levelsDB.updatePhraseLevels(courseLanguage, interfaceLanguage, cursor.getInt(0), cursor.getInt(1));
                    }

                    cursor.close();
                }
            }catch (Exception ignored){
            }
        }
    }

    public interface Callback {
        void onAction();
    }

    public static class CallbackHolder {
        public Callback callback;
    }

    /**
     * Rebuilds with a fresh Dialog because show sets window features and content, which a used
     * Dialog no longer accepts.
     */
    public Refresher createCallback() {
        return new Refresher() {
            @Override
            public void refresh() {
                if (dialog != null && dialog.isShowing()) {
                    setupWindow();
                    dialog.dismiss();
                }

                if (((Activity) context).isFinishing()) {
                    return;
                }

                dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);

                show(false);
            }
        };
    }

    public final CallbackHolder getOrCreateListeners() {
        if (listeners != null) {
            return listeners;
        }

        listeners = new CallbackHolder();
        return listeners;
    }

    public void setCallback(Callback callback) {

        CallbackHolder holder = getOrCreateListeners();

        holder.callback = callback;
    }


    public void show(boolean dismisser) {

        if (((Activity) context).isFinishing()) {
            return;
        }

        // Expects a Dialog with no content yet; the constructor and the refresher are the places
        // that supply one.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ResourceIdsPrimary.resultDialog);

        setupWindow();


        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                if (listeners != null && listeners.callback != null) {
                    listeners.callback.onAction();
                }
            }
        });

        LinearLayout btnGoodDialog = dialog.findViewById(ResourceIds.goodButton);
        new TouchFadeListener(btnGoodDialog, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {

                if (listeners != null && listeners.callback != null) {
                    listeners.callback.onAction();
                }

                dismissWithAnimation();

                return false;
            }
        });

        LinearLayout btnNextDialog = dialog.findViewById(ResourceIds.nextButton);
        new TouchFadeListener(btnNextDialog, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {

                if (listeners != null && listeners.callback != null) {
                    listeners.callback.onAction();
                }

                // The condition reduces to secondCount > 0 with thirdCount not negative. Example:
                // (second 2, third 0) posts 10, (0, 3) posts 11, (2, -1) posts 11.
                if ((secondCount > 0 && thirdCount > 0) || (secondCount > 0 && thirdCount == 0)) {
                    EventBus.getDefault().post(new GameEvent(10));
                } else {
                    EventBus.getDefault().post(new GameEvent(11));
                }

                dismissWithAnimation();

                return false;
            }
        });

        // The texts below are filled after show; their views exist because setContentView ran
        // above.
        if (dismisser) {
            showWithAnimation();
        } else {
            dialog.show();
        }

        TextView txtLateDialog = (TextView) dialog.findViewById(ResourceIds.lateText);

        if (firstCount > 0) {
            txtLateDialog.setText(StringIds.lateMessage);
        } else {
            txtLateDialog.setVisibility(View.GONE);
        }

        TextView txtWrongDialog = (TextView) dialog.findViewById(ResourceIds.wrongText);

        if (secondCount > 0) {
            // The count is passed as a string argument to the format resource.
            txtWrongDialog.setText(context.getResources().getString(StringIds.wrongMessage, String.valueOf(secondCount)));
        } else {
            txtWrongDialog.setVisibility(View.GONE);
        }

        TextView txtWrongDialogTwo = (TextView) dialog.findViewById(ResourceIds.wrongTextTwo);

        if (thirdCount > 0) {
            txtWrongDialogTwo.setText(context.getResources().getString(StringIds.wrongMessageTwo, String.valueOf(thirdCount)));
        } else {
            txtWrongDialogTwo.setVisibility(View.GONE);
        }

        // Example: counts (2, 0, 0) hide the next button, while (0, 0, 0) keep it visible and a
        // tap posts event 11.
        if (firstCount > 0 && secondCount == 0 && thirdCount == 0) {
            btnNextDialog.setVisibility(View.GONE);
        }

        // Only the animated show writes to the databases, so the refresher's show(false) does not
        // repeat the updates.
        if (dismisser)
            saveLanguageParams(context);
    }
}
