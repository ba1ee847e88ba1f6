package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.dutch.R;

import java.util.ArrayList;

import models.ChipItem;

/**
 * The game circle grid: each cell a game with its icon, progress and caption; locked games
 * (state 2) are dimmed, fillers (state 3) are empty. Colour theme 2 is the dark one. A tap on a
 * game cell reports its item.
 */
public class ChipAdapter extends RecyclerView.Adapter<ChipAdapter.ChipHolder> {

    public interface ChipClickListener {
        void onChipClick(ChipItem chipItem);
    }

    public static class ChipHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final ProgressBar progress;
        public final TextView name;

        public ChipHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.gameChipIcon);
            progress = itemView.findViewById(R.id.gameChipProgress);
            name = itemView.findViewById(R.id.gameChipName);
        }
    }

    public final Context context;
    public ArrayList<ChipItem> items;
    public final int colorTheme;
    public ChipClickListener listener;

    public ChipAdapter(Context context, ArrayList<ChipItem> items, int colorTheme) {
        this.context = context;
        this.items = items;
        this.colorTheme = colorTheme;
    }

    public void setOnChipClickListener(ChipClickListener listener) {
        this.listener = listener;
    }

    public void updateItems(ArrayList<ChipItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public ChipHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChipHolder(LayoutInflater.from(context).inflate(R.layout.item_game_chip, parent, false));
    }

    @Override
    public void onBindViewHolder(final ChipHolder holder, int position) {
        final ChipItem item = items.get(position);
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if (item.getSide() > 0) {
            params.width = item.getSide();
            params.height = item.getSide();
            holder.itemView.setLayoutParams(params);
        }

        boolean filler = item.getState() == 3;
        holder.icon.setVisibility(filler ? View.INVISIBLE : View.VISIBLE);
        holder.progress.setVisibility(filler ? View.INVISIBLE : View.VISIBLE);
        holder.name.setVisibility(filler ? View.INVISIBLE : View.VISIBLE);
        holder.itemView.setOnClickListener(null);
        if (filler) return;

        if (item.getIconRes() != 0) holder.icon.setImageResource(item.getIconRes());
        holder.progress.setProgress(item.getProgress());
        holder.name.setText(item.getName());
        holder.name.setTextColor(colorTheme == 2 ? 0xFFFFFFFF : 0xFF212121);
        holder.itemView.setAlpha(item.getState() == 2 ? 0.4f : 1f);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onChipClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
}
