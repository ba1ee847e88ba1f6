/*
 * Shows a list of word groups where each row is a "/title/" heading above a nested RecyclerView of
 * word chips. onCreateViewHolder inflates the row, and ChipHolder caches its title view.
 * onBindViewHolder passes the work to bindChips. On every bind, bindChips builds a new chips
 * layout manager and a new ChipWordAdapter for the group at the holder's position. Each element of
 * items is cast to WordGroup when it is bound.
 */
package app.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chips.ChipWordAdapter;
import app.wordlists.WordGroup;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;

import java.util.ArrayList;

public class ChipAdapter extends RecyclerView.Adapter<ChipAdapter.ChipHolder> {

    public final Context context;
    public final LayoutInflater inflater;
    /**
     * This is the caller's list, held as given, and every element must be a WordGroup.
     */
    public ArrayList items;

    public ChipAdapter(Context context, ArrayList wordGroups) {
        items = wordGroups;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void bindChips(ChipHolder holder, int position) {
        // The group is looked up through getBindingAdapterPosition instead of the position
        // argument, and the words further down use the same lookup. For example, a group titled
        // "ab" shows "/ab/".
        holder.title.setText("/" + ((WordGroup) items.get(holder.getBindingAdapterPosition())).getTitle() + "/");
        RecyclerView chips = holder.itemView.findViewById(ResourceIds.chipsList);
        // Holders are reused, so old chip views are cleared before the new layout manager and
        // adapter are attached.
        chips.removeAllViewsInLayout();

        // Chips run horizontally with scrolling turned off, so the nested list does not scroll by
        // itself inside the outer list. The resolver returns CENTER_VERTICAL for every chip
        // position.
        RecyclerView.LayoutManager chipsLayoutManager = ChipsLayoutManager.newBuilder(context)
                .setChildGravity(Gravity.TOP)
                .setScrollingEnabled(false)
                .setGravityResolver(new IChildGravityResolver() {
                    @Override
                    public int getItemGravity(int position) {
                        return Gravity.CENTER_VERTICAL;
                    }
                })
                .setOrientation(ChipsLayoutManager.HORIZONTAL)
                .setRowStrategy(ChipsLayoutManager.STRATEGY_DEFAULT)
                .withLastRow(true)
                .build();

        chips.setLayoutManager(chipsLayoutManager);
        chips.suppressLayout(true);
        chips.setAdapter(new ChipWordAdapter(context, ((WordGroup) items.get(holder.getBindingAdapterPosition())).getWords()));
    }

    @Override
    public ChipHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(ResourceIdsPrimary.wordGroupLayout, parent, false);
        return new ChipHolder(v);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Every position returns its own view type, so RecyclerView never hands one row's holder to
     * another position, and each row inflates its own view.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(ChipHolder holder, int position) {
        bindChips(holder, position);
    }

    public static class ChipHolder extends RecyclerView.ViewHolder {
        public final TextView title;

        public ChipHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(ResourceIds.groupTitle);
        }
    }
}
