/*
 * Lists feedback entries in a single layout, labelling and colouring each by its status and
 * spacing rows by their place in the list. APPROVED entries show the comment as the body; every
 * other status shows the reported text struck through, with any comment placed in a separate view.
 */
package app.adapters2;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.models.FeedbackItem;
import app.res2.ColorIds;
import app.res2.DimenIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.viewholders.FeedbackViewHolder;

public class FeedbackAdapter extends RecyclerView.Adapter {

    public final Context context;
    public final LayoutInflater inflater;

    public final ArrayList<FeedbackItem> items;

    public FeedbackAdapter(Context context, ArrayList<FeedbackItem> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is only recycled for the same position
        // and settings such as the strike-through flag never carry over to another row.
        return position;
    }

    @Override
    public FeedbackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(ResourceIdsPrimary.feedbackItem, parent, false);
        return new FeedbackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((FeedbackViewHolder) holder, position);
    }

    public void bindItem(FeedbackViewHolder holder, int position) {
        FeedbackItem item = items.get(holder.getBindingAdapterPosition());

        holder.textView.setText(item.text);

        // Status is compared ignoring case; any value other than APPROVED takes the rejected
        // branch.
        if (item.status.equalsIgnoreCase("APPROVED")) {
            holder.commentView.setVisibility(View.GONE);

            holder.statusView.setText(context.getResources().getString(StringIds.statusApproved));
            holder.statusView.setTextColor(context.getColor(ColorIds.statusApproved));

            holder.bodyView.setText(item.comment);
        } else {
            if ((item.comment != null) && !item.comment.isEmpty()) {
                holder.commentView.setVisibility(View.VISIBLE);
                holder.commentView.setText(item.comment);
            }

            // GPT_REJECTED gets its own label; every other non-approved status uses the generic
            // rejected label.
            holder.statusView.setText(context.getResources().getString(
                    (item.status.equalsIgnoreCase("GPT_REJECTED") ? StringIds.statusGptRejected : StringIds.statusRejected)
            ));

            holder.statusView.setTextColor(context.getColor(ColorIds.statusRejected));

            holder.bodyView.setText(item.reported);

            holder.bodyView.setPaintFlags(holder.bodyView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // Padding follows position: with three rows, row 0 gets the top padding plus item spacing
        // below, row 1 gets spacing below and row 2 none; a single row gets only the top padding.
        if (holder.getBindingAdapterPosition() == 0) {
            holder.itemView.setPadding(0, context.getResources().getDimensionPixelSize(DimenIds.listTopPadding), 0,
                    (getItemCount() > 1 ? context.getResources().getDimensionPixelSize(DimenIds.itemSpacing) : 0));
        } else if (holder.getBindingAdapterPosition() < getItemCount() - 1) {
            holder.itemView.setPadding(0, 0, 0, context.getResources().getDimensionPixelSize(DimenIds.itemSpacing));
        } else {
            holder.itemView.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
