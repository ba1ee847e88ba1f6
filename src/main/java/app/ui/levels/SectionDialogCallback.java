/*
 * Handles the two buttons of the confirmation dialog that SectionListAdapter opens when a section
 * with downloadable levels is ticked. The primary button unticks the checkbox again. The secondary
 * button applies the tick to the section's levels.
 */
package app.ui.levels;

import dialogs.MessageDialog2;

import lessons.LessonInfo;

public class SectionDialogCallback implements MessageDialog2.ChoiceListener {
    private final SectionListAdapter adapter;
    private final SectionListAdapter.SectionViewHolder holder;
    private final LessonInfo lesson;
    public SectionDialogCallback(SectionListAdapter adapter, SectionListAdapter.SectionViewHolder holder, LessonInfo lesson) {this.adapter = adapter;
        this.holder = holder;
        this.lesson = lesson;
    }
    @Override public boolean onPrimary() {
        // Raising the adapter's flag around setChecked makes onCheckChanged ignore this
        // programmatic untick.
        adapter.suppressCallbacks = true;
        holder.checkBox.setChecked(false);
        adapter.suppressCallbacks = false;
        return false;
    }
    @Override public boolean onSecondary() {
        // adapter.unitId is passed as the section id, matching the adapter's own calls.
        adapter.applyToLevels(adapter.courseId, lesson, adapter.unitId, true);
        return false;
    }
}
