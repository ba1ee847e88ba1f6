/*
 * A two-button alert that asks whether to continue to an ad and reports the answer to a Listener.
 * Continue calls onContinue; Close and cancelling both call onClosed. createRefresher returns a
 * hook that redraws the prompt if it is on screen.
 */
package app.challenge;

import android.app.AlertDialog;
import android.content.Context;

import app.res2.StringIds;
import dialogs.Refresher;

/** The ad prompt: continue leads to the ad offer, close ends it. Each answer is reported once. */
public class AdSheet {

    public interface Listener {
        void onClosed();

        void onContinue();
    }

    public final Context context;
    public Listener listener;
    public AlertDialog dialog;

    public AdSheet(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Each call builds a new dialog and replaces the stored reference, so the refresher always
     * acts on the latest one.
     */
    public void show() {
        dialog = new AlertDialog.Builder(context)
                .setTitle(StringIds.adSheetTitle)
                .setMessage(StringIds.adSheetMessage)
                .setPositiveButton(StringIds.adSheetContinue, (d, w) -> {
                    if (listener != null) listener.onContinue();
                })
                .setNegativeButton(StringIds.adSheetClose, (d, w) -> {
                    if (listener != null) listener.onClosed();
                })
                .setOnCancelListener(d -> {
                    if (listener != null) listener.onClosed();
                })
                .show();
    }

    /**
     * dismiss() does not fire the cancel listener, so redrawing the prompt tells the listener
     * nothing. A hidden or never-shown prompt is left alone.
     */
    public Refresher createRefresher() {
        return () -> {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                show();
            }
        };
    }
}
