/*
 * Builds a list of labels with one matching action each from the configured state, then shows them
 * as a plain item dialog. configure must come before setListener, because setListener reads table,
 * category, key, parentId and depth to decide which entries to add. The depth limit is read once,
 * when the dialog object is made, so later config changes do not reach an existing instance.
 */
package screens;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;

import app.config.FavoriteLimitsConfig;
import app.media.RemoteConfigReader;
import app.res2.R;

/**
 * The options menu of a favourite list or entry. Keys: 5 the add menu of a list, 6 a group
 * entry, 7 a word or phrase entry, 8 the list's own menu. Imported lists (category 3) can only be
 * played, opened and deleted; groups are offered while the depth is below the limit. The dialog
 * opens once its listener is set.
 */
public class FavoriteOptionsDialog {

    public interface OptionsListener {
        void onSearch(int mode);

        void onUnitsPerSession();

        void onShare();

        void onDelete();

        void onSelectMode();

        void onRename();

        void onChooseMode();

        void onCreateGroup();

        void onPlayOptions();

        void onOpen();

        void onEditMode();
    }

    private final Context context;
    private final FavoriteLimitsConfig limits;
    private String table;
    private int category, key, count, parentId, depth;

    public FavoriteOptionsDialog(Context context) {
        this.context = context;
        this.limits = new RemoteConfigReader().getFavoriteLimits(context);
    }

    public void configure(String table, int category, int key, int count, int parentId, int depth) {
        this.table = table;
        this.category = category;
        this.key = key;
        this.count = count;
        this.parentId = parentId;
        this.depth = depth;
    }

    public void setListener(final OptionsListener listener) {
        final ArrayList<Integer> labels = new ArrayList<>();
        final ArrayList<Runnable> actions = new ArrayList<>();
        // Category 3 marks an imported list; every other category counts as the user's own.
        boolean own = category != 3;
        // Any key other than 5, 6 or 7 falls to the default branch, not only 8.
        switch (key) {
            case 5:
                if (own) {
                    // The number passed to onSearch picks words (2) or phrases (3).
                    add(labels, actions, R.string.fav_option_search_words, () -> listener.onSearch(2));
                    add(labels, actions, R.string.fav_option_search_phrases, () -> listener.onSearch(3));
                    // A new group is offered while depth is below maxLevel. With maxLevel 3,
                    // depths 0, 1 and 2 get the entry and depth 3 does not.
                    if (depth < limits.maxLevel) {
                        add(labels, actions, R.string.fav_option_create_group, listener::onCreateGroup);
                    }
                }
                break;
            case 6:
                add(labels, actions, R.string.fav_option_open, listener::onOpen);
                add(labels, actions, R.string.fav_option_play, listener::onPlayOptions);
                if (own) {
                    add(labels, actions, R.string.fav_option_rename, listener::onRename);
                }
                add(labels, actions, R.string.fav_option_delete, listener::onDelete);
                break;
            case 7:
                // A word or phrase entry offers only Delete, whatever its category.
                add(labels, actions, R.string.fav_option_delete, listener::onDelete);
                break;
            default:
                add(labels, actions, R.string.fav_option_play, listener::onPlayOptions);
                add(labels, actions, R.string.fav_option_units, listener::onUnitsPerSession);
                // Select, edit, choose and new group need an own list with a non-zero parentId. An
                // imported list, or one with parentId 0, gets only play and units, plus share when
                // the list is its own and has a table.
                if (own && parentId != 0) {
                    add(labels, actions, R.string.fav_option_select, listener::onSelectMode);
                    add(labels, actions, R.string.fav_option_edit, listener::onEditMode);
                    add(labels, actions, R.string.fav_option_choose, listener::onChooseMode);
                    if (depth < limits.maxLevel) {
                        add(labels, actions, R.string.fav_option_create_group, listener::onCreateGroup);
                    }
                }
                if (own && table != null) {
                    add(labels, actions, R.string.fav_option_share, listener::onShare);
                }
                break;
        }
        // When there is nothing to offer, as with key 5 on an imported list, no dialog is shown at
        // all.
        if (labels.isEmpty()) {
            return;
        }
        CharSequence[] items = new CharSequence[labels.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = context.getString(labels.get(i));
        }
        new AlertDialog.Builder(context)
                .setItems(items, (d, which) -> actions.get(which).run())
                .show();
    }

    /**
     * Labels and actions are always added in pairs, so the tapped index picks the action at the
     * same position as its label.
     */
    private static void add(ArrayList<Integer> labels, ArrayList<Runnable> actions, int label, Runnable action) {
        labels.add(label);
        actions.add(action);
    }
}
