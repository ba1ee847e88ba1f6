/*
 * The picker is built in code: a title, a scrolling list of group rows and a Cancel row.
 * addGroupRow walks the group tree depth first from the root item in the arguments, adding each
 * group's row before the rows of its subgroups. A tap passes the chosen group to moveTo, which
 * looks up each moving entry's current parent in the favourites database and re-saves only those
 * whose parent differs. The fragment then removes itself and reports onGrouped.
 */
package screens;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

import app.course.CourseContentManager;
import app.res2.R;
import app.storage.FavoritesDatabase;
import model.FavoriteItem;

/**
 * Picks the group that the entries in "listToGroup" move to. The groups are listed from
 * "favoriteMainData" (the list's root group) down, indented by depth; a tap moves the entries
 * there (a group is never moved into itself) and reports onGrouped; Cancel reports onCancel.
 */
public class FavoriteGroupFragment extends Fragment {

    public interface GroupListener {
        void onGrouped();

        void onCancel();
    }

    private GroupListener groupListener;

    public static FavoriteGroupFragment newInstance() {
        return new FavoriteGroupFragment();
    }

    public void setGroupListener(GroupListener listener) {
        this.groupListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        root.setClickable(true);
        TextView title = new TextView(context);
        title.setText(R.string.fav_groups_title);
        title.setPadding(pad, pad, pad, pad);
        root.addView(title);
        ScrollView scroll = new ScrollView(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        TextView cancel = new TextView(context);
        cancel.setText(R.string.Cancel);
        cancel.setPadding(pad, pad, pad, pad);
        cancel.setOnClickListener(v -> {
            close();
            if (groupListener != null) {
                groupListener.onCancel();
            }
        });
        root.addView(cancel);

        Bundle args = getArguments();
        // Without arguments or a root group the list stays empty and only Cancel works.
        FavoriteItem main = args != null ? (FavoriteItem) args.getSerializable("favoriteMainData") : null;
        ArrayList<FavoriteItem> moving = args != null ? (ArrayList<FavoriteItem>) args.getSerializable("listToGroup") : null;
        if (main != null) {
            // The helper is built only when a root group exists; its courseId limits the parent
            // lookups in moveTo to this course.
            CourseContentManager helper = new CourseContentManager(context, AppUtils.getOrCreateStoredValue(context));
            addGroupRow(context, list, helper, main, moving, 0, pad);
        }
        return root;
    }

    private void addGroupRow(Context context, LinearLayout list, CourseContentManager helper, FavoriteItem group, ArrayList<FavoriteItem> moving, int depth, int pad) {
        TextView row = new TextView(context);
        row.setText(group.getName() != null ? group.getName() : "");
        // Left padding grows by one pad per level. With pad 48 px the root row starts at 48 px and
        // a grandchild at 144 px.
        row.setPadding(pad * (depth + 1), pad, pad, pad);
        row.setOnClickListener(v -> moveTo(context, helper, group, moving));
        list.addView(row);
        // Children already set on the item are used as they are; otherwise they are read by table
        // and id. Each subgroup's children are cleared before it recurses, so from the second
        // level down they always come from loadChildren.
        ArrayList children = group.getChildren() != null ? group.getChildren() : helper.loadChildren(group.getTable(), group.getId());
        for (Object o : children) {
            FavoriteItem child = (FavoriteItem) o;
            // Only type 1 entries get rows. A group that is itself being moved is left out
            // together with its whole subtree, which keeps an entry from being moved into itself
            // or below itself.
            if (child.getTypeId() == 1 && !isMoving(child, moving)) {
                // The child takes its parent's table, which the next loadChildren call and moveTo
                // both read.
                child.setTable(group.getTable());
                child.setChildren(null);
                addGroupRow(context, list, helper, child, moving, depth + 1, pad);
            }
        }
    }

    /**
     * Matches on the pair of type id and item id, not on object identity, so copies of the same
     * entry are found.
     */
    private static boolean isMoving(FavoriteItem item, ArrayList<FavoriteItem> moving) {
        if (moving != null) {
            for (FavoriteItem m : moving) {
                if (m.getTypeId() == item.getTypeId() && m.getItemId() == item.getItemId()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void moveTo(Context context, CourseContentManager helper, FavoriteItem group, ArrayList<FavoriteItem> moving) {
        if (moving != null) {
            String table = group.getTable();
            for (FavoriteItem item : moving) {
                // findParent gives -1 when no row is found or the query fails. Those entries are
                // skipped, as are entries already in the target group, so nothing is written for
                // them.
                int oldParent = findParent(context, table, helper.courseId, item);
                if (oldParent != -1 && oldParent != group.getId()) {
                    ArrayList<FavoriteItem> one = new ArrayList<>();
                    one.add(item);
                    // Saved one entry at a time because each entry may come from a different old
                    // parent.
                    helper.saveItems(table, one, oldParent, group.getId());
                }
            }
        }
        close();
        if (groupListener != null) {
            groupListener.onGrouped();
        }
    }

    /** The group that holds the entry now, or -1. */
    private static int findParent(Context context, String table, int courseId, FavoriteItem item) {
        int parent = -1;
        try {
            // Rows whose sync is 2 are passed over, and only the first matching row's parentID is
            // used.
            Cursor c = FavoritesDatabase.getInstance(context).getReadableDatabase().rawQuery(
                    "Select parentID from " + table + " where courseID = ? and itemID = ? and typeID = ? and sync != 2",
                    new String[]{String.valueOf(courseId), String.valueOf(item.getItemId()), String.valueOf(item.getTypeId())});
            if (c.moveToFirst()) {
                parent = c.getInt(0);
            }
            c.close();
        } catch (Exception ignored) {
        }
        // Any exception during the lookup leaves the result at -1.
        return parent;
    }

    /**
     * Both Cancel and a finished move come through here before their callback; removal is skipped
     * once the fragment is no longer attached.
     */
    private void close() {
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
