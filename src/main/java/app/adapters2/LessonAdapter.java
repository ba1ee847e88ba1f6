/*
 * Shows purchase-history entries, each either a loading row (viewType 0, with an animation) or an
 * entry row with a title, status icon and label. updateItems merges new entries into the list by
 * key, dropping the current last row first, and reports each removal, change and insertion
 * separately so RecyclerView can animate them. Taps are passed to an optional listener together
 * with the row's position at the time of the tap.
 */
package app.adapters2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieDrawable;
import com.norvotix.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

import app.media.TouchFadeListener;
import app.models.PurchaseHistoryItem;
import app.report.ReportManager;
import app.res2.ResourceIdsPrimary;
import app.viewholders.LessonViewHolder;

public class LessonAdapter extends RecyclerView.Adapter {

    public interface OnItemClickListener {
        void onItemClick(int position, PurchaseHistoryItem item);
    }

    public final Context context;
    public final LayoutInflater inflater;

    /**
     * Stored as given, so updateItems edits the caller's list.
     */
    public final ArrayList<PurchaseHistoryItem> items;
    public OnItemClickListener listener;

    public LessonAdapter(Context context, ArrayList<PurchaseHistoryItem> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    public void updateItems(ArrayList<PurchaseHistoryItem> newItems) {
        // A null or empty list leaves everything, including the last row, untouched.
        if (newItems == null || newItems.isEmpty()) return;

        // The current last row is removed before the new items are merged in
        if (!items.isEmpty()) {
            items.remove(items.size() - 1);
            // After the removal, size() equals the removed row's old index: five rows lose index
            // 4, and position 4 is notified.
            notifyItemRemoved(items.size());
        }

        // Maps each remaining row's key to its item; if a key appears twice, the later item is
        // kept.
        HashMap<Object, PurchaseHistoryItem> existing = new HashMap<>();
        for (int i = 0; i < items.size(); i++) {
            existing.put(items.get(i).key, items.get(i));
        }

        // The map is not updated inside this loop, so two new items sharing a key that is not yet
        // present are both appended.
        for (PurchaseHistoryItem eachItem : newItems) {
            if (existing.containsKey(eachItem.key)) {
                if (existing.containsKey(eachItem.title)
                        && existing.containsKey(eachItem.status)
                        && existing.containsKey(eachItem.type)
                        && existing.containsKey(eachItem.viewType)) {
                    continue;
                }
                // A known key with an unequal item replaces the stored item in place at its index;
                // an equal item leaves the row untouched.
                PurchaseHistoryItem oldItem = existing.get(eachItem.key);
                if (!oldItem.equals(eachItem)) {
                    int pos = items.indexOf(oldItem);
                    items.set(pos, eachItem);
                    notifyItemChanged(pos);
                }
            } else {
                // Unknown keys are appended after the rows kept from before.
                items.add(eachItem);
                notifyItemInserted(items.size() - 1);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public LessonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 gets the loading layout, and any other value gets the entry layout.
        int resLayout = viewType == 0
                             ?
                 ResourceIdsPrimary.lessonLoadingItem
                             :
                 ResourceIdsPrimary.lessonItem;

        View view = inflater.inflate(resLayout, parent, false);
        return new LessonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((LessonViewHolder) holder, position);
    }

    public void bindItem(LessonViewHolder holder, int position) {
        PurchaseHistoryItem item = items.get(holder.getBindingAdapterPosition());

        // Illustration and audio entries, matched ignoring case, show their type label as the
        // title and the entry title as the subtitle; all others show only the title and hide a
        // subtitle a recycled holder may have shown.
        if (item.type != null
            && (item.type.equalsIgnoreCase("illustration")
                    || item.type.equalsIgnoreCase("audio"))) {
            if (holder.titleView != null) {
                holder.titleView.setText(new ReportManager().getTypeLabel(context, item.type));
            }
            if (holder.subtitleView != null) {
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(item.title);
            }
        } else {
            if (holder.titleView != null) {
                holder.titleView.setText(item.title);
            }
            if (holder.subtitleView != null) {
                holder.subtitleView.setVisibility(View.GONE);
            }
        }

        if (holder.iconView != null) {
            holder.iconView.setImageResource(new ReportManager().getStatusIcon(item.status));
        }
        if (holder.statusView != null) {
            holder.statusView.setText(item.getLabel(context));
        }

        if (holder.rootView != null) {
            new TouchFadeListener(holder.rootView).setClickListener(new TouchFadeListener.ClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The position is read at tap time, so it stays correct if rows moved
                        // after binding.
                        listener.onItemClick(holder.getBindingAdapterPosition(), item);
                    }
                }
            });
        }

        if (item.viewType == 0 && holder.animationView != null) {
            // The Lottie asset is chosen by dark mode each time the loading row binds.
            holder.animationView.setAnimation(AppUtils.isDarkModeActive(context)
                                                      ?
                        "loading_data_general_dark.json"
                                                      :
                        "loading_data_general.json");
            // -1 repeats the animation indefinitely
            holder.animationView.setRepeatCount(LottieDrawable.INFINITE);
            holder.animationView.playAnimation();
        }
    }

    public void setListener(OnItemClickListener listener) {
        // Replaces any earlier listener; with null, taps are ignored.
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
