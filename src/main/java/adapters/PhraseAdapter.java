package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.model.Task2;
import app.res2.ResourceIdsPrimary;
import holders.ItemViewHolder;

/**
 * The reward transfer list: the flowers row (total 2, id 0) and one row per completed course
 * (total 1, id = course id), with code as the icon. Rank 0 rows can be picked (enabled = picked);
 * rank 1 and 2 are being moved or waiting, rank 3 is done. updateItem replaces the row with the same
 * kind and id, or appends it.
 */
public class PhraseAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    public interface ItemClickListener {
        void onItemClick(ItemViewHolder holder, int position);
    }

    public final Context context;
    public final ArrayList<Task2> items;
    /** The course (language) ids of the interface language, in display order. */
    public final ArrayList<Integer> courseIds;
    public ItemClickListener listener;

    public PhraseAdapter(Context context, ArrayList<Task2> items, ArrayList<Integer> courseIds) {
        this.context = context;
        this.items = items;
        this.courseIds = courseIds;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public ArrayList<Task2> getItems() {
        return items;
    }

    public void updateItem(Task2 task) {
        for (int i = 0; i < items.size(); i++) {
            Task2 row = items.get(i);
            if (row.getTotal() == task.getTotal() && row.getId() == task.getId()) {
                items.set(i, task);
                notifyItemChanged(i);
                return;
            }
        }
        items.add(task);
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(context).inflate(ResourceIdsPrimary.rewardItem, parent, false));
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        final Task2 task = items.get(position);
        if (task.getCode() != 0) {
            holder.icon.setImageResource(task.getCode());
        }
        holder.title.setText(task.getName());
        holder.description.setText(task.getDescription());
        int rank = task.getRank();
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(rank == 3 || task.isEnabled());
        holder.check.setEnabled(rank == 0);
        holder.progress.setVisibility(rank == 1 ? View.VISIBLE : View.GONE);
        View.OnClickListener pick = v -> {
            if (task.getRank() == 0) {
                task.setEnabled(!task.isEnabled());
                holder.check.setChecked(task.isEnabled());
            }
            if (listener != null) {
                listener.onItemClick(holder, holder.getBindingAdapterPosition());
            }
        };
        holder.itemView.setOnClickListener(pick);
        holder.check.setOnClickListener(pick);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
