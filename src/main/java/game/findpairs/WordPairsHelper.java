/*
 * Shows an AlertDialog whose play button calls onPlay, while its close button and a cancel call
 * onClosed. The dialog is kept in a field so the Refresher from createRefresher can dismiss it and
 * build it again.
 */
package game.findpairs;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;

import app.res2.StringIds;
import dialogs.Refresher;

/**
 * The find-pairs invitation: play a round with the words learned, or close. Each answer is
 * reported once.
 */
public class WordPairsHelper {

    public interface Listener {
        void onClosed();

        void onPlay();
    }

    public final Context context;
    public ArrayList cards;
    public Listener listener;
    /**
     * Holds the last dialog that show built.
     */
    public AlertDialog dialog;

    public WordPairsHelper(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Keeps the cards and shows the invitation. */
    public void setCards(ArrayList cards) {
        this.cards = cards;
        show();
    }

    public void show() {
        // Each call builds and shows a new dialog and overwrites the field; an earlier dialog is
        // not dismissed here.
        dialog = new AlertDialog.Builder(context)
                .setTitle(StringIds.findPairsTitle)
                .setMessage(StringIds.findPairsMessage)
                .setPositiveButton(StringIds.findPairsPlay, (d, w) -> {
                    if (listener != null) listener.onPlay();
                })
                .setNegativeButton(StringIds.findPairsLater, (d, w) -> {
                    if (listener != null) listener.onClosed();
                })
                .setOnCancelListener(d -> {
                    // A cancel, such as a back press, counts as closing.
                    if (listener != null) listener.onClosed();
                })
                .show();
    }

    public Refresher createRefresher() {
        return () -> {
            // Does nothing when no dialog was shown or it is no longer on screen. dismiss does not
            // fire the cancel listener, so a refresh reports no onClosed before show builds the
            // new dialog.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                show();
            }
        };
    }
}
