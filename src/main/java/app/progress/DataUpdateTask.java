/*
 * Computes the course progress off the main thread, compares it with the stored row and writes
 * only a changed value. onPostExecute then maps the outcome code to one callback on the main
 * thread. mode and type are copied into fields in doInBackground so that onPostExecute can report
 * them.
 */
package app.progress;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import app.billing.ProgressStore;
import app.storage.Database;
import app.storage.ProgressDatabase;

/**
 * Last step of a course-progress load: after the pulled records are merged into the user database,
 * recomputes the course's progress for one app type and stores it in ProgressDatabase.totalProgress
 * (course, app). Params: course (mode), app type, load code. Reports skipped (no context or course),
 * failed (no database) or completed, with needsMigration true when the stored value changed.
 */
public class DataUpdateTask extends AsyncTask<Integer, Void, Integer> {
    public interface Callback {
        boolean onItemSkipped(int mode, int type);

        boolean onItemFailed(int mode, int type);

        boolean onItemCompleted(int mode, int type, boolean needsMigration);
    }

    private static final int SKIPPED = 0, FAILED = 1, UNCHANGED = 2, CHANGED = 3;

    /**
     * Held weakly so the running task does not keep the Context alive; a Context that has already
     * been collected ends in SKIPPED.
     */
    public final WeakReference<Context> contextRef;
    public Callback callback;
    public int mode, type;

    public DataUpdateTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public Integer doInBackground(Integer... params) {
        mode = params[0];
        type = params[1];
        Context context = contextRef.get();
        // A mode of 0 or less counts as no course.
        if (context == null || mode <= 0) {
            return SKIPPED;
        }
        Database db = ProgressDatabase.getInstance(context);
        if (db == null || !db.isReady()) {
            return FAILED;
        }
        float progress = new ProgressStore().queryProgress(context, mode, type);
        // A NaN or infinite result is stored as 0, so the table only receives finite values from
        // here.
        if (Float.isNaN(progress) || Float.isInfinite(progress)) {
            progress = 0;
        }
        // -1 stands for no stored row, so a missing row always differs from a non-negative
        // progress and leads to a write.
        float stored = -1;
        Cursor cursor = db.rawQuery("SELECT progress FROM totalProgress WHERE course = " + mode + " AND app = " + type);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                stored = cursor.getFloat(0);
            }
            cursor.close();
        }
        // Uses an exact float comparison: stored 0.5 against computed 0.5 returns UNCHANGED and
        // writes nothing, so the timestamp keeps the time of the last actual change.
        if (stored == progress) {
            return UNCHANGED;
        }
        ContentValues cv = new ContentValues();
        cv.put("course", mode);
        cv.put("app", type);
        cv.put("progress", progress);
        cv.put("timestamp", System.currentTimeMillis());
        // Updates the (course, app) row first and inserts only when no row was updated, so
        // repeated runs do not add a second row for the same pair.
        if (db.update("totalProgress", cv, "course = ? AND app = ? ", new String[]{String.valueOf(mode), String.valueOf(type)}) == 0) {
            db.insert("totalProgress", null, cv);
        }
        return CHANGED;
    }

    @Override
    public void onPostExecute(Integer result) {
        if (callback == null) {
            return;
        }
        if (result == SKIPPED) {
            callback.onItemSkipped(mode, type);
        } else if (result == FAILED) {
            callback.onItemFailed(mode, type);
        } else {
            // UNCHANGED also lands here, with needsMigration false; the callbacks' boolean results
            // are not read.
            callback.onItemCompleted(mode, type, result == CHANGED);
        }
    }
}
