/*
 * Shows each WordItem of the list as a chip inflated from item_word_chip, with the item's text set
 * on the chip's TextViewCustom as HTML. The adapter keeps the list it was given, so later changes
 * to that list show only after the caller notifies the adapter.
 */
package app.chips;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.dutch.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.model.WordItem;

/**
 * The words of one rule group on the rules end screen, each a chip showing the word's coloured
 * representation (HTML).
 */
public class ChipWordAdapter extends RecyclerView.Adapter<ChipWordAdapter.ChipHolder> {

    public static class ChipHolder extends RecyclerView.ViewHolder {
        public final TextViewCustom text;

        public ChipHolder(View itemView) {
            super(itemView);
            // Looked up once per holder, so binding only sets the text.
            text = itemView.findViewById(R.id.chipText);
        }
    }

    public final Context context;
    public final ArrayList<WordItem> items;

    public ChipWordAdapter(Context context, ArrayList<WordItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ChipHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView attaches the view itself, so it is not attached here; the parent only
        // supplies layout params.
        return new ChipHolder(LayoutInflater.from(context).inflate(R.layout.item_word_chip, parent, false));
    }

    @Override
    public void onBindViewHolder(ChipHolder holder, int position) {
        holder.text.setTextHtml(items.get(position).getText());
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }
}
