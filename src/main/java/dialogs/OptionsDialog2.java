/*
 * Shows a two-button options dialog with a checkbox row that writes the level-warning preference.
 * Both buttons run the optional callback and dismiss with animation. The next button also posts
 * GameEvent(10) on the default EventBus. A cancel runs only the callback. createCallback returns a
 * Refresher that dismisses the current dialog, waits one second, then rebuilds it and shows it
 * without animation. show replaces a currently showing Dialog itself, because window features can
 * only be requested before content is set.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import app.media.TouchFadeListener;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.ResourceIdsQuaternary;
import com.norvotix.utils.AppPreferences;
import events.GameEvent;
import org.greenrobot.eventbus.EventBus;

public class OptionsDialog2 extends BaseDialog {
    public final Context context;

    /**
     * Created on demand by getOrCreateListeners; listeners read it when they fire, so a callback
     * set after show still runs.
     */
    public CallbackHolder listeners;

    public OptionsDialog2(Context context) {
        this.dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
        this.context = context;
    }

    public interface Callback {
        void onAction();
    }

    public static class CallbackHolder {
        public Callback callback;
    }

    /**
     * The activity is checked before posting and again when the delayed runnable runs, since it
     * can finish during the 1000 ms wait.
     */
    public Refresher createCallback() {
        return new Refresher() {
            @Override
            public void refresh() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (((Activity) context).isFinishing()) {
                    return;
                }

                // new Handler() posts to the calling thread's Looper, so refresh must be called on
                // a thread that has one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (((Activity) context).isFinishing()) {
                            return;
                        }

                        dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);

                        show(false);
                    }
                }, 1000);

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

        // A showing Dialog already has content, and requestWindowFeature below would throw on it,
        // so it is dismissed and replaced first.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();

            dialog = new Dialog(context, ResourceIdsQuaternary.dialogTheme);
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ResourceIdsPrimary.optionsDialog);

        setupWindow();

        // A cancel runs the callback but posts no event and sets no preference.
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

                // Posted after the callback and before the dismiss, so subscribers receive it
                // while the dialog is still on screen.
                EventBus.getDefault().post(new GameEvent(10));


                dismissWithAnimation();

                return false;
            }
        });

        final CheckBox cbCheckPromptLevel = (CheckBox) dialog.findViewById(ResourceIds.promptLevelCheckBox);
        cbCheckPromptLevel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The value is inverted: a checked box stores false and an unchecked box stores
                // true.
                AppPreferences.setLevelWarningShow(context, !b);
            }
        });

        LinearLayout btnCheckPromptLevel = (LinearLayout) dialog.findViewById(ResourceIds.promptLevelButton);

        if (btnCheckPromptLevel != null) {
            // Tapping the row toggles the checkbox, which fires the change listener above, so the
            // preference is written through that single path.
            btnCheckPromptLevel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (cbCheckPromptLevel != null) {
                        cbCheckPromptLevel.toggle();
                    }
                }
            });
        }

        // true animates the entrance; the refresher passes false for a plain show.
        if (dismisser) {
            showWithAnimation();
        } else {
            dialog.show();
        }
    }


}
