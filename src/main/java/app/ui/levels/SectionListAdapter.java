/*
 * An outer RecyclerView adapter of sections (LessonInfo). Each row has a checkbox and a nested
 * list of levels backed by LevelAdapter. The checkbox state is read from GameProgress, and
 * toggling it rewrites the statuses of that section's levels. suppressCallbacks is raised around
 * every programmatic setChecked so the change listener ignores it. Ticking a section that has
 * status-5 levels depends on the network type: type 0 shows a message and reverts the tick, type 1
 * asks for confirmation through SectionDialogCallback, and any other value applies the tick at
 * once, which starts downloads.
 */
package app.ui.levels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.GameProgress;

import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ResourceDownloader;

import dialogs.MessageDialog2;
import dialogs.MessageDialog;

import lessons.LessonInfo;

import java.util.ArrayList;

public class SectionListAdapter extends RecyclerView.Adapter {
    private final Context context;
    /**
     * Package-private so that SectionDialogCallback can pass it back into applyToLevels.
     */
    final Integer courseId;
    private final ArrayList levels;
    final Integer unitId;
    private final LayoutInflater inflater;
    private boolean enabled;
    /**
     * Shared by all rows and by SectionDialogCallback. While it is true, onCheckChanged returns
     * without acting.
     */
    boolean suppressCallbacks = false;

    public SectionListAdapter(Context context, Integer courseId, ArrayList levels, Integer unitId, boolean enabled) {
        this.context = context;
        this.courseId = courseId;
        this.levels = levels;
        this.unitId = unitId;
        this.enabled = enabled;
        this.inflater = LayoutInflater.from(context);
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder
    {
        final CheckBox checkBox;
        final RecyclerView levelList;

        public SectionViewHolder(@NonNull View v) {
            super(v);
            checkBox = v.findViewById(ResourceIds.section_checkbox);
            levelList = v.findViewById(ResourceIds.section_levels_recycler);
        }
    }

    @NonNull @Override
    public SectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = inflater.inflate(ResourceIdsPrimary.item_section, parent, false);
        return new SectionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
        bindSection((SectionViewHolder) h, position);
    }

    @Override
    public int getItemCount() {
        return levels == null ? 0 : levels.size();
    }

    /**
     * Only affects rows bound after this call; nothing is redrawn here.
     */
    public void setEnabled2(boolean enabled) {
        this.enabled = enabled;
    }

    public void bindSection(SectionViewHolder holder, int bindingAdapterPosition) {
        final LessonInfo section = (LessonInfo) levels.get(bindingAdapterPosition);

        // A new inner adapter is built on every bind, each with its own copy of the enabled flag.
        LevelAdapter levelAdapter = new LevelAdapter(context, courseId, section, unitId, enabled);

        levelAdapter.setListener(new LevelAdapter.DataChangeListener() {
            // After the inner list changes level data, the section checkbox is re-read from stored
            // progress.
            @Override public void onDataChanged() { syncCheckbox(holder, section);}
        });

        // Inner recycler
        holder.levelList.setLayoutManager(new LinearLayoutManager(context));
        holder.levelList.setAdapter(levelAdapter);
        // Mark the list with the unit id
        holder.levelList.setTag("levels_recycler_app_" + unitId);

        // Initialize checkbox without triggering its listener
        suppressCallbacks = true;
        // The flag must be up before setChecked. A recycled holder still has the previous bind's
        // listener, which would otherwise fire for the old section.
        holder.checkBox.setEnabled(enabled);
        boolean checked = new GameProgress(context).isLessonChecked(courseId, unitId, section.getId());
        holder.checkBox.setChecked(checked);
        holder.checkBox.setOnCheckedChangeListener((button, isChecked) -> onCheckChanged(section, holder, button, isChecked));
        suppressCallbacks = false;
    }

    private void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Resets the checkbox to the stored state without triggering onCheckChanged.
     */
    private void syncCheckbox(SectionViewHolder holder, LessonInfo lesson) {
        boolean all = new GameProgress(context).isLessonChecked(courseId, unitId, lesson.getId());
        suppressCallbacks = true;
        holder.checkBox.setChecked(all);
        suppressCallbacks = false;
    }

    private void onCheckChanged(LessonInfo lesson, SectionViewHolder holder, CompoundButton button, boolean checked) {
        if (suppressCallbacks) {
            return;
        }

        if (checked) {
            if (hasUnlockableLevel(courseId, lesson, unitId)) {
                if (AppUtils.getNetworkType(context) == 0) {
                    MessageDialog d = new MessageDialog();
                    d.showTitledMessage(context, context.getString(StringIds.section_locked_title), context.getString(StringIds.section_locked_message));
                    // Nothing was written, so re-syncing removes the tick the user just made.
                    syncCheckbox(holder, lesson);
                } else if (AppUtils.getNetworkType(context) == 1) {
                    MessageDialog2 dialog = new MessageDialog2(context);
                    dialog.showSimple(context.getResources().getString(StringIds.section_dialog_title), context.getResources().getString(StringIds.section_dialog_message),
                            context.getResources().getString(StringIds.section_dialog_primary), context.getResources().getString(StringIds.section_dialog_secondary), true);
                    dialog.setChoiceListener(new SectionDialogCallback(this, holder, lesson));
                } else {
                    applyToLevels(courseId, lesson, unitId, true);
                }
            } else {
                applyToLevels(courseId, lesson, unitId, true);
            }
        } else {
            applyToLevels(courseId, lesson, unitId, false);
        }
    }

    /**
     * Ticking turns status 1 levels into 2 and starts a download for each status 5 level, with
     * refresh as the callback when it finishes. Unticking turns status 2 back into 1, except for
     * the section's default level. For example, statuses [1,2,5] with the second as default become
     * [2,2,5] plus one download when ticked, and [1,2,5] when unticked.
     */
    void applyToLevels(Integer courseId, LessonInfo lesson, Integer sectionId, Boolean checked) {
        GameProgress gp = new GameProgress(context);

        // A null or empty lesson writes nothing and does not redraw.
        if (lesson != null && lesson.getLevels() != null && lesson.getLevels().size() > 0) {
            int defaultLevelId = AppUtils.getDefaultLevelId(context, sectionId);
            for (LessonInfo.LevelItem item : lesson.getLevels()) {
                int status = gp.getLevelStatus(courseId, sectionId, lesson.getId(), item.getId(), enabled);
                if (checked && status == 1){
                    gp.setLevelStatus(courseId, sectionId, lesson.getId(), item.getId(), 2);
                } else if (!checked && status == 2 && item.getId() != defaultLevelId) {
                    gp.setLevelStatus(courseId, sectionId, lesson.getId(), item.getId(), 1);
                }

                if (checked && status == 5) {
                    ResourceDownloader.getInstance(context, enabled).downloadLevel(sectionId, courseId, lesson.getId(), item.getId(), () -> refresh());
                }
            }
            try {
                // Any exception from the redraw is swallowed.
                notifyDataSetChanged();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Returns true at the first level with status 5, and false for a null or empty lesson.
     */
    private boolean hasUnlockableLevel(Integer courseId, LessonInfo lesson, Integer unitId) {
        GameProgress gp = new GameProgress(context);
        if (lesson != null && lesson.getLevels() != null && lesson.getLevels().size() > 0) {
            for (LessonInfo.LevelItem item : lesson.getLevels()) {
                int status = gp.getLevelStatus(courseId, unitId, lesson.getId(), item.getId(), enabled);
                if (status == 5) {
                    return true;
                }
            }
        }
        return false;
    }
}
