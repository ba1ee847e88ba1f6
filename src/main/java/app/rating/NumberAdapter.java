/*
 * Renders the row of score cells and shows which cell is under the finger or already chosen. Each
 * cell has two overlapping text views: label shows the pressed look inside a highlighted
 * container, and badge shows the normal or current look. setSelection stores the selected index
 * together with a pressed flag and rebinds every cell, so the previously marked cell returns to
 * its plain style. Cells that are not selected get rounded end shapes at the first and last
 * positions, and these ends are mirrored for right-to-left languages.
 */
package app.rating;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class NumberAdapter extends RecyclerView.Adapter<NumberAdapter.NumberViewHolder> {

    public final Context context;
    public final LayoutInflater inflater;
    public final ArrayList<String> items;
    /**
     * Index of the marked cell; -1 from RatingFragment marks no cell.
     */
    public int selectedIndex;
    /**
     * True while the finger is held on selectedIndex, which shows the pressed look; false shows
     * the chosen-but-released look.
     */
    public boolean selected = false;

    public NumberAdapter(Context context, ArrayList<String> items, int selectedIndex) {
        this.context = context;
        this.items = items;
        this.selectedIndex = selectedIndex;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Both views get the same text, so switching between the two looks only changes which view is
     * visible.
     */
    public void bind(NumberViewHolder holder, int position) {

        holder.label.setText(items.get(position));
        holder.badge.setText(items.get(position));

        if (selectedIndex == position) {
            if (selected) {
                holder.label.setVisibility(View.VISIBLE);
                holder.badge.setVisibility(View.INVISIBLE);
                holder.container.setBackground(ContextCompat.getDrawable(context, DrawableIds.npsNumberSelectedBackground));
            } else {

                // Released selection: the badge uses the current-score background and the
                // container stays transparent.
                holder.label.setVisibility(View.INVISIBLE);
                holder.badge.setVisibility(View.VISIBLE);
                holder.badge.setBackground(ContextCompat.getDrawable(context, DrawableIds.npsNumberCurrentBackground));
                holder.container.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
            }

        } else {
            holder.label.setVisibility(View.INVISIBLE);
            holder.badge.setVisibility(View.VISIBLE);

            // Example: with 11 items the left end is 0 and the right end is 10; in a right-to-left
            // language position 10 gets the first-cell shape and position 0 the last-cell shape.
            int min = 0;
            int max = items.size() - 1;
            if (AppUtils.isRtlLanguage(context)) {
                min = max;
                max = 0;
            }

            if (position == min) {
                holder.badge.setBackground(ContextCompat.getDrawable(context, DrawableIds.npsNumberFirstBackground));
            } else if (position == max) {
                holder.badge.setBackground(ContextCompat.getDrawable(context, DrawableIds.npsNumberLastBackground));
            } else {
                holder.badge.setBackgroundColor(ContextCompat.getColor(context, ColorIds.npsNumberBackground));
            }
            // The container is reset on every non-selected bind because recycled holders may still
            // carry the selected background.
            holder.container.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        }
    }

    @Override
    public @NonNull
    NumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NumberViewHolder(inflater.inflate(ResourceIdsPrimary.npsNumberItem, parent, false));
    }

    public void setSelection(int selectedIndex, boolean selected) {
        // Returning early when nothing changed avoids rebinding every cell on each touch move over
        // the same cell.
        if (this.selectedIndex == selectedIndex && this.selected == selected) return;
        this.selectedIndex = selectedIndex;
        this.selected = selected;
        // A full rebind is needed because both the old and the new selected cells change
        // appearance.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull NumberViewHolder holder, int position) {
        bind(holder, position);
    }

    public static class NumberViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout container;
        public final TextViewCustom label;
        public final TextViewCustom badge;

        public NumberViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(ResourceIds.npsNumberContainer);
            label = itemView.findViewById(ResourceIds.npsNumberSelected);
            badge = itemView.findViewById(ResourceIds.npsNumber);
        }
    }
}
