package app.billing;

import android.content.Context;
import android.database.Cursor;

import app.storage.UserDataDatabase;

/**
 * Per-course record of the old-progress transfer (user database table OldPhrases: courseID,
 * lastTimestamp, status), which ActivitySync keeps up to date.
 */
public class RewardsManager {

    /**
     * The time of the last answer already applied for the course, 0 when none was.
     */
    public long getLastTimestamp(Context context, int courseId) {
        long timestamp = 0;
        UserDataDatabase db = UserDataDatabase.getInstance(context);
        if (db == null) {
            return timestamp;
        }
        Cursor cursor = db.rawQuery("SELECT lastTimestamp FROM OldPhrases WHERE courseID = " + courseId);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                timestamp = cursor.getLong(0);
            }
            cursor.close();
        }
        return timestamp;
    }
}
