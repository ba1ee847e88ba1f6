/*
 * Builds each row in code from a ProgressSummary: a header with a check box and a bold "title
 * (count)" label, and below it a container that holds one check box per subtopic while the topic
 * is expanded. The adapter changes only the expanded flag itself. For check taps it passes
 * positions and the wanted new state to the listener, which owns the state change and the redraw.
 * The items list is the caller's own object, read again on every bind.
 */
package app.handsfree;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.review.model.ProgressSummary;

/**
 * The hands-free topics with their subtopics. A topic row shows its state (0 none, 1 all, 2 some
 * subtopics chosen) and opens or closes its subtopics; checking a topic or subtopic is reported to
 * the selection listener, which updates the states and redraws the topic. Opening the last topic
 * asks for a scroll to it.
 */
public class TopicsAdapter extends RecyclerView.Adapter<TopicsAdapter.Holder> {

    /**
     * Group and child positions index items and the topic's getChildren(); the states passed are
     * only 0 or 1.
     */
    public interface SelectionListener {
        void onGroupStateChanged(int groupPosition, int state);

        void onChildStateChanged(int groupPosition, int childPosition, int state);

        void onScrollToLast();
    }

    private final Context context;
    private final int appId;
    private final ArrayList<ProgressSummary> items;
    private SelectionListener listener;

    public TopicsAdapter(Context context, int appId, ArrayList<ProgressSummary> items) {
        this.context = context;
        this.appId = appId;
        this.items = items;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        return items != null ? items.size() : 0;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(context);
    }

    @Override
    public void onBindViewHolder(@NonNull final Holder holder, int position) {
        final ProgressSummary topic = items.get(position);
        holder.title.setText(topic.getTitle() + " (" + topic.getCount() + ")");
        // Any checked-change listener is cleared first, so the setChecked call below reports
        // nothing.
        holder.check.setOnCheckedChangeListener(null);
        // Only state 1 shows checked. State 2 (some subtopics) shows unchecked at half opacity,
        // and state 0 shows unchecked at full opacity.
        holder.check.setChecked(topic.getState() == 1);
        holder.check.setAlpha(topic.getState() == 2 ? 0.5F : 1F);
        // The tap toggles the box on screen at once, but the stored state changes only through the
        // listener and shows after the topic is rebound.
        holder.check.setOnClickListener(v -> {
            // The position is read at tap time, not at bind time, because rows can move after
            // binding; NO_POSITION means the row is being removed or laid out, and the tap is
            // dropped.
            int group = holder.getBindingAdapterPosition();
            if (listener != null && group != RecyclerView.NO_POSITION) {
                // The wanted state is 0 from state 1, and 1 from state 0 or 2, so tapping a partly
                // chosen topic asks for all of its subtopics.
                listener.onGroupStateChanged(group, topic.getState() == 1 ? 0 : 1);
            }
        });
        holder.header.setOnClickListener(v -> {
            int group = holder.getBindingAdapterPosition();
            if (group == RecyclerView.NO_POSITION) {
                return;
            }
            // The expanded flag lives on the shared item, and the rebind then rebuilds or hides
            // the subtopic boxes.
            topic.setExpanded(!topic.expanded);
            notifyItemChanged(group);
            // This fires only when a topic is opened and it is the last one; with 5 topics that is
            // position 4.
            if (topic.expanded && group == items.size() - 1 && listener != null) {
                listener.onScrollToLast();
            }
        });

        // Holders are reused, so the boxes of the previously bound topic are cleared on every
        // bind.
        holder.children.removeAllViews();
        holder.children.setVisibility(topic.expanded ? View.VISIBLE : View.GONE);
        if (topic.expanded && topic.getChildren() != null) {
            // Subtopic boxes are indented by 32 dp, converted to pixels.
            int pad = (int) (32 * context.getResources().getDisplayMetrics().density);
            for (int i = 0; i < topic.getChildren().size(); i++) {
                final ProgressSummary row = topic.getChildren().get(i);
                final int child = i;
                CheckBox box = new CheckBox(context);
                box.setText(row.getTitle() + " (" + row.getCount() + ")");
                box.setPadding(pad, 0, 0, 0);
                // State 1 and state 2 both show checked.
                box.setChecked(row.getState() != 0);
                // A subtopic with count 0 is disabled and cannot be checked.
                box.setEnabled(row.getCount() > 0);
                box.setOnClickListener(v -> {
                    int group = holder.getBindingAdapterPosition();
                    if (listener != null && group != RecyclerView.NO_POSITION) {
                        // The wanted child state is 1 from state 0, and 0 from any other state.
                        listener.onChildStateChanged(group, child, row.getState() == 0 ? 1 : 0);
                    }
                });
                holder.children.addView(box);
            }
        }
    }

    /**
     * The views are built once per holder, and each bind only fills them.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        final LinearLayout header;
        final CheckBox check;
        final TextView title;
        final LinearLayout children;

        Holder(Context context) {
            super(new LinearLayout(context));
            LinearLayout root = (LinearLayout) itemView;
            root.setOrientation(LinearLayout.VERTICAL);
            root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
            header = new LinearLayout(context);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(pad, pad, pad, pad);
            check = new CheckBox(context);
            title = new TextView(context);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            header.addView(check);
            // Zero width with weight 1 lets the title take all the width the check box leaves.
            header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            children = new LinearLayout(context);
            children.setOrientation(LinearLayout.VERTICAL);
            root.addView(header);
            root.addView(children);
        }
    }
}
