/*
 * A small dialog fragment that shows the ad offer's title and message with a single close button.
 * It is opened through showIn, which skips showing once the fragment manager has saved its state.
 */
package app.challenge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.res2.StringIds;

/** The ad offer the ad prompt leads to: its text and a close button. */
public class AdOfferDialog extends DialogFragment {

    public void showIn(FragmentManager manager) {
        // Committing a fragment after the host has saved its state throws IllegalStateException,
        // so the offer is silently not shown then.
        if (!manager.isStateSaved()) {
            show(manager, "AdOfferDialog");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A positive button with a null listener only dismisses the dialog; nothing is reported
        // back.
        return new AlertDialog.Builder(requireContext())
                .setTitle(StringIds.adOfferTitle)
                .setMessage(StringIds.adOfferMessage)
                .setPositiveButton(StringIds.adSheetClose, null)
                .create();
    }
}
