/*
 * Shows achievement levels as fixed-width cards in a RecyclerView. Each bind sets the title and a
 * done or locked placeholder, then loads the level's bitmap on a new thread and posts it back to
 * the UI thread. A per-holder token in loadTokens lets a late load drop itself if the holder has
 * been rebound since. updateItems diffs a snapshot of the current list against the new one,
 * refills the shared list in place and then dispatches the changes. Clicks go through a lazily
 * created ListenerHolder that is read at click time, so setListener works before or after binding.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import compat.ColorUtils;
import app.media.AchievementManager;
import app.media.TouchFadeListener;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import viewholder.ItemViewHolder;

public class AppListAdapter extends RecyclerView.Adapter {

    public interface OnItemClickListener {
        void onItemClick(AchievementManager.AchievementLevel item);
    }

    /**
     * Null until setListener runs. The click filter checks both this and its listener, so clicks
     * before then are ignored.
     */
    private ListenerHolder holder;
    private static class ListenerHolder {
        private OnItemClickListener listener;
    }

    private final LayoutInflater inflater;
    private final int itemWidth;
    private final int tintColor;

    /**
     * This is the list passed to the constructor, not a copy. updateItems clears and refills this
     * same object, so the caller sees the new contents too.
     */
    private ArrayList items;

    // Latest bind of each holder; an image load only applies if its bind is still the latest.
    private final Map<ItemViewHolder, Object> loadTokens = new WeakHashMap<>();

    public AppListAdapter(Context context, ArrayList items, int itemWidth) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.itemWidth = itemWidth;
        this.tintColor = ColorUtils.getColor(context, ColorIds.tint);
    }

    private ListenerHolder ensureHolder() {
        if (holder == null) {
            holder = new ListenerHolder();
        }
        return holder;
    }

    public void setListener(OnItemClickListener listener) {
        ensureHolder().listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(ResourceIdsPrimary.achievementItem, parent, false);
        // Every card is exactly itemWidth pixels wide, and its height comes from its content.
        view.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ItemViewHolder(view);
    }

    public void updateItems(ArrayList newItems) {
        // The snapshot is taken before items is cleared below. Without it the diff would compare
        // the new list with itself and report no changes.
        ArrayList oldItems = new ArrayList<>(items);

        DiffCallback callback = new DiffCallback(oldItems, new ArrayList<>(newItems));
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(callback);

        items.clear();
        items.addAll(newItems);

        // Dispatch runs after the list swap, so RecyclerView reads the new contents when it
        // re-queries counts and binds rows.
        diffResult.dispatchUpdatesTo(this);
    }

    private void bindItem(@NonNull ItemViewHolder holder, int position) {
        AchievementManager.AchievementLevel item = (AchievementManager.AchievementLevel) items.get(holder.getBindingAdapterPosition());
        final Object loadToken = new Object();
        // The token replaces any earlier one for this holder before the level check. A load
        // started for a previous item is then dropped even when this row ends up hidden.
        loadTokens.put(holder, loadToken);

        // Level 0 entries keep their slot in the grid but are invisible, and nothing else in the
        // row is bound.
        if(item.level == 0) {
            holder.itemView.setVisibility(View.INVISIBLE);
            return;
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
        }

        TextViewCustom tvTitle = holder.itemView.findViewById(ResourceIds.achievementTitle);
        ImageView icon  = holder.itemView.findViewById(ResourceIds.achievementIcon);

        tvTitle.setText(item.name);

        // placeholder icon until the level image is loaded
        if (item.unlocked) {
            icon.setImageResource(DrawableIds.achievementDone);
        } else {
            icon.setImageResource(DrawableIds.achievementLocked);
        }

        // load the level image off the UI thread, tinting it while the level is locked
        Thread imageThread = new Thread(){
            @Override
            public void run() {
                // This runs on the worker thread. A null bitmap leaves the placeholder in place.
                Bitmap bitmap = item.loadImage(icon.getContext());
                if(bitmap!=null)
                    ((Activity)icon.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Identity check. Suppose a holder is bound to level 3 and then
                            // rebound to level 4 while the load runs: the level 3 result finds the
                            // level 4 token and returns without touching the icon.
                            if (loadTokens.get(holder) != loadToken)
                                return;
                            icon.setImageBitmap(bitmap);
                            // Unlocked levels show the bitmap's own colours. Locked ones are
                            // painted with tintColor through SRC_IN, which keeps the bitmap's
                            // alpha shape and replaces its colour.
                            if(item.unlocked)
                                icon.clearColorFilter();
                            else
                                icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                        }
                    });
            }
        };
        imageThread.start();

        TouchFadeListener touchListener = new TouchFadeListener(holder.itemView, true);
        touchListener.setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                // The listener is read at click time, so the click reaches whichever listener was
                // set last.
                if (AppListAdapter.this.holder != null && AppListAdapter.this.holder.listener != null) {
                    AppListAdapter.this.holder.listener.onItemClick(item);
                }

                return false;
            }
        });
    }

    private class DiffCallback extends DiffUtil.Callback {
        private final ArrayList oldItems;
        private final ArrayList newItems;

        public DiffCallback(ArrayList oldItems, ArrayList newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        /**
         * Two items count as the same row when their level numbers match. areContentsTheSame then
         * uses AchievementLevel.equals to decide whether that row is rebound.
         */
        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            AchievementManager.AchievementLevel oldItem = (AchievementManager.AchievementLevel) oldItems.get(oldItemPosition);
            AchievementManager.AchievementLevel newItem = (AchievementManager.AchievementLevel) newItems.get(newItemPosition);
            return oldItem.level == newItem.level;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            AchievementManager.AchievementLevel oldItem = (AchievementManager.AchievementLevel) oldItems.get(oldItemPosition);
            AchievementManager.AchievementLevel newItem = (AchievementManager.AchievementLevel) newItems.get(newItemPosition);
            return oldItem.equals(newItem);
        }
    }
}
