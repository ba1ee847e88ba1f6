/*
 * Shows rule results as square cells, itemWidth on each side. Each cell has an icon picked by the
 * result's type and an HTML label giving its match count. mode chooses between two label strings.
 * Clicks go to a listener kept in a lazily created holder that is read at tap time.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.media.TouchFadeListener;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.review.model.RuleResult;
import viewholder.ItemViewHolder;

public class LevelAdapter extends RecyclerView.Adapter {

    private int mode;
    private Context context;
    private ArrayList items;
    private LayoutInflater inflater;
    private int itemWidth;

    public LevelAdapter(Context context, int mode, ArrayList items, int itemWidth) {
        this.mode = mode;
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.itemWidth = itemWidth;
    }

    public interface OnLevelClickListener {
        void onItemClick(RuleResult item);
    }

    private ListenerHolder holder;
    private static class ListenerHolder {
        private OnLevelClickListener listener;
    }

    private ListenerHolder ensureHolder() {
        if (holder == null) {
            holder = new ListenerHolder();
        }
        return holder;
    }

    public void setListener(OnLevelClickListener listener) {
        ensureHolder().listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(ResourceIdsPrimary.ruleLevelItem, parent, false);
        // Width and height both come from itemWidth, which makes the cells square.
        view.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemWidth));
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RuleResult item = (RuleResult) items.get(holder.getBindingAdapterPosition());

        ImageView icon = holder.itemView.findViewById(ResourceIds.levelIcon);
        TextViewCustom label = holder.itemView.findViewById(ResourceIds.levelLabel);

        // Types 1, 2 and 3 each have their own icon. Any other type, including 0, gets the fourth.
        icon.setImageResource(item.getType() == 1 ? DrawableIds.levelIconA : item.getType() == 2 ? DrawableIds.levelIconB : item.getType() == 3 ? DrawableIds.levelIconC : DrawableIds.levelIconD);

        // mode 2 selects one string and any other mode the other. Both receive the text colour and
        // the match count as format arguments, so a result with 4 matches passes "4". The label is
        // rendered as HTML.
        label.setTextHtml(context.getResources().getString(mode == 2 ? StringIds.labelCountA : StringIds.labelCountB, AppUtils.getTextColor(context), String.valueOf(item.getMatches().size())));

        TouchFadeListener touchListener = new TouchFadeListener(holder.itemView, true);
        touchListener.setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                // The listener is read at tap time, so one set after binding still receives the
                // click. With none set, the tap is ignored.
                if (LevelAdapter.this.holder != null && LevelAdapter.this.holder.listener != null) {
                    LevelAdapter.this.holder.listener.onItemClick(item);
                }

                return false;
            }
        });
    }
}
