/*
 * Looks up the four text views of a report timeline row once, so FeedbackAdapter can fill them on
 * each bind without searching the layout again.
 */
package app.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.dutch.R;

/** A report timeline row of app.adapters2.FeedbackAdapter: part, status, reported text and comment. */
public class FeedbackViewHolder extends RecyclerView.ViewHolder {
    /**
     * Any view missing from the inflated layout is left null by findViewById.
     */
    public final TextView textView, statusView, bodyView, commentView;

    public FeedbackViewHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.feedbackText);
        statusView = itemView.findViewById(R.id.feedbackStatus);
        bodyView = itemView.findViewById(R.id.feedbackBody);
        commentView = itemView.findViewById(R.id.feedbackComment);
    }
}
