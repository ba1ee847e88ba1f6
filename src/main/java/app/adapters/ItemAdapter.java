package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.model.Exercise;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;

/**
 * The settings lists (More hub, appearance, text size, course settings, lesson options, language
 * and notification channels). Each row is an Exercise: name is the title, title the summary, count
 * the icon, and order picks the row kind:
 * 1 opens a screen (arrow), 4 an action row, 2 a switch (enabled = on), 3 a choice (enabled = the
 * current one), 8 a language (type = its language id, title its native name, enabled = current).
 * A tap hands the listener the row's id (for languages the language id); a switch row with a linked
 * entry (level, labelled tag) hands over that entry's id when its label is tapped.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.Holder> {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public final Context context;
    public ArrayList<?> items;
    /** The page the list belongs to (0 is the More hub). */
    public final int screenId;
    public ItemClickListener listener;

    public ItemAdapter(Context context, ArrayList<?> items, int screenId) {
        this.context = context;
        this.items = items;
        this.screenId = screenId;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /** Shows a freshly built list. */
    public void updateItems(ArrayList<?> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(ResourceIdsPrimary.settingsItem, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final Exercise item = (Exercise) items.get(position);
        final int order = item.getOrder();

        holder.title.setText(item.getName());
        holder.summary.setText(item.getTitle());
        holder.summary.setVisibility(item.getTitle() != null && !item.getTitle().isEmpty() ? View.VISIBLE : View.GONE);
        if (item.getCount() != 0) {
            holder.icon.setImageResource(item.getCount());
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setVisibility(order == 2 ? View.VISIBLE : View.GONE);
        holder.toggle.setChecked(order == 2 && item.isEnabled());
        holder.check.setVisibility((order == 3 || order == 8) && item.isEnabled() ? View.VISIBLE : View.GONE);
        holder.arrow.setVisibility(order == 1 ? View.VISIBLE : View.GONE);

        final int clickId = order == 8 ? item.getType() : item.getId();
        holder.itemView.setOnClickListener(v -> {
            if (order == 2) {
                item.setEnabled(!item.isEnabled());
                holder.toggle.setChecked(item.isEnabled());
            }
            if (listener != null) {
                listener.onItemClick(v, clickId);
            }
        });
        // the switch itself reports like a tap on its row
        holder.toggle.setOnClickListener(v -> {
            item.setEnabled(holder.toggle.isChecked());
            if (listener != null) {
                listener.onItemClick(v, clickId);
            }
        });

        if (order == 2 && item.getLevel() != 0 && item.getTag() != null) {
            holder.link.setText(item.getTag());
            holder.link.setVisibility(View.VISIBLE);
            final int linkId = item.getLevel();
            holder.link.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(v, linkId);
                }
            });
        } else {
            holder.link.setVisibility(View.GONE);
            holder.link.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView title;
        public final TextView summary;
        public final TextView link;
        public final CompoundButton toggle;
        public final View check;
        public final View arrow;

        public Holder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(ResourceIds.settingsItemIcon);
            title = itemView.findViewById(ResourceIds.settingsItemTitle);
            summary = itemView.findViewById(ResourceIds.settingsItemSummary);
            link = itemView.findViewById(ResourceIds.settingsItemLink);
            toggle = itemView.findViewById(ResourceIds.settingsItemSwitch);
            check = itemView.findViewById(ResourceIds.settingsItemCheck);
            arrow = itemView.findViewById(ResourceIds.settingsItemArrow);
        }
    }
}
