/*
 * Shows history entries, with an optional loading row of type 0. Each item's type is used directly
 * as its view type, which picks the loading layout for 0 and the entry layout otherwise.
 * updateItems merges a batch of new entries by date. It drops a trailing loading row, appends
 * entries whose dates are new and replaces entries whose date exists but whose contents differ,
 * notifying each change separately.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.task.HistoryLoader;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final ArrayList items;
    private final LayoutInflater inflater;

    public HistoryAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutRes;
        if (viewType == 0) {
            layoutRes = ResourceIdsPrimary.historyLoadingItem;
        } else {
            layoutRes = ResourceIdsPrimary.historyItem;
        }

        View view = inflater.inflate(layoutRes, parent, false);
        return new HistoryViewHolder(view);
    }

    public void updateItems(ArrayList newItems) {
        // A null or empty batch leaves everything as it is, including any loading row at the end.
        if (newItems == null || newItems.isEmpty()) {
            return;
        }

        int fillerIndex = items.size() - 1;

        // The isEmpty check runs first, so a fillerIndex of -1 on an empty list is never used.
        // Only the last item is checked; a type 0 item anywhere else stays.
        if (!items.isEmpty() && ((HistoryLoader.HistoryItem) items.get(fillerIndex)).type == 0) {
            items.remove(fillerIndex);
            notifyItemRemoved(fillerIndex);
        }

        // The map is keyed by date, and if two current items share a date the later one wins. The
        // map is not updated while adding, so two new entries with the same unseen date are both
        // appended.
        Map existingMap = new HashMap<>();

        for (Object obj : items) {
            HistoryLoader.HistoryItem item = (HistoryLoader.HistoryItem) obj;
            existingMap.put(item.date, item);
        }

        for (Object obj : newItems) {
            HistoryLoader.HistoryItem newItem = (HistoryLoader.HistoryItem) obj;
            HistoryLoader.HistoryItem oldItem = (HistoryLoader.HistoryItem) existingMap.get(newItem.date);

            if (oldItem == null) {
                items.add(newItem);
                notifyItemInserted(items.size() - 1);
            } else if (!oldItem.equals(newItem)) {
                // indexOf compares with equals and returns the first match in the list.
                int index = items.indexOf(oldItem);
                items.set(index, newItem);
                notifyItemChanged(index);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return ((HistoryLoader.HistoryItem) items.get(position)).type;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HistoryLoader.HistoryItem item = (HistoryLoader.HistoryItem) items.get(holder.getBindingAdapterPosition());
        HistoryViewHolder historyHolder = (HistoryViewHolder) holder;

        // A loading row whose layout has an animation view loops the loading animation forever.
        // Any other row gets its icon and title, plus its date formatted as dd.MM.yyyy in the US
        // locale.
        if (item.type == 0 && historyHolder.animation != null) {
            historyHolder.animation.setAnimation(AppUtils.getLoadingAnimationName(context));
            historyHolder.animation.setRepeatCount(LottieDrawable.INFINITE);
            historyHolder.animation.playAnimation();
        } else {
            historyHolder.icon.setImageResource(item.icon);
            historyHolder.title.setText(item.title);
            String formattedDate = AppUtils.formatDateWithLocale(item.date, Locale.US, "dd.MM.yyyy");
            historyHolder.date.setText(formattedDate);
        }
    }

    /**
     * Looks up all four views once per inflated row. A view missing from that layout leaves its
     * field null, which is why binding tests animation before using it.
     */
    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextViewCustom title;
        TextViewCustom date;
        LottieAnimationView animation;

        public HistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(ResourceIds.historyIcon);
            title = itemView.findViewById(ResourceIds.historyTitle);
            date = itemView.findViewById(ResourceIds.historyDate);
            animation = itemView.findViewById(ResourceIds.historyAnimation);
        }
    }
}
