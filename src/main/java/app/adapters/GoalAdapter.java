/*
 * Goal rows reuse ItemAdapter's settings layout and Holder. The toggle, arrow and link are hidden
 * when a row is created, since goal rows never use them. Each bind then fills the icon, title and
 * description and shows the check on a selected goal. The adapter never changes selection itself.
 * The listener gets the goal and its position, must update the goals' flags and then notify the
 * adapter.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.goals.GoalItem;
import app.res2.ResourceIdsPrimary;

/**
 * The daily goal list: icon, title, description and a mark on the selected goal. A tap hands the
 * goal and its row to the listener, which stores the choice and updates the marks. In compact mode
 * the descriptions are left out.
 */
public class GoalAdapter extends RecyclerView.Adapter<ItemAdapter.Holder> {

    public interface GoalClickListener {
        void onGoalClick(GoalItem goal, int position);
    }

    public final Context context;
    public final ArrayList<GoalItem> goals;
    public final boolean compact;
    public GoalClickListener listener;

    public GoalAdapter(Context context, ArrayList<GoalItem> goals, boolean compact) {
        this.context = context;
        this.goals = goals;
        this.compact = compact;
    }

    public void setGoalClickListener(GoalClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ItemAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemAdapter.Holder holder = new ItemAdapter.Holder(LayoutInflater.from(context).inflate(ResourceIdsPrimary.settingsItem, parent, false));
        // Hidden only here, and no bind shows them again, so recycled rows keep them hidden.
        holder.toggle.setVisibility(View.GONE);
        holder.arrow.setVisibility(View.GONE);
        holder.link.setVisibility(View.GONE);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ItemAdapter.Holder holder, int position) {
        final GoalItem goal = goals.get(position);
        holder.icon.setImageResource(goal.getIconRes());
        holder.title.setText(goal.getTitle());
        holder.summary.setText(goal.getDescription());
        holder.summary.setVisibility(compact ? View.GONE : View.VISIBLE);
        // INVISIBLE keeps the check's space, so titles line up on selected and unselected rows.
        holder.check.setVisibility(goal.isSelected() ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // The goal comes from bind time, but the position is read at tap time, so it
                // reflects any moves since then.
                listener.onGoalClick(goal, holder.getBindingAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list must not be null; unlike the other chip adapters, there is no guard here.
        return goals.size();
    }
}
