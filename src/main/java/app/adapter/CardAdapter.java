/*
 * Binds DayItem entries into cards whose width, text weight, colours and background follow the
 * item's selected and done flags. useAltStyle picks between the primary and secondary sets of
 * colours and drawables. animateSelected makes a selected card play a delayed scale-in each time
 * it is bound.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import compat.ColorUtils;
import app.home.model.DayItem;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIdsPrimary;
import viewholder.ItemViewHolder;

public class CardAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private final int itemWidth;
    private final boolean animateSelected;
    private final boolean useAltStyle;

    private ArrayList items;
    private Context context;

    public CardAdapter(Context context, ArrayList items, int itemWidth, boolean animateSelected, boolean useAltStyle) {
        this.context = context;
        this.items = items;
        this.itemWidth = itemWidth;
        this.animateSelected = animateSelected;
        this.useAltStyle = useAltStyle;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with the parent and attachToRoot false gives the view layout params, which
        // bindItem edits in place to set the width.
        View view = inflater.inflate(ResourceIdsPrimary.cardItem, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    private void bindItem(@NonNull ItemViewHolder holder, int position) {
        DayItem item = (DayItem) items.get(holder.getBindingAdapterPosition());

        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        // The width is reapplied on every bind, and the height from the layout is left alone.
        params.width = itemWidth;
        holder.itemView.setLayoutParams(params);

        holder.title.setTypeface(item.isSelected() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.title.setText(item.getTitle());

        // Selected picks the text colour and bold type, while done picks the background. The two
        // flags are independent, so a card can be selected, done, both or neither.
        if (useAltStyle) {
            holder.title.setTextColor(ColorUtils.getColor(context, item.isSelected() ? ColorIds.primarySelectedText : ColorIds.primaryText));
            holder.background.setBackground(ColorUtils.getDrawable(context, item.isDone() ? DrawableIds.primaryHighlight : DrawableIds.primaryNormal));
        } else {
            holder.title.setTextColor(ColorUtils.getColor(context, item.isSelected() ? ColorIds.secondarySelectedText : ColorIds.secondaryText));
            holder.background.setBackground(ColorUtils.getDrawable(context, item.isDone() ? DrawableIds.secondaryHighlight : DrawableIds.secondaryNormal));
        }

        if (animateSelected && item.isSelected()) {
            // Scales from 0 to 110% about the card's centre. With a 500 ms start offset and a 500
            // ms duration it ends 1 s after the bind. The card then returns to its normal size
            // because no fill-after is set. Each rebind of a selected card, such as scrolling it
            // back into view, plays the animation again.
            ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1.1f, 0, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(500);
            scaleAnimation.setStartOffset(500);
            scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            holder.background.startAnimation(scaleAnimation);
        }
    }
}
