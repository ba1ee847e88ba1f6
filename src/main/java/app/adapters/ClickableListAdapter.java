/*
 * Lists entries as tappable text labels and reports taps to one optional OnItemClickListener.
 * bindItem writes each ListEntry's value as text and tags the label with its position. Each
 * ItemHolder attaches a TouchFadeListener whose click filter passes the tap on with the holder's
 * current adapter position. Because the filter reads the listener field only at tap time,
 * setListener can be called before or after the holders are created.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.data.ListEntry;
import app.media.TouchFadeListener;

import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;

import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

public class ClickableListAdapter extends RecyclerView.Adapter<ClickableListAdapter.ItemHolder> {

    public final LayoutInflater inflater;
    public ArrayList items;
    public OnItemClickListener listener;
    /**
     * Every ItemHolder constructor overwrites this field with the label of the row it just
     * created, so it does not refer to any particular position. bindItem looks up its own label
     * instead.
     */
    public TextViewCustom label;

    public ClickableListAdapter(Context context, ArrayList values) {
        inflater = LayoutInflater.from(context);
        items = values;
    }

    public void bindItem(ItemHolder holder, int position) {
        TextViewCustom label = holder.itemView.findViewById(ResourceIds.itemLabel);
        // The tag stores the bind-time position on the label. The click path uses the holder's
        // live position instead.
        label.setText(String.valueOf(((ListEntry) items.get(position)).getValue()));
        label.setTag(position);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(ResourceIdsPrimary.clickableItemLayout, parent, false);
        return new ItemHolder(view);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        bindItem(holder, position);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * The class is an inner (non-static) class so that its click filter can read the adapter's
     * listener and label fields.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {

        public ItemHolder(View itemView) {
            super(itemView);

            label = itemView.findViewById(ResourceIds.itemLabel);

            TouchFadeListener touchFadeListener = new TouchFadeListener(itemView, true);
            touchFadeListener.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    // When no listener is set, taps are dropped here. The filter returns false in
                    // every case.
                    if (listener != null) {
                        // The position is read at tap time, so it reflects the row the holder
                        // shows now. It can be RecyclerView.NO_POSITION (-1) if the item was
                        // removed before the tap.
                        listener.onItemClick(v, getBindingAdapterPosition());
                    }
                    return false;
                }
            });
        }
    }
}
