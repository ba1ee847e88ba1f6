package models;

import android.content.Context;

import app.task.TaskHelper;

/**
 * One row of today's task list (TaskHelper.buildItems, shown by app.adapter.LessonAdapter): its
 * type (1 header, 5 premium, 6 challenge, 7 extra, others tasks), text, reward counts, icon, state
 * (0/1 pending, 2 in progress, 3 done or unavailable), lock, progress percent and the stored task.
 */
public class ReviewItem {

    public int id;
    public int type;
    public String titleHtml;
    public String subtitle;
    public int[] counts;
    public int iconRes;
    public int state;
    public boolean locked;
    public int progress;
    public TaskHelper.ProgressData task;

    public ReviewItem(int type) {
        this.id = type;
        this.type = type;
    }

    public ReviewItem(int type, String titleHtml, int[] counts, int iconRes, int state, boolean locked, int progress) {
        this(type);
        this.titleHtml = titleHtml;
        this.counts = counts;
        this.iconRes = iconRes;
        this.state = state;
        this.locked = locked;
        this.progress = progress;
    }

    /** 1 header, 3 challenge and extra rows, 0 task rows. */
    public int getViewType() {
        if (type == 1) return 1;
        if (type == 6 || type == 7) return 3;
        return 0;
    }

    public String getSubtitle(Context context) {
        return subtitle != null ? subtitle : "";
    }
}
