package app.task;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

import app.storage.Database;
import app.storage.StatsDatabase;
import app.storage.UserDataDatabase;

/**
 * The user's course history for the profile's history screen. Nothing in the app names a server
 * source for it, so it is built from the local databases: one "course" entry (type 3) per course
 * with earnings, dated on the course's first study day (inAppDuration) and carrying the bees earned
 * in it as amount. Entries are JSON objects {type, date, amount, course_id}, newest first, in one
 * page: onLoaded reports last = true and cursor 1 (no further page).
 */
public class HistoryLoader {

    /** One history row; type 0 is the loading filler row. */
    public static class HistoryItem {
        public final int type;
        public final long date;
        public final int courseId;
        public final String title;
        public final int icon;

        public HistoryItem(int type) {
            this(0, 0, type, null, 0);
        }

        public HistoryItem(long date, int type, String title, int icon) {
            this(date, 0, type, title, icon);
        }

        public HistoryItem(long date, int courseId, int type, String title, int icon) {
            this.date = date;
            this.courseId = courseId;
            this.type = type;
            this.title = title;
            this.icon = icon;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof HistoryItem)) return false;
            HistoryItem other = (HistoryItem) o;
            return type == other.type && date == other.date && courseId == other.courseId && icon == other.icon && Objects.equals(title, other.title);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, date, courseId, title, icon);
        }
    }

    public interface HistoryLoadCallback {
        void onLoaded(boolean last, long cursor, JSONArray data);

        void onError(int code, String message);
    }

    private HistoryLoadCallback callback;

    public void setCallback(HistoryLoadCallback callback) {
        this.callback = callback;
    }

    /**
     * Loads the page after cursor (0 = first). With checkOnly an empty history is reported as
     * error 1, so callers can show the history entry only when there is something to show.
     */
    public void load(Context context, long cursor, boolean checkOnly) {
        if (callback == null) return;
        if (context == null || cursor == 1) {
            callback.onError(1, "no history");
            return;
        }
        try {
            JSONArray data = readCourses(context);
            if (checkOnly && data.length() == 0) {
                callback.onError(1, "no history");
                return;
            }
            callback.onLoaded(true, 1, data);
        } catch (JSONException e) {
            callback.onError(1, e.getMessage());
        }
    }

    private JSONArray readCourses(Context context) throws JSONException {
        JSONArray data = new JSONArray();
        Cursor cursor = UserDataDatabase.getInstance(context).rawQuery("select courseID, sum(bees) from earnings group by courseID");
        if (cursor == null) return data;
        Database stats = StatsDatabase.getInstance(context);
        java.util.ArrayList<JSONObject> entries = new java.util.ArrayList<>();
        while (cursor.moveToNext()) {
            int courseId = cursor.getInt(0);
            JSONObject item = new JSONObject();
            item.put("type", 3);
            item.put("course_id", courseId);
            item.put("amount", cursor.getInt(1));
            item.put("date", firstStudyDay(stats, courseId) * 24L * 60 * 60 * 1000);
            entries.add(item);
        }
        cursor.close();
        entries.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        for (JSONObject entry : entries) {
            data.put(entry);
        }
        return data;
    }

    /** Days since the epoch of the first recorded study day of the course; 0 when none. */
    private long firstStudyDay(Database stats, int courseId) {
        long day = 0;
        if (!stats.isReady()) return day;
        try (Cursor c = stats.database.rawQuery("select min(day) from inAppDuration where courseID = ?", new String[]{String.valueOf(courseId)})) {
            if (c.moveToFirst() && !c.isNull(0)) {
                day = c.getLong(0);
            }
        }
        return day;
    }
}
