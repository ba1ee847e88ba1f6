/*
 * Each item of an untyped list is shown as a chip, with its text and clickability taken from a
 * WordItem2 when it is bound. A tap is reported only if a listener is set and the item is enabled
 * at that moment. The chip's current binding position is passed on, not the position it had when
 * bound.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.dutch.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.model.WordItem2;

/**
 * Letter chips of the listen-and-fill game; a tap reports the chip's position.
 */
public class WordChipAdapter extends RecyclerView.Adapter<WordChipAdapter.ChipHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public static class ChipHolder extends RecyclerView.ViewHolder {
        public final LinearLayout layout;
        public final TextViewCustom text;

        public ChipHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.chipLayout);
            text = itemView.findViewById(R.id.chipText);
        }
    }

    public final Context context;
    /**
     * A raw list, so each element is cast to WordItem2 on bind. An element of another type throws
     * ClassCastException there.
     */
    public final ArrayList items;
    /**
     * Read at each tap, not at bind, so it can be set or replaced after the chips are shown.
     */
    public ItemClickListener itemClickListener;

    public WordChipAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public ChipHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChipHolder(LayoutInflater.from(context).inflate(R.layout.item_word_chip, parent, false));
    }

    @Override
    public void onBindViewHolder(final ChipHolder holder, int position) {
        final WordItem2 item = (WordItem2) items.get(position);
        holder.text.setText(item.getText());
        // Clickability is set on the inner layout, while the tap listener sits on the whole item
        // view.
        holder.layout.setClickable(item.isEnabled());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The enabled flag is read again at tap time, so changing it on the bound item
                // takes effect without a rebind.
                if (itemClickListener != null && item.isEnabled()) {
                    itemClickListener.onItemClick(v, holder.getBindingAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }
}
