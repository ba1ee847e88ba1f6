/*
 * Turns the category entries into one flat row list, once, in the constructor. Each category
 * becomes a one-element header array and each of its videos a two-element {category id, video}
 * array. onBindViewHolder picks the row kind by array length. The watched mark is read from
 * TutorialManager on every bind, so it reflects the stored state whenever a row is redrawn.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.media.TutorialManager;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;

/**
 * Tutorial video list: each category (TutorialManager.loadCategories) as a header row followed by
 * its videos. A video row shows whether it was watched; a tap hands its category id, row position
 * and entry to the listener.
 */
public class TutorialAdapter extends RecyclerView.Adapter<TutorialAdapter.Holder> {

    public interface OnVideoClickListener {
        void onVideoClick(int categoryID, int subcategoryPosition, TutorialManager.TutorialEntry entry);

        void onItemSelected(int subcategoryPosition, boolean freeVideo);
    }

    public final Context context;
    /** Rows: a category entry, or {category id, video entry}. */
    public final ArrayList<Object[]> rows = new ArrayList<>();
    public OnVideoClickListener listener;

    /**
     * The categories must all be TutorialEntry. Rows are built only here, so later changes to the
     * categories list are not shown. Example: two categories with 2 and 1 videos give 5 rows:
     * header, video, video, header, video.
     */
    public TutorialAdapter(Context context, ArrayList categories) {
        this.context = context;
        for (Object c : categories) {
            TutorialManager.TutorialEntry category = (TutorialManager.TutorialEntry) c;
            rows.add(new Object[]{category});
            for (Object video : category.getItems()) {
                // Storing the category id with each video spares the bind from searching back for
                // its header.
                rows.add(new Object[]{category.getId(), video});
            }
        }
    }

    public void setOnVideoClickListener(OnVideoClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(ResourceIdsPrimary.tutorialItem, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Object[] row = rows.get(position);
        // Header rows hide the mark with GONE and drop the click listener. A reused holder may
        // still carry a video's listener.
        if (row.length == 1) {
            holder.title.setText(((TutorialManager.TutorialEntry) row[0]).getName());
            holder.title.setTypeface(null, Typeface.BOLD);
            holder.watched.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
            return;
        }
        final int categoryID = (Integer) row[0];
        final TutorialManager.TutorialEntry entry = (TutorialManager.TutorialEntry) row[1];
        holder.title.setText(entry.getName());
        // Reset to NORMAL because the holder may have shown a header in bold before.
        holder.title.setTypeface(null, Typeface.NORMAL);
        // INVISIBLE keeps the mark's room, so watched and unwatched titles line up.
        holder.watched.setVisibility(new TutorialManager().isWatched(context, categoryID, entry.getId()) ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // The position is read at tap time and counts header rows too, so it indexes rows,
                // not the category's videos. In the example above, the second category's only
                // video is position 4.
                listener.onVideoClick(categoryID, holder.getBindingAdapterPosition(), entry);
            }
        });
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final View watched;

        public Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(ResourceIds.tutorialTitle);
            watched = itemView.findViewById(ResourceIds.tutorialWatched);
        }
    }
}
