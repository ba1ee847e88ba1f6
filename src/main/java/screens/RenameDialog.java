/*
 * Builds and shows the dialog inside the constructor, so setInitialName and setListener act on a
 * dialog that is already on screen. The listener field is read only when OK is pressed, so it may
 * be set after construction.
 */
package screens;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;

import app.media.RemoteConfigReader;
import app.res2.R;

/**
 * Asks for the name of a favourite group (new or renamed). The text is trimmed, limited to the
 * favourites title length, and an empty name is not reported.
 */
public class RenameDialog {

    public interface RenameListener {
        void onRenamed(String newName);
    }

    private final EditText input;
    private RenameListener listener;

    public RenameDialog(Context context) {
        input = new EditText(context);
        input.setSingleLine(true);
        // The length cap is the remote favourites maxTitle, and the filter also applies to text
        // set later through setInitialName.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(new RemoteConfigReader().getFavoriteLimits(context).maxTitle)});
        new AlertDialog.Builder(context)
                .setTitle(R.string.fav_rename_title)
                .setView(input)
                .setPositiveButton(R.string.fav_ok, (d, w) -> {
                    // The text is trimmed before the emptiness test, so a name of only spaces
                    // counts as empty. An empty name, or one typed with no listener set, is
                    // dropped and the dialog simply closes.
                    String name = input.getText().toString().trim();
                    if (!name.isEmpty() && listener != null) {
                        listener.onRenamed(name);
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    public void setInitialName(String name) {
        input.setText(name != null ? name : "");
        // Puts the cursor after the last character so typing continues the given name.
        input.setSelection(input.getText().length());
    }

    public void setListener(RenameListener listener) {
        this.listener = listener;
    }
}
