/*
 * Shows the children of one favourite folder and keeps that list, storage and the screen in step.
 * The parent item owns the list. Each change goes to storage through CourseContentManager and to
 * the in-memory list, then a notify call redraws the rows and the Listener is told. mode decides
 * which controls each row shows and what a tap does. Checks are kept on the items themselves.
 */
package app.report.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;

import app.course.CourseContentManager;
import app.review2.DragStartListener;
import model.FavoriteItem;

/**
 * The entries of one favourite folder: sub-folders (view type 1), words (2) and phrases (3).
 * Modes: 1 default (tap opens a folder, its play and review buttons start a game, a long press
 * opens the entry's options), 2 select, 3 edit (rows can be dragged), 4 choose. In modes 2 to 4 a
 * tap checks or unchecks the row. Changes are written through CourseContentManager.
 */
public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.Holder> {

    /** Alpha of the bottom row and bar while nothing can be done with them. */
    public static final float DIMMED_ALPHA = 0.4F;

    public interface Listener {
        /** The number of checked rows changed. */
        void onPositionChanged(int position);

        void onItemsChanged();

        void onAnswerClicked(FavoriteItem item, int position);

        void onSkipClicked();

        void onItemOpened(FavoriteItem item, int position);

        void onHintClicked(FavoriteItem item, int position);

        void onItemSwiped(FavoriteItem item, int position);

        void onRetryClicked();
    }

    private final Context context;
    /**
     * The folder whose children are shown; the adapter reads and replaces its child list directly
     * rather than keeping a copy.
     */
    private final FavoriteItem parent;
    private final DragStartListener dragListener;
    private final CourseContentManager helper;
    private Listener listener;
    private int mode = 1;

    public FavoriteAdapter(Context context, FavoriteItem parent, DragStartListener dragListener) {
        this.context = context;
        this.parent = parent;
        this.dragListener = dragListener;
        this.helper = new CourseContentManager(context, AppUtils.getOrCreateStoredValue(context));
        // Gives the folder an empty list when it has none, so items() and the counts start from a
        // list.
        if (parent.getChildren() == null) {
            parent.setChildren(new ArrayList<FavoriteItem>());
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private ArrayList<FavoriteItem> items() {
        return parent.getChildren();
    }

    public int getMode() {
        return mode;
    }

    /** Leaving a selection mode clears the checks. */
    public void setMode(int mode) {
        this.mode = mode;
        if (mode == 1) {
            // Only mode 1 clears the checks, so switching among modes 2, 3 and 4 keeps them. Every
            // row is redrawn because the check box, buttons and handle all depend on mode.
            setAllChecked(false);
        }
        notifyDataSetChanged();
    }

    public boolean isAllSelected() {
        // An empty folder counts as not all selected.
        if (items().isEmpty()) {
            return false;
        }
        for (FavoriteItem item : items()) {
            if (!item.isChecked()) {
                return false;
            }
        }
        return true;
    }

    public void selectAll() {
        setAllChecked(true);
        notifyDataSetChanged();
        reportCount();
    }

    public void deselectAll() {
        setAllChecked(false);
        notifyDataSetChanged();
        reportCount();
    }

    private void setAllChecked(boolean checked) {
        for (FavoriteItem item : items()) {
            item.setChecked(checked);
        }
    }

    public ArrayList<FavoriteItem> getSelectedItems() {
        // Collects the checked rows in list order into a new list, so callers can change it
        // without touching the adapter's list.
        ArrayList<FavoriteItem> selected = new ArrayList<>();
        for (FavoriteItem item : items()) {
            if (item.isChecked()) {
                selected.add(item);
            }
        }
        return selected;
    }

    /** Ends the choice: the checks are cleared and the list goes back to default mode. */
    public void applySelection() {
        // setMode(1) clears the checks before the listener is told, so getSelectedItems returns
        // nothing after this call; read the selection first.
        setMode(1);
        if (listener != null) {
            listener.onItemsChanged();
        }
    }

    public void removeItem(FavoriteItem item, int position) {
        // Deletes from storage first. The list index is looked up by the item and falls back to
        // the given position only when the item is not found. A position outside the list leaves
        // the view unchanged, although the storage delete has already run.
        helper.deleteItem(parent.getId(), item);
        int index = items().indexOf(item);
        if (index < 0) {
            index = position;
        }
        if (index >= 0 && index < items().size()) {
            items().remove(index);
            notifyItemRemoved(index);
        }
        if (listener != null) {
            listener.onItemsChanged();
        }
    }

    public void updateItem(FavoriteItem item) {
        helper.renameItem(parent.getTable(), parent.getId(), item);
        int index = items().indexOf(item);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    public void createGroup(String table, String name) {
        // Blank names are ignored; other names are stored trimmed, so " Food " becomes "Food".
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        helper.addFolderItem(table, parent.getId(), name.trim());
        reload(table);
    }

    public void addItems(String table, int type, ArrayList ids) {
        helper.addItems(table, parent.getId(), type, ids);
        reload(table);
    }

    private void reload(String table) {
        // Replaces the parent's child list with a fresh load from storage instead of patching it,
        // then redraws every row.
        parent.setChildren(helper.loadChildren(table, parent.getId()));
        notifyDataSetChanged();
        if (listener != null) {
            listener.onItemsChanged();
        }
    }

    /** Drag in edit mode: the two rows swap places and orders. */
    public void onItemMove(int from, int to) {
        if (from < 0 || to < 0 || from >= items().size() || to >= items().size() || from == to) {
            return;
        }
        FavoriteItem first = items().get(from);
        FavoriteItem second = items().get(to);
        // Exchanges only the two rows' order ids and places, which suits a drag that moves one
        // step at a time. A call from 0 to 2 swaps rows 0 and 2 and leaves row 1 where it is.
        int order = first.getOrderId();
        first.setOrderId(second.getOrderId());
        second.setOrderId(order);
        Collections.swap(items(), from, to);
        // swapOrder receives both items after their order ids have already been exchanged.
        helper.swapOrder(parent.getId(), first, second);
        notifyItemMoved(from, to);
    }

    private void reportCount() {
        if (listener != null) {
            listener.onPositionChanged(getSelectedItems().size());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type id 1 gives view type 1 (folder) and 2 gives 2 (word); every other id falls to 3.
        int type = items().get(position).getTypeId();
        return type == 1 ? 1 : (type == 2 ? 2 : 3);
    }

    @Override
    public int getItemCount() {
        return items().size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup group, int viewType) {
        return new Holder(context, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull final Holder holder, int position) {
        final FavoriteItem item = items().get(position);
        boolean folder = item.getTypeId() == 1;
        holder.title.setText(item.getName() != null ? item.getName() : "");
        if (folder) {
            float[] progress = item.getProgress();
            int count = item.getChildren() != null ? item.getChildren().size() : 0;
            // Shows the child count and the first progress value as a rounded percent: 5 children
            // and 0.456 give "5 · 46%". A missing progress array shows 0%.
            holder.subtitle.setText(count + " \u00b7 " + Math.round((progress != null ? progress[0] : 0) * 100) + "%");
        } else {
            holder.subtitle.setText(item.getTranslation() != null ? item.getTranslation() : "");
        }
        // Check boxes show in modes 2 to 4, play and review only for folders in mode 1, and the
        // drag handle only in mode 3.
        holder.check.setVisibility(mode == 1 ? View.GONE : View.VISIBLE);
        holder.check.setChecked(item.isChecked());
        holder.play.setVisibility(mode == 1 && folder ? View.VISIBLE : View.GONE);
        holder.review.setVisibility(mode == 1 && folder ? View.VISIBLE : View.GONE);
        holder.handle.setVisibility(mode == 3 ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(v -> {
            // Reads the position at tap time, since rows may have moved after binding; a row that
            // is being removed gives NO_POSITION and the tap is ignored.
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            if (mode == 1) {
                if (folder && listener != null) {
                    listener.onItemOpened(item, pos);
                }
            } else {
                // Toggles the check on the item itself so it survives rebinding, then redraws that
                // row and reports the new count.
                item.setChecked(!item.isChecked());
                notifyItemChanged(pos);
                reportCount();
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            // A long press acts only in mode 1 and consumes the event there; in other modes it
            // returns false and the press is not consumed.
            if (mode == 1 && listener != null && pos != RecyclerView.NO_POSITION) {
                listener.onItemSwiped(item, pos);
                return true;
            }
            return false;
        });
        holder.play.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAnswerClicked(item, holder.getBindingAdapterPosition());
            }
        });
        holder.review.setOnClickListener(v -> {
            if (listener != null) {
                listener.onHintClicked(item, holder.getBindingAdapterPosition());
            }
        });
        holder.handle.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && dragListener != null) {
                dragListener.startDrag(holder);
            }
            // Returns false so the handle's touches are not consumed; only the first touch-down
            // starts the drag.
            return false;
        });
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final CheckBox check;
        final TextView play;
        final TextView review;
        final TextView handle;

        /**
         * Builds the row in code: a check box, a title and subtitle column that takes the
         * remaining width, then the play, review and handle text buttons. Only folders get a bold
         * title.
         */
        Holder(Context context, int viewType) {
            super(new LinearLayout(context));
            LinearLayout row = (LinearLayout) itemView;
            // 12 dp of padding converted to pixels using the screen density, for example 36 px at
            // density 3.
            int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            check = new CheckBox(context);
            // Not clickable, so a tap on the box reaches the row's click listener, which handles
            // the toggling.
            check.setClickable(false);
            row.addView(check);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            title = new TextView(context);
            if (viewType == 1) {
                title.setTypeface(Typeface.DEFAULT_BOLD);
            }
            subtitle = new TextView(context);
            texts.addView(title);
            texts.addView(subtitle);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            play = button(context, "\u25b6", pad);
            review = button(context, "\u21bb", pad);
            handle = button(context, "\u2261", pad);
            row.addView(play);
            row.addView(review);
            row.addView(handle);
        }

        private static TextView button(Context context, String text, int pad) {
            TextView view = new TextView(context);
            view.setText(text);
            view.setPadding(pad, 0, pad, 0);
            return view;
        }
    }
}
