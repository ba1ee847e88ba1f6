package viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res2.R;

/** Cell with a title over a background view (day cards, rule and achievement cells). */
public class ItemViewHolder extends RecyclerView.ViewHolder {

    public final TextView title;
    public final View background;

    public ItemViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.cardTitle);
        background = itemView.findViewById(R.id.cardBackground);
    }
}
