/*
 * Shows numbers as a grid of equal square cells, followed by one extra invisible cell. The
 * constructor fixes cellSize once. It uses the caller's value in landscape when the grid mode is
 * not 1, and a dimension resource otherwise. onCreateViewHolder applies that size as both the
 * width and height of each cell container. bindCell shows the number for positions inside the list
 * and hides the container for the trailing position.
 */
package app.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.NumberEntry;
import app.res2.DimenIds;
import app.res2.IntegerRes;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;

import java.util.ArrayList;

public class NumberGridAdapter extends RecyclerView.Adapter<NumberGridAdapter.NumberHolder> {

    public final LayoutInflater inflater;
    public final ArrayList values;
    /**
     * This is the pixel edge length of every cell, chosen once in the constructor. A different
     * orientation takes effect only through a new adapter.
     */
    public final int cellSize;

    public NumberGridAdapter(Context context, ArrayList values, int cellSize) {
        this.values = values;
        inflater = LayoutInflater.from(context);

        // The given cell size applies only in landscape when the grid mode is not 1
        int orientation = context.getResources().getConfiguration().orientation;
        // Example: landscape with landscapeGridMode 2 keeps the passed cellSize. Portrait, or
        // landscape with mode 1, ignores the argument and uses numberCellSize.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE
                && context.getResources().getInteger(IntegerRes.landscapeGridMode) != 1) {
            this.cellSize = cellSize;
        } else {
            this.cellSize = context.getResources().getDimensionPixelSize(DimenIds.numberCellSize);
        }
    }

    public void bindCell(NumberHolder holder, int position) {
        // Only the trailing extra position fails this test. With 5 values, positions 0–4 show
        // numbers and position 5 is hidden. INVISIBLE keeps the cell's space in the grid.
        if (values.size() > position) {
            // Visibility is set explicitly because a holder that last showed the hidden cell can
            // be rebound to a real number.
            holder.container.setVisibility(View.VISIBLE);
            holder.label.setText(String.valueOf(((NumberEntry) values.get(position)).getNumber()));
        } else {
            holder.container.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public NumberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(ResourceIdsPrimary.numberCellLayout, parent, false);

        NumberHolder holder = new NumberHolder(view);
        View root = holder.itemView.findViewById(ResourceIds.cellContainer);
        ViewGroup.LayoutParams params = root.getLayoutParams();
        // Both width and height get cellSize, which overrides whatever size the layout file gave
        // the container.
        params.width = cellSize;
        params.height = cellSize;
        root.setLayoutParams(params);
        return holder;
    }

    // One extra cell beyond the values, shown invisible
    @Override
    public int getItemCount() {
        return values.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single view type, so any holder can serve any position, including the hidden
        // one. That is why bindCell sets visibility in both branches.
        return 1;
    }

    @Override
    public void onBindViewHolder(NumberHolder holder, int position) {
        bindCell(holder, position);
    }

    public static class NumberHolder extends RecyclerView.ViewHolder {
        public final TextView label;
        public final LinearLayout container;

        public NumberHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(ResourceIds.cellLabel);
            container = itemView.findViewById(ResourceIds.cellContainer);
        }
    }
}
