package holders;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res2.ResourceIds;

/** A reward row: icon, title, status text, a check box to pick it and a spinner while it moves. */
public class ItemViewHolder extends RecyclerView.ViewHolder {
    public final ImageView icon;
    public final TextView title;
    public final TextView description;
    public final CheckBox check;
    public final ProgressBar progress;

    public ItemViewHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(ResourceIds.rewardItemIcon);
        title = itemView.findViewById(ResourceIds.rewardItemTitle);
        description = itemView.findViewById(ResourceIds.rewardItemDescription);
        check = itemView.findViewById(ResourceIds.rewardItemCheck);
        progress = itemView.findViewById(ResourceIds.rewardItemProgress);
    }
}
