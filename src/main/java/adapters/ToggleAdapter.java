package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.adapters.ItemAdapter;
import app.res2.ResourceIdsPrimary;
import lessons.LessonItem;

/**
 * A list of lessons (games), each with a switch. A tap flips the lesson's selection and reports it
 * with the number now selected out of all rows.
 */
public class ToggleAdapter extends RecyclerView.Adapter<ItemAdapter.Holder> {

    public interface OnToggleListener {
        void onToggle(LessonItem item, int selected, int max);
    }

    public final LayoutInflater inflater;
    public final ArrayList<LessonItem> items;
    public OnToggleListener listener;

    public ToggleAdapter(LayoutInflater inflater, ArrayList<LessonItem> items) {
        this.inflater = inflater;
        this.items = items;
    }

    public void setOnToggleListener(OnToggleListener listener) {
        this.listener = listener;
    }

    @Override
    public ItemAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemAdapter.Holder holder = new ItemAdapter.Holder(inflater.inflate(ResourceIdsPrimary.settingsItem, parent, false));
        holder.icon.setVisibility(View.GONE);
        holder.summary.setVisibility(View.GONE);
        holder.link.setVisibility(View.GONE);
        holder.check.setVisibility(View.GONE);
        holder.arrow.setVisibility(View.GONE);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ItemAdapter.Holder holder, int position) {
        final LessonItem item = items.get(position);
        holder.title.setText(item.getName());
        holder.toggle.setOnClickListener(null);
        holder.toggle.setChecked(item.isSelected());
        View.OnClickListener toggle = v -> {
            item.setSelected(!item.isSelected());
            holder.toggle.setChecked(item.isSelected());
            if (listener != null) {
                int selected = 0;
                for (LessonItem lesson : items) {
                    if (lesson.isSelected()) {
                        selected++;
                    }
                }
                listener.onToggle(item, selected, items.size());
            }
        };
        holder.itemView.setOnClickListener(toggle);
        holder.toggle.setOnClickListener(toggle);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
