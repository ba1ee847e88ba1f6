/*
 * Lists lesson review items using four layouts chosen by each item's view type. Binding depends on
 * item.type: type 1 binds nothing, and types 6 and 7 are filled straight from the item. Every
 * other type is filled from progress recorded today or shown as a loading animation, and then a
 * TaskHelper refresh is started for it. timestamp holds today's day number, set at construction
 * and again in updateItems, and it decides whether stored progress is current. Clicks reach the
 * listener through a lazily created holder that is read at click time.
 */
package app.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.media.TouchFadeListener;
import models.ReviewItem;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.task.TaskHelper;

public class LessonAdapter extends RecyclerView.Adapter {

    public interface OnLessonActionListener {
        void onStatusChanged(int type);
        void onItemClick(ReviewItem item);
    }

    private final Context context;
    private final LayoutInflater inflater;
    private ArrayList items;

    /**
     * Despite its name this field is the holder, not the listener. Click handlers test it and then
     * its listener field, so clicks before setListener are ignored.
     */
    private ListenerHolder listener;
    private static class ListenerHolder {
        private OnLessonActionListener listener;
    }

    private final boolean showHint;
    private final boolean isCompact;

    /**
     * bindItem uses this day number to tell whether item.task is from today. Only the constructor
     * and updateItems set it, so an open list keeps the value from its last update.
     */
    private long timestamp;

    public void setListener(OnLessonActionListener listener) {
        ensureListenerHolder().listener = listener;
    }

    private ListenerHolder ensureListenerHolder() {
        if (listener == null) {
            listener = new ListenerHolder();
        }
        return listener;
    }

    public LessonAdapter(Context context, boolean showHint, ArrayList items) {
        this.context = context;
        this.showHint = showHint;
        this.isCompact = AppUtils.checkActivityState(context);
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        timestamp = AppUtils.getTodayDayNumber();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return ((ReviewItem) items.get(position)).getViewType();
    }

    @NonNull
    @Override
    public LessonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutRes;
        // View types 0, 3 and 1 have their own layouts. Any other value, including 2, falls back
        // to the default layout.
        if (viewType == 0)
            layoutRes = ResourceIdsPrimary.lessonItemMain;
        else if (viewType == 3)
            layoutRes = ResourceIdsPrimary.lessonItemAlt;
        else if (viewType == 1)
            layoutRes = ResourceIdsPrimary.lessonItemHeader;
        else
            layoutRes = ResourceIdsPrimary.lessonItemDefault;
        return new LessonViewHolder(inflater.inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((LessonViewHolder) holder, position);
    }

    public class LessonViewHolder extends RecyclerView.ViewHolder {

        public View container;
        public TextViewCustom title;
        public View extraView;
        public ImageView icon;
        public ImageView statusIcon;

        public TextViewCustom countA;
        public TextViewCustom countB;
        public TextViewCustom countC;
        public ImageView arrowA;
        public TextViewCustom countD;
        public ImageView arrowB;

        public View lockView;
        public TextViewCustom subtitle;
        public LottieAnimationView animIdle;
        public LottieAnimationView animDone;
        public ProgressBar progress;
        public View footer;

        public LessonViewHolder(@NonNull View itemView) {
            super(itemView);

            container = itemView.findViewById(ResourceIds.lessonContainer);
            title = itemView.findViewById(ResourceIds.lessonTitle);
            extraView = itemView.findViewById(ResourceIds.lessonExtra);
            icon = itemView.findViewById(ResourceIds.lessonIcon);
            statusIcon = itemView.findViewById(ResourceIds.lessonStatusIcon);
            countA = itemView.findViewById(ResourceIds.lessonCountA);
            countB = itemView.findViewById(ResourceIds.lessonCountB);
            countC = itemView.findViewById(ResourceIds.lessonCountC);
            arrowA = itemView.findViewById(ResourceIds.lessonArrowA);
            countD = itemView.findViewById(ResourceIds.lessonCountD);
            arrowB = itemView.findViewById(ResourceIds.lessonArrowB);
            lockView = itemView.findViewById(ResourceIds.lessonLock);
            subtitle = itemView.findViewById(ResourceIds.lessonSubtitle);
            animIdle = itemView.findViewById(ResourceIds.lessonAnimIdle);
            animDone = itemView.findViewById(ResourceIds.lessonAnimDone);
            progress = itemView.findViewById(ResourceIds.lessonProgress);
            footer = itemView.findViewById(ResourceIds.lessonFooter);
        }
    }

    public void updateItems(ArrayList newItems) {
        // This swaps the list reference instead of editing the old list, and notifyDataSetChanged
        // rebinds every row. The day number is refreshed first, so those binds compare against
        // today.
        this.items = newItems;
        this.timestamp = AppUtils.getTodayDayNumber();
        notifyDataSetChanged();
    }

    private void bindItem(@NonNull LessonViewHolder holder, int ind) {

        int position = holder.getBindingAdapterPosition();
        final ReviewItem item = (ReviewItem) items.get(position);
        // type holds the item's id, not item.type, and it is the value passed to refresh.
        int type = item.id;
        int viewType = item.getViewType();

        switch (item.type) {
            // Type 1 rows return with no views touched, so they show whatever the inflated or
            // recycled view already holds.
            case 1:
                break;
            case 6:
            case 7:
                // extra items are filled without loading progress
                fillViewHolder(holder, item);
                break;
            default:

                // swaps the subtitle for the idle animation once the item is filled
                Runnable animateRunnable = new Runnable() {
                    @Override
                    public void run() {
                        int current = holder.getBindingAdapterPosition();
                        // The row may have been recycled or removed during the 150 ms delay.
                        // NO_POSITION, or a different item at that position, means the swap
                        // belongs to another bind.
                        if (current == RecyclerView.NO_POSITION || items.get(current) != item) {
                            return;
                        }
                        holder.subtitle.setVisibility(View.INVISIBLE);
                        holder.animIdle.setVisibility(View.VISIBLE);
                        holder.animIdle.playAnimation();
                    }
                };

                // Created on the thread running the bind, which is the UI thread. A posted
                // runnable is not cancelled, so it does nothing once the row shows another item.
                Handler hidePendingRes = new Handler();

                // fill from today's progress data if present, otherwise show the loading animation
                if (item.type != 0 && item.task != null && item.task.day == timestamp) {
                    // Type 0 items always take the loading branch. Example: with timestamp 19000,
                    // a task whose day is 19000 is filled at once, and 150 ms later its subtitle
                    // is swapped for the idle animation. A task from day 18999, or no task at all,
                    // shows the loading animation instead.
                    fillViewHolder(holder, item);
                    hidePendingRes.postDelayed(animateRunnable, 150);
                } else {
                    // In the loading state, title, lock and subtitle are made invisible, not
                    // removed, so the row keeps its size. The extra view is removed from layout,
                    // and animDone plays as the placeholder.
                    holder.title.setVisibility(View.INVISIBLE);
                    holder.lockView.setVisibility(View.INVISIBLE);
                    holder.subtitle.setVisibility(View.INVISIBLE);
                    holder.animDone.setVisibility(View.VISIBLE);
                    holder.animDone.playAnimation();
                    holder.extraView.setVisibility(View.GONE);
                }

                // reload the progress for this item
                TaskHelper taskHelper = new TaskHelper(context);
                // The refresh starts for every item that reaches this branch, whether it was just
                // filled or left loading. It receives item.locked, showHint and the item's id.
                taskHelper.setCacheEntry(new TaskHelper.CacheEntry() {});
                taskHelper.refresh(context, item.locked, showHint, type);

                return;
        }
    }

    private void fillViewHolder(@NonNull LessonViewHolder holder, final ReviewItem item) {

        holder.title.setVisibility(View.VISIBLE);
        // The extra view is shown only for type 6.
        holder.extraView.setVisibility(item.type == 6 ? View.VISIBLE : View.GONE);

        holder.lockView.setVisibility(View.VISIBLE);
        holder.subtitle.setVisibility(View.VISIBLE);

        holder.subtitle.setText(item.getSubtitle(context));
        holder.title.setTextHtml(item.titleHtml);

        holder.icon.setImageResource(item.iconRes);
        // The order of checks matters. Locked or type 5 wins over any state, then state 3, then
        // states 0 and 1. Anything else, for example an unlocked type 2 item in state 2, gets the
        // in-progress icon.
        holder.statusIcon.setImageResource(
                (item.locked || item.type == 5) ? DrawableIds.statusLocked :
                (item.state == 3) ? DrawableIds.statusCompleted :
                (item.state == 1 || item.state == 0) ? DrawableIds.statusPending :
                DrawableIds.statusInProgress);

        // counts needs at least four entries. The first two are always shown. The third and
        // fourth, with their arrows, are made invisible when zero so the row keeps its spacing.
        // When counts is null these views keep what they last showed.
        if (item.counts != null) {
            holder.countA.setText(String.valueOf(item.counts[0]));
            holder.countB.setText(String.valueOf(item.counts[1]));
            holder.countC.setText(String.valueOf(item.counts[2]));
            holder.countD.setText(String.valueOf(item.counts[3]));
            holder.countD.setVisibility(item.counts[3] > 0 ? View.VISIBLE : View.INVISIBLE);
            holder.arrowB.setVisibility(item.counts[3] > 0 ? View.VISIBLE : View.INVISIBLE);
            holder.countC.setVisibility(item.counts[2] > 0 ? View.VISIBLE : View.INVISIBLE);
            holder.arrowA.setVisibility(item.counts[2] > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        // Only some layouts contain a progress bar; in the others this field is null.
        if (holder.progress != null)
            holder.progress.setProgress(item.progress);

        // Stops and hides both animations so a row that was loading, or was recycled from a
        // loading row, shows the filled content. The delayed runnable in bindItem brings the idle
        // animation back afterwards.
        holder.animIdle.cancelAnimation();
        holder.animIdle.setVisibility(View.INVISIBLE);
        holder.animDone.cancelAnimation();
        holder.animDone.setVisibility(View.INVISIBLE);

        // The footer is hidden for the two extra types, 6 and 7.
        holder.footer.setVisibility((item.type == 6 || item.type == 7) ? View.GONE : View.VISIBLE);

        // A tap on the extra view reports the item's type, and a tap on the container reports the
        // item itself. Both look up the holder at tap time.
        TouchFadeListener touchExtraExtra = new TouchFadeListener(holder.extraView, true);
        touchExtraExtra.setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                if (listener != null &&  listener.listener != null) {
                    listener.listener.onStatusChanged(item.type);
                }
                return false;
            }
        });

        TouchFadeListener touchExtra = new TouchFadeListener(holder.container, true);
        touchExtra.setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View v) {
                if (listener != null &&  listener.listener != null) {
                    listener.listener.onItemClick(item);
                }
                return false;
            }
        });
    }
}
