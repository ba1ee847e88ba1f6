/*
 * Shows the challenge sheet as an AlertDialog and reports at most one outcome to the listener: the
 * play button reports onContinue, and any other dismissal reports onClosed. The answered flag is
 * shared by the play button, close() and onDismiss, so a dismissal after play or after close()
 * sends no second callback.
 */
package app.challenge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.res2.StringIds;

/**
 * The daily challenge sheet: play opens the challenge (onContinue), close or cancel ends it
 * (onClosed). close() takes it away without an answer.
 */
public class FragmentDialog extends DialogFragment {

    public interface Listener {
        void onClosed();

        void onContinue();
    }

    public Listener listener;
    public int mode;
    public boolean answered;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void showSheet(FragmentManager manager, int mode) {
        this.mode = mode;
        // Once the manager's state is saved, show would throw, so the sheet is not shown then,
        // though mode is still stored.
        if (!manager.isStateSaved()) {
            show(manager, "ChallengeSheet");
        }
    }

    public void close() {
        // Set before dismissing so that onDismiss reports nothing.
        answered = true;
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(StringIds.challengeSheetTitle)
                .setMessage(StringIds.challengeSheetMessage)
                .setPositiveButton(StringIds.challengeSheetPlay, (d, w) -> {
                    // The play button dismisses the dialog after this, so the flag keeps onDismiss
                    // from also reporting onClosed.
                    answered = true;
                    if (listener != null) listener.onContinue();
                })
                .setNegativeButton(StringIds.adSheetClose, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The close button (null listener), back and outside taps all end here.
        if (!answered) {
            answered = true;
            if (listener != null) listener.onClosed();
        }
    }
}
