/*
 * Shows the levels of one LessonInfo as RecyclerView rows for a single category and a type of 2 or
 * 3. Type 2 reads item counts from WordsDatabase and type 3 from PhrasesDatabase. Each row's look
 * comes from an integer state that GameProgress keeps per category, type, lesson and level:
 * resolveIcon turns states 1 and 2 into a visible checkbox, and states 3, 4 and 5 into an icon in
 * the lock view. Ticking a box writes state 2 and unticking writes state 1, while taps and long
 * presses hand downloads to ResourceDownloader. Its completion callbacks call notifyItemChanged so
 * the row rebinds from the new state.
 */
package app.ui.levels;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ResourceDownloader;
import com.norvotix.widgets.textview.TextViewCustom;

import com.norvotix.activities.AuthOnboardingActivity;

import lessons.LessonInfo;

import app.media.TouchFadeListener;

import dialogs.MessageDialog;
import dialogs.MessageDialog2;

import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import app.billing.GameProgress;
import app.billing.ProgressStore;
import app.billing.SubscriptionManager;

import app.storage.Database;
import app.storage.PhrasesDatabase;
import app.storage.WordsDatabase;

import compat.ColorUtils;

import java.util.ArrayList;

public class LevelAdapter extends RecyclerView.Adapter<LevelAdapter.LevelViewHolder> {

    public final LayoutInflater inflater;
    public final Context context;
    /**
     * Category key passed with type, lesson id and level id to every GameProgress, ProgressStore
     * and ResourceDownloader call.
     */
    public final Integer categoryId;
    /**
     * Must be non-null, because bindItem unboxes it in a switch; values other than 2 or 3 skip the
     * checkbox setup, so those rows get no count text and no check listener.
     */
    public final Integer type;

    /**
     * May stay null; the checkbox listeners test it before calling onDataChanged.
     */
    public DataChangeListener listener;
    /**
     * Passed to every state lookup. applyAction overwrites it from SubscriptionManager, so rows
     * bound after a tap use the refreshed value.
     */
    public boolean isPremium;
    public final LessonInfo data;
    /**
     * Shared GameProgress used by binding, resolveIcon and the long-press handlers; applyAction
     * and canSelectMore build their own instances instead.
     */
    public final GameProgress unlockManager;
    /**
     * Subtitle colour for selected rows; inactiveColor is the default set on every bind and
     * restored on untick.
     */
    public final int activeColor;
    public final int inactiveColor;
    /**
     * Set on the first applyAction so ResourceDownloader.setContext runs only once per adapter.
     */
    public boolean initialized = false;

    public void setListener(DataChangeListener listener) {
        this.listener = listener;
    }


    /**
     * Called after each checkbox change in a type 2 or type 3 row, whether it was ticked or
     * unticked.
     */
    public interface DataChangeListener {
        void onDataChanged();
    }

    /**
     * Both colours are resolved once here rather than per bind. The untick path casts context to
     * AuthOnboardingActivity, so that is the context type needed when the minimum-levels dialog
     * can appear.
     */
    public LevelAdapter(Context context, Integer categoryId, LessonInfo data, Integer type, boolean isPremium)

    {
        this.context = context;
        this.categoryId = categoryId;
        this.data = data;
        this.type = type;
        this.isPremium = isPremium;
        unlockManager = new GameProgress(context);
        inflater = LayoutInflater.from(context);
        activeColor = ColorUtils.getColor(context, ColorIds.levelActive);
        inactiveColor = ColorUtils.getColor(context, ColorIds.levelInactive);
    }


    /**
     * Looks up every child view once by ResourceIds. A recycled holder keeps whatever an earlier
     * bind set on these views until bindItem sets them again.
     */
    public static class LevelViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout containerView;
        public final View rootView;
        public final TextViewCustom titleView;
        public final TextViewCustom countView;
        public final ImageView iconView;
        public final ImageView lockView;
        public final TextViewCustom subtitleView;
        public final ProgressBar progressStart;
        public final ProgressBar progressEnd;
        public final ProgressBar progressMiddle;
        public final ProgressBar progressTop;
        public final ProgressBar progressCenter;
        public final CheckBox checkBox;

        public LevelViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(ResourceIds.levelRoot);
            titleView = itemView.findViewById(ResourceIds.levelTitle);
            countView = itemView.findViewById(ResourceIds.levelCount);
            checkBox = itemView.findViewById(ResourceIds.levelCheckbox);
            iconView = itemView.findViewById(ResourceIds.levelIcon);
            lockView = itemView.findViewById(ResourceIds.levelLock);
            subtitleView = itemView.findViewById(ResourceIds.levelSubtitle);
            containerView = itemView.findViewById(ResourceIds.levelContainer);
            progressCenter = itemView.findViewById(ResourceIds.levelProgressCenter);
            progressStart = itemView.findViewById(ResourceIds.levelProgressStart);
            progressMiddle = itemView.findViewById(ResourceIds.levelProgressMiddle);
            progressEnd = itemView.findViewById(ResourceIds.levelProgressEnd);
            progressTop = itemView.findViewById(ResourceIds.levelProgressTop);
        }
    }


    @Override
    public LevelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View view = inflater.inflate(ResourceIdsPrimary.levelItem, parent, false);
        return new LevelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LevelViewHolder holder, int position) {
        bindItem(holder, position);
    }


    /**
     * Sets defaults, then runs type-specific checkbox and count setup. It then sets the checkbox
     * or lock icon, the row tap handling and the progress bars. Each step that reads a state
     * re-queries GameProgress instead of caching it.
     */
    public void bindItem(LevelViewHolder holder, int position) {
        final LessonInfo.LevelItem item = data.getLevels().get(position);
        // Only the first row shows rootView; every other position hides it with GONE, so it takes
        // no layout space.
        if (position == 0) {
            holder.rootView.setVisibility(View.VISIBLE);
        } else {
            holder.rootView.setVisibility(View.GONE);
        }
        holder.titleView.setText(item.getTitle());
        // Defaults before the switch so a recycled holder starts unselected. The subtitle is the
        // 1-based position in local digits, e.g. position 0 shows 1.
        holder.subtitleView.setTextColor(inactiveColor);
        holder.iconView.setImageResource(DrawableIds.levelIconDefault);
        holder.subtitleView.setText(AppUtils.toLocalDigits(context, position + 1));
        switch (type) {
            case 2: {
                // queryItemCount returns 0 on any failure or missing row, and a zero count leaves
                // countView untouched.
                Integer itemCount = queryItemCount(type, item.getId());
                if (itemCount > 0) {
                    holder.countView.setText(context.getResources().getString(StringIds.levelWordCount, String.valueOf(itemCount)));
                }
                holder.checkBox.setButtonDrawable(DrawableIds.levelCheckbox);

                // The stored selection decides the initial tick, subtitle colour and icon; marked
                // items get the marked variants of the selected and plain icons.
                if (unlockManager.isSelected(categoryId, 2, data.getId(), item.getId(), isPremium)) {
                    holder.checkBox.setChecked(true);
                    holder.subtitleView.setTextColor(activeColor);
                    if (item.isMarked()) {
                        holder.iconView.setImageResource(DrawableIds.levelIconMarkedSelected);
                    } else {
                        holder.iconView.setImageResource(DrawableIds.levelIconSelected);
                    }
                    holder.subtitleView.setText(AppUtils.toLocalDigits(context, position + 1));
                } else {
                    holder.checkBox.setChecked(false);
                    if (item.isMarked()) {
                        holder.iconView.setImageResource(DrawableIds.levelIconMarked);
                    }
                }

                // The long press that starts a download is attached only for states 1 and 2, the
                // same states in which resolveIcon shows the checkbox.
                int downloadState = unlockManager.getState(categoryId, 2, data.getId(), item.getId(), isPremium);
                if (downloadState == 2 || downloadState == 1) {
                    holder.iconView.setOnLongClickListener(view -> onType2LongPress(item, holder, view));
                }


                // Ticking stores state 2. Unticking stores state 1 but first asks canSelectMore.
                // Example: levels A and B are ticked; unticking B counts two in state 2, so no
                // dialog. Unticking A then counts one, so the dialog shows, and closing it
                // re-ticks A, which runs this listener again and stores 2.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            unlockManager.setState(categoryId, 2, data.getId(), item.getId(), 2);
                            if (item.isMarked()) {
                                holder.iconView.setImageResource(DrawableIds.levelIconMarkedSelected);
                            } else {
                                holder.iconView.setImageResource(DrawableIds.levelIconSelected);
                            }
                            holder.subtitleView.setTextColor(activeColor);
                            holder.subtitleView.setText(AppUtils.toLocalDigits(context, position + 1));
                        }
                        else {
                            if (canSelectMore(categoryId, 2)) {
                                ((AuthOnboardingActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MessageDialog infoDialog = new MessageDialog();
                                        infoDialog.setCloseListener(new MessageDialog.CloseListener() {
                                            @Override
                                            public void onClose() {
                                                holder.checkBox.setChecked(true);
                                            }
                                        });
                                        // Here the close listener is registered before show; in
                                        // the type 3 branch it is registered after show.
                                        infoDialog.show(context, context.getString(StringIds.minLevelsTitle), context.getString(StringIds.minLevelsMessage), context.getString(StringIds.minLevelsButton));
                                    }
                                });
                            }
                            // Runs whether or not the dialog appeared; a later re-tick from the
                            // dialog reverses it through the isChecked branch.
                            unlockManager.setState(categoryId, 2, data.getId(), item.getId(), 1);
                            if (item.isMarked()) {
                                holder.iconView.setImageResource(DrawableIds.levelIconMarked);
                            } else {
                                holder.iconView.setImageResource(DrawableIds.levelIconDefault);
                            }
                            holder.subtitleView.setTextColor(inactiveColor);
                            holder.subtitleView.setText(AppUtils.toLocalDigits(context, position + 1));
                        }
                        // Notified after both branches, so observers see each tick and untick,
                        // including the re-tick from the dialog.
                        if (listener != null) {
                            listener.onDataChanged();
                        }
                    }
                });
                break;
            }
            // Mirrors case 2, with counts from PhrasesDatabase shown through the levelPhraseCount
            // string.
            case 3: {
                Integer itemCount = queryItemCount(type, item.getId());
                if (itemCount > 0) {
                    holder.countView.setText(context.getResources().getString(StringIds.levelPhraseCount, String.valueOf(itemCount)));
                }

                holder.checkBox.setButtonDrawable(DrawableIds.levelCheckbox);

                if (unlockManager.isSelected(categoryId, 3, data.getId(), item.getId(), isPremium)) {
                    holder.checkBox.setChecked(true);
                    holder.subtitleView.setTextColor(activeColor);
                    if (item.isMarked()) {
                        holder.iconView.setImageResource(DrawableIds.levelIconMarkedSelected);
                    } else {
                        holder.iconView.setImageResource(DrawableIds.levelIconSelected);
                    }
                    holder.subtitleView.setText(AppUtils.toLocalDigits(context, position + 1));
                } else {
                    holder.checkBox.setChecked(false);
                    if (item.isMarked()) {
                        holder.iconView.setImageResource(DrawableIds.levelIconMarked);
                    }
                }
                // As in case 2, the long press is added only for states 1 or 2 and routes to
                // onType3LongPress.
                int downloadState = unlockManager.getState(categoryId, 3, data.getId(), item.getId(), isPremium);
                if (downloadState == 2 || downloadState == 1) {
                    holder.iconView.setOnLongClickListener(view -> onType3LongPress(item, holder, view));
                }
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            unlockManager.setState(categoryId, 3, data.getId(), item.getId(), 2);
                            if (item.isMarked()) {
                                holder.iconView.setImageResource(DrawableIds.levelIconMarkedSelected);
                            } else {
                                holder.iconView.setImageResource(DrawableIds.levelIconSelected);
                            }
                            holder.subtitleView.setTextColor(activeColor);
                            holder.subtitleView.setText(AppUtils.toLocalDigits(context, position + 1));
                        } else {
                            // Same minimum-selection check as type 2, counted over type 3 states
                            // only.
                            if (canSelectMore(categoryId, 3)) {
                                ((AuthOnboardingActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MessageDialog infoDialog = new MessageDialog();
                                        infoDialog.show(context, context.getString(StringIds.minLevelsTitle), context.getString(StringIds.minLevelsMessage), context.getString(StringIds.minLevelsButton));
                                        infoDialog.setCloseListener(new MessageDialog.CloseListener() {
                                            @Override
                                            public void onClose() {
                                                holder.checkBox.setChecked(true);
                                            }
                                        });
                                    }
                                });
                            }
                            // Stores the untick before the icon and colour revert; the plain icon
                            // set next is replaced at once by the marked-or-plain choice below.
                            unlockManager.setState(categoryId, 3, data.getId(), item.getId(), 1);
                            holder.iconView.setImageResource(DrawableIds.levelIconDefault);
                            if (item.isMarked()) {
                                holder.iconView.setImageResource(DrawableIds.levelIconMarked);
                            } else {
                                holder.iconView.setImageResource(DrawableIds.levelIconDefault);
                            }
                            holder.subtitleView.setTextColor(inactiveColor);
                            holder.subtitleView.setText(AppUtils.toLocalDigits(context, position + 1));
                        }
                        if (listener != null) {
                            listener.onDataChanged();
                        }
                    }
                });
                break;
            }
        }
        // Shows either the checkbox or the state icon, using the state stored at this moment.
        updateCheckState(holder.checkBox, holder.lockView, data, item);
        // Tags the top bar with a key built from the ids, e.g. type 2, category 7, lesson 3, level
        // 5 gives 2_7_3_5_bar.
        holder.progressTop.setTag(type + "_" + categoryId + "_" + data.getId()
                + "_" + item.getId() + "_bar");

        // On a row tap, a row showing the checkbox toggles it, which fires the checkbox listener.
        // Otherwise network type 0 shows the unavailable message. Type 1 asks for confirmation and
        // runs applyAction only from the secondary button, and any other non-zero type runs
        // applyAction directly.
        new TouchFadeListener(holder.containerView, true).setClickFilter(new TouchFadeListener.TouchFilter() {

            @Override
            public boolean accept(View v) {
                int icon = resolveIcon(data, item);
                if (icon == 0) {
                    holder.checkBox.toggle();
                }
                else if (AppUtils.getNetworkType(context) != 0) {

                    if (AppUtils.getNetworkType(context) == 1) {

                        MessageDialog2 confirmDialog = new MessageDialog2(context);
                        confirmDialog.show(context.getResources().getString(StringIds.actionConfirmTitle),
                                context.getResources().getString(StringIds.actionConfirmMessage),
                                context.getResources().getString(StringIds.actionConfirmPrimary),
                                context.getResources().getString(StringIds.actionConfirmSecondary), true);

                        confirmDialog.setChoiceListener(new MessageDialog2.ChoiceListener() {

                            @Override
                            public boolean onPrimary() {
                                return false;
                            }

                            @Override
                            public boolean onSecondary() {
                                // Uses the holder's position at tap time rather than the bound
                                // position, so the refresh after download targets the row's
                                // current slot.
                                applyAction(categoryId, type, data.getId(), item.getId(), holder.getBindingAdapterPosition());
                                return false;
                            }
                        });
                    } else {
                        applyAction(categoryId, type, data.getId(), item.getId(), holder.getBindingAdapterPosition());
                    }
                }
                else {
                    MessageDialog infoDialog = new MessageDialog();
                    infoDialog.showMessage(context, context.getString(StringIds.actionUnavailableTitle), context.getString(StringIds.actionUnavailableMessage));
                }

                // Re-reads the state after the tap so a state written synchronously shows at once
                // in the checkbox and lock view.
                updateCheckState(holder.checkBox, holder.lockView, data, item);
                return false;
            }
        });
        // Rows in state 1 or 2 show three stacked bars fed cumulative values. For example,
        // progress {0.2, 0.3, 0.1} gives start 0.3, middle 0.4 and end 0.1. Other states hide them
        // and show progressCenter instead.
        int downloadState = resolveIcon(data, item);
        if (downloadState == 0) {
            holder.progressCenter.setVisibility(View.GONE);
            float[] progress = new ProgressStore().queryLevelProgress(context, categoryId, type, String.valueOf(item.getId()));
            AppUtils.animateProgress(holder.progressStart, progress[0] + progress[2]);
            AppUtils.animateProgress(holder.progressMiddle, progress[1] + progress[2]);
            AppUtils.animateProgress(holder.progressEnd, progress[2]);
        } else {
            holder.progressCenter.setVisibility(View.VISIBLE);
            holder.progressStart.setVisibility(View.GONE);
            holder.progressMiddle.setVisibility(View.GONE);
            holder.progressEnd.setVisibility(View.GONE);
        }

        // Rows in state 4 get a click filter that offers an unlock dialog. Its secondary button
        // opens the unlock screen only when the context is a MainActivity.
        if (resolveIcon(data, item) == DrawableIds.levelIconLocked) {
            new TouchFadeListener(holder.containerView, true).setClickFilter(new TouchFadeListener.TouchFilter() {

            @Override
            public boolean accept(View v) {
                MessageDialog2 confirmDialog = new MessageDialog2(context);

                confirmDialog.show(context.getString(StringIds.lockedLevelTitle),
                        context.getString(StringIds.lockedLevelMessage),
                        context.getString(StringIds.lockedLevelPrimary),
                        context.getString(StringIds.lockedLevelSecondary), true);

                confirmDialog.setChoiceListener(new MessageDialog2.ChoiceListener() {

                    @Override
                    public boolean onPrimary() {
                        return false;
                    }

                    @Override
                    public boolean onSecondary() {

                        if (context instanceof MainActivity) {
                            ((MainActivity) context).showUnlockScreen();
                        }
                        return false;
                    }
                });
                return false;
            }
        });

        }
    }


    /**
     * Refreshes isPremium from SubscriptionManager using the stored key, then acts on the current
     * state. State 3 cancels the download, and state 5 starts one that refreshes adapterPosition
     * when done. Any other state does nothing.
     */
    public void applyAction(int categoryId, Integer type, Integer lessonId, Integer levelId, int adapterPosition) {
        if (!initialized) {
            initialized = true;
            // The downloader singleton is fetched here with the isPremium value held before the
            // refresh below.
            ResourceDownloader.getInstance(context, isPremium).setContext(context);
        }

        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(context);
        int prefsKey = AppUtils.getOrCreateStoredValue(context);
        isPremium = subscriptionManager.isCurrentStatusActive(prefsKey);


        // A fresh GameProgress reads the state so the decision uses the value stored now, with the
        // just-refreshed premium flag.
        GameProgress progress = new GameProgress(context);
        int downloadState = progress.getState(categoryId, type, lessonId, levelId, isPremium);
        switch (downloadState) {
            case 3: {
                ResourceDownloader.getInstance(context, isPremium).cancelDownload(type, categoryId, lessonId, levelId);
                break;
            }

            case 5: {
                ResourceDownloader.getInstance(context, isPremium).startDownload(type, categoryId, lessonId, levelId, () -> refreshItem(adapterPosition));
                break;
            }
        }

    }

    /**
     * Rebinds one row; it is the callback given to startDownload from applyAction.
     */
    public final void refreshItem(int adapterPosition) {
        notifyItemChanged(adapterPosition);
    }


    @Override
    public int getItemCount() {
        // A null levels list is treated as empty, so the adapter shows no rows instead of failing.
        if (data.getLevels() == null) return 0;
        return data.getLevels().size();
    }

    /**
     * Icon 0 means the row is selectable: the checkbox shows and the lock image is cleared and
     * hidden. Any other icon replaces the checkbox in the lock view.
     */
    public final void updateCheckState(CheckBox checkBox, ImageView lockView, LessonInfo data, LessonInfo.LevelItem item) {
        int icon = resolveIcon(data, item);
        if (icon == 0) {
            checkBox.setVisibility(View.VISIBLE);
            lockView.setImageResource(0);
            lockView.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.GONE);
            lockView.setImageResource(icon);
            lockView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Maps the stored state to a drawable: 1 and 2 give 0 (checkbox shown), 3
     * levelIconDownloading, 4 levelIconLocked, 5 levelIconDownload. Any other value also gives 0,
     * so unknown states behave like selectable ones.
     */
    public final int resolveIcon(LessonInfo data, LessonInfo.LevelItem id) {
        int downloadState = unlockManager.getState(categoryId, type, data.getId(), id.getId(), isPremium);
        switch (downloadState) {
            case 1:
            case 2:
                return 0;
            case 3:
                return DrawableIds.levelIconDownloading;
            case 4:
                return DrawableIds.levelIconLocked;
            case 5:
                return DrawableIds.levelIconDownload;
        }
        return 0;
    }

    /**
     * Reads NumberItems from the first row of Category for the level, using the words database for
     * type 2 and the phrases database for type 3. Another type, a null cursor, no rows or any
     * exception all give 0.
     */
    public final Integer queryItemCount(Integer type, Integer levelId) {
        try {
            Database database = null;

            switch (type) {
                case 2:
                    database = WordsDatabase.getInstance(context);
                    break;

                case 3:
                    database = PhrasesDatabase.getInstance(context);
                    break;
            }

            if (database != null) {
                // The level id is concatenated into the SQL text rather than bound as an argument.
                Cursor cursor = database.query("Select NumberItems from Category where LevelID = " + levelId);

                if (cursor != null) {
                    int count = 0;
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        count = cursor.getInt(0);
                    }

                    // The cursor is closed before returning on the normal path; the exception path
                    // skips this close.
                    cursor.close();

                    return count;
                }
            }

        } catch (Exception ex) {
        }
        return 0;
    }

    // True while fewer than two levels of this type are selected.
    public final boolean canSelectMore(int categoryId, int type) {
        // Counts only rows in state 2 whose access is 1, or every state-2 row when isPremium is
        // set. Example: two ticked rows, one with access 0 and not premium, count as 1, so the
        // result is true.
        int countOn = 0;
        GameProgress progressManager = new GameProgress(context);
        ArrayList<GameProgress.LevelState> states = progressManager.getStates(categoryId, type);
        for (GameProgress.LevelState state : states) {
            if (state.getState() == 2 && (state.getAccess() == 1 || isPremium)) {
                ++countOn;
            }
        }
        return countOn < 2;
    }

    /**
     * Writes state 5 before starting the download, so a rebind during the download no longer shows
     * the checkbox. Level id 1 also triggers downloadLevelDb for the type and category. Returning
     * false tells Android the long click was not consumed.
     */
    public final boolean onType2LongPress(LessonInfo.LevelItem item, LevelViewHolder holder, View v) {
        unlockManager.setState(categoryId, 2, data.getId(), item.getId(), 5);
        if (item.getId() == 1) {
            ResourceDownloader.getInstance(context, isPremium).downloadLevelDb(2, categoryId);
        }
        ResourceDownloader.getInstance(context, isPremium).startDownload(2, categoryId, data.getId(), item.getId(), () -> refreshHolderType2(holder));
        return false;
    }

    /**
     * Looks up the holder's position when the download callback runs, so it refreshes whatever
     * slot the holder is bound to then.
     */
    public final void refreshHolderType2(LevelViewHolder holder) {
        notifyItemChanged(holder.getBindingAdapterPosition());
    }

    /**
     * Same flow as onType2LongPress, using type 3 for the state write, the level database download
     * and the level download.
     */
    public final boolean onType3LongPress(LessonInfo.LevelItem item, LevelViewHolder holder, View v) {
        unlockManager.setState(categoryId, 3, data.getId(), item.getId(), 5);
        if (item.getId() == 1) {
            ResourceDownloader.getInstance(context, isPremium).downloadLevelDb(3, categoryId);
        }
        ResourceDownloader.getInstance(context, isPremium).startDownload(3, categoryId, data.getId(), item.getId(), () -> refreshHolderType3(holder));
        return false;
    }

    /**
     * Like refreshHolderType2, it uses the holder's position when the type 3 download callback
     * runs.
     */
    public final void refreshHolderType3(LevelViewHolder holder) {
        notifyItemChanged(holder.getBindingAdapterPosition());
    }
}
