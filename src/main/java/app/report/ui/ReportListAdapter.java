/*
 * RecyclerView adapter that shows each PurchaseHistoryItem as a row with an icon, a title and an
 * optional subtitle. bindItem fills the views found by ReportViewHolder and installs a
 * TouchFadeListener on the row. Its click filter forwards the bound item to the
 * OnItemClickListener kept in a ListenerHolder that is created on first use. The list passed to
 * the constructor is kept as given, so changing it afterwards changes what the adapter shows.
 */
package app.report.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.models.PurchaseHistoryItem;

import app.media.TouchFadeListener;

import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;

/**
 * Adapter over an untyped list. bindItem casts each element to PurchaseHistoryItem, so any other element
 * type fails with ClassCastException only when that row is bound.
 */
public class ReportListAdapter extends RecyclerView.Adapter {

    public final Context context;
    public ArrayList items;
    public LayoutInflater inflater;
    public ListenerHolder listenerHolder;

    public ReportListAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        ListenerHolder.setListener(ensureListenerHolder(), listener);
    }

    public final ListenerHolder ensureListenerHolder() {
        ListenerHolder holder = listenerHolder;

        if (holder == null) {
            listenerHolder = holder = new ListenerHolder();
        }

        return holder;
    }


    /**
     * Rows are recycled, so the subtitle branch must set visibility both ways; otherwise a row
     * reused after an item with a subtitle would keep showing it. Each view is skipped when the
     * layout lacks its id.
     */
    public void bindItem(ReportViewHolder holder, final int position) {

        final PurchaseHistoryItem item = (PurchaseHistoryItem) this.items.get(position);

        if (holder.title != null) {
            holder.title.setText(item.getTitle());
        }

        if (holder.subtitle != null) {
            if (item.getSubtitle() != null) {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(item.getSubtitle());
            } else {
                holder.subtitle.setVisibility(View.GONE);
            }
        }


        if (holder.icon != null) {
            // getIconRes supplies a drawable resource id, which is set as the icon's background
            // rather than its image.
            holder.icon.setBackground(androidx.core.content.ContextCompat.getDrawable(context, item.getIconRes()));
        }

        // A new listener is installed on every bind, and the item is captured per bind, so a
        // recycled row reports the item it currently shows. The listener holder is read at click
        // time, so a listener set after binding still receives clicks.
        new TouchFadeListener(holder.itemView, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {

                if (listenerHolder != null && ListenerHolder.getListener(listenerHolder) != null) {
                    ListenerHolder.getListener(listenerHolder).onItemClick(item);
                }
                return false;
            }
        });

    }

    @Override
    public ReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but without attaching gives the row the parent's layout
        // params; RecyclerView attaches it itself.
        return new ReportViewHolder(inflater.inflate(ResourceIdsPrimary.listItem, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ReportViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.size();
    }


    public interface OnItemClickListener {
        void onItemClick(PurchaseHistoryItem item);
    }

    /**
     * Looks up its three views once per created row. Any of them may be null if the layout lacks
     * the id, which is why bindItem checks each one.
     */
    public static class ReportViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView subtitle;

        public ReportViewHolder(final View v) {
            super(v);
            icon = v.findViewById(ResourceIds.icon);
            title = v.findViewById(ResourceIds.title);
            subtitle = v.findViewById(ResourceIds.subtitle);
        }
    }

    public static class ListenerHolder {
        public OnItemClickListener listener;

        public static OnItemClickListener getListener(ListenerHolder holder) {
            return holder.listener;
        }

        public static void setListener(ListenerHolder holder, OnItemClickListener listener) {
            holder.listener = listener;
        }
    }

}
