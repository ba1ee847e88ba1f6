package app.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.norvotix.utils.AppPreferences;

import java.util.ArrayList;

import app.phrases.PhraseFileResolver;
import app.storage.Database;
import app.storage.UserDataDatabase;

/**
 * Per-course record of the old-progress transfer (user database table OldPhrases: courseID,
 * lastTimestamp, status), which ActivitySync keeps up to date, and the flowers waiting in the old
 * account (the transfer count and the part of it already transferred).
 * Statuses, as the rewards screen shows them: 0 selectable, 1 selected, 2 waiting, 3 transferred.
 */
public class RewardsManager {

    /**
     * The time of the last answer already applied for the course, 0 when none was.
     */
    public long getLastTimestamp(Context context, int courseId) {
        return readLong(UserDataDatabase.getInstance(context), "lastTimestamp", courseId);
    }

    public long getLastRewardTime(Context context, int courseId) {
        return getLastTimestamp(context, courseId);
    }

    /**
     * The stored transfer status of the course, 0 when it has no row.
     */
    public int getRewardState(Database db, int courseId) {
        return (int) readLong(db, "status", courseId);
    }

    /**
     * Upsert keyed by courseID, as ActivitySync.updateCourseStatus does.
     */
    public void saveRewardState(Database db, int courseId, long lastTimestamp, int status) {
        if (db == null) return;
        ContentValues cv = new ContentValues();
        cv.put("courseID", courseId);
        cv.put("lastTimestamp", lastTimestamp);
        cv.put("status", status);
        if (db.update("OldPhrases", cv, "courseID = ? ", new String[]{String.valueOf(courseId)}) == 0) {
            db.insert("OldPhrases", null, cv);
        }
    }

    /**
     * Sets the status of the course's row and keeps its timestamp.
     */
    public void setCourseStatus(Context context, int courseId, int status) {
        Database db = UserDataDatabase.getInstance(context);
        saveRewardState(db, courseId, readLong(db, "lastTimestamp", courseId), status);
    }

    /**
     * The activity keys (phrase file names) of the installed courses, as the cloud stores the old
     * answers under "activity/v_1/<key>".
     */
    public ArrayList<String> getActivityKeys(Context context) {
        ArrayList<String> keys = new ArrayList<>();
        PhraseFileResolver resolver = new PhraseFileResolver();
        for (int courseId : new CompletedCourses(context).getCourseIds()) {
            String key = resolver.getPhraseFileName(courseId);
            if (key != null && !keys.contains(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * Flowers found in the old account and not transferred yet.
     */
    public int getFlowersAmount(Context context) {
        return Math.max(0, AppPreferences.getFlowersTransferCount(context) - AppPreferences.getFlowersTransferCountTransferred(context));
    }

    /**
     * Flowers already transferred from the old account.
     */
    public int getTransferredFlowers(Context context) {
        return AppPreferences.getFlowersTransferCountTransferred(context);
    }

    public void setFlowersTransferCount(Context context, int value) {
        AppPreferences.setFlowersTransferCount(context, value);
    }

    public void setFlowersTransferredCount(Context context, int value) {
        AppPreferences.setFlowersTransferCountTransferred(context, value);
    }

    /**
     * 3 once everything found was transferred, 2 while a transfer runs, else 0.
     */
    public int getFlowersStatus(Context context, boolean loading) {
        int transferred = AppPreferences.getFlowersTransferCountTransferred(context);
        if (transferred > 0 && getFlowersAmount(context) == 0) {
            return 3;
        }
        return loading ? 2 : 0;
    }

    private long readLong(Database db, String column, int courseId) {
        long value = 0;
        if (db == null || !db.isReady()) {
            return value;
        }
        Cursor cursor = db.database.rawQuery("SELECT " + column + " FROM OldPhrases WHERE courseID = ?", new String[]{String.valueOf(courseId)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getLong(0);
            }
            cursor.close();
        }
        return value;
    }
}
