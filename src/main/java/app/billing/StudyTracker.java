/*
 * Records how long a course is used each day in a stats database, keeps a per-course streak row,
 * and builds weekly and unsynced views from that data. addDuration is the main write path: it adds
 * a capped amount to the day's inAppDuration row, then to the day's inGameDuration row (reusing an
 * older row with the same cycle number before inserting), then updates the streak and asks
 * SyncManager to sync. Rows written locally get sync = 0; getUnsyncedDurations and
 * getUnsyncedStreak read those, and the mark methods set sync = 1. replaceDurationsAsync
 * overwrites cycle rows with a supplied batch on a background thread. Week data comes from
 * WeekDurationTask, whose result reaches the StudyCallback held in listenerHolder.
 */
package app.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import app.media.RemoteConfigReader;
import app.progress.SyncManager;
import app.res2.DrawableIds;
import app.storage.Database;
import app.storage.StatsDatabase;
import app.home.model.DayItem;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class StudyTracker {
    /**
     * Null until ensureListenerHolder or setListener runs; requestWeekDurations reads its callback
     * only when a result arrives, so a listener set after the request still receives it.
     */
    public StudyListenerHolder listenerHolder;

    public interface StudyCallback {
        void onResult(ArrayList list);
    }

    public static class StudyListenerHolder {
        public StudyCallback callback;
    }

    /**
     * Creates the holder on first use and returns the same instance afterwards, so setListener
     * only replaces the callback and never the holder.
     */
    public StudyListenerHolder ensureListenerHolder() {
        if (listenerHolder != null) {
            return listenerHolder;
        }

        listenerHolder = new StudyListenerHolder();
        return listenerHolder;
    }

    public void setListener(StudyCallback aCallback) {
        ensureListenerHolder().callback = aCallback;
    }

    public static class InAppDurationTracker {

        /**
         * Returns the largest duration stored for the course on the day that contains
         * currentTimestamp, using AppUtils.daysSinceEpoch as the day key; 0 when the cursor is
         * null or has no row.
         */
        public final long queryMaxDuration(Context context, int id_course, long currentTimestamp) {
            long existingDuration = 0;
            int currentDay = AppUtils.daysSinceEpoch(currentTimestamp);

            Database databaseHandler = StatsDatabase.getInstance(context);
            String query = "Select Max(duration) from inAppDuration where courseID = " + id_course + " and day = " + currentDay + " Limit 1";

            Cursor cursor = databaseHandler.rawQuery(query);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    existingDuration = cursor.getLong(0);
                }
                cursor.close();
            }
            return existingDuration;
        }

        /**
         * Each call adds at most 3,600,000 ms (one hour) to the day's total; the total itself is
         * not capped. For example, 3,000,000 already stored plus a call with 5,000,000 stores
         * 6,600,000.
         */
        public void saveDuration(Context context, int id_course, long duration) {
            if (duration > 3600000L) {
                duration = 3600000L;
            }

            long currentTime = AppUtils.getCurrentTime();
            long currentDay = AppUtils.daysSinceEpoch(currentTime);

            // The existing total and the day key both come from the same currentTime, so they
            // refer to the same day even if the call runs across midnight.
            long existingDuration = queryMaxDuration(context, id_course, currentTime);

            Database databaseHandler = StatsDatabase.getInstance(context);
            String[] args = new String[2];
            ContentValues values = new ContentValues();
            values.put("duration", existingDuration + duration);
            // Resetting sync to 0 marks the row as changed again, even if it had already been
            // synced.
            values.put("sync", 0);

            args[0] = String.valueOf(id_course);
            args[1] = String.valueOf(currentDay);

            // Update first; only when no row matched is the same ContentValues reused for the
            // insert, with the key columns added.
            int count = databaseHandler.update("inAppDuration", values, "courseID=? and day =? ", args);

            if (count == 0) {

                values.put("courseID", id_course);
                values.put("day", currentDay);

                databaseHandler.insert("inAppDuration", null, values);
            }
        }
    }

    /**
     * Reads the duration of one inGameDuration row for the course on the given day; with no ORDER
     * BY, LIMIT 1 gives whichever matching row comes first. Returns 0 when nothing matches.
     */
    public long getInGameDuration(Context context, int id_course, long currentTimestamp) {
        long existingDuration = 0;
        int currentDay = AppUtils.daysSinceEpoch(currentTimestamp);

        Database databaseHandler = StatsDatabase.getInstance(context);
        String query = "Select duration from inGameDuration where courseID = " + id_course + " and day = " + currentDay + " Limit 1";

        Cursor cursor = databaseHandler.rawQuery(query);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                existingDuration = cursor.getLong(0);
            }
            cursor.close();
        }
        return existingDuration;
    }

    /**
     * Takes the cycle of the course's most recent day row and moves to the next cycle when that
     * day is not today, wrapping after 90. For example, the latest row with cycle 90 from
     * yesterday gives 91, which becomes 1; a row with cycle 5 from today gives 5. With no rows it
     * returns 1.
     */
    public final int getCurrentCycle(Context context, int id_course) {
        int cycle = 1;

        Database databaseHandler = StatsDatabase.getInstance(context);
        String query = "Select cycle, day from inGameDuration where courseID = " + id_course + " order by day DESC Limit 1";

        Cursor cursor = databaseHandler.rawQuery(query);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                cycle = cursor.getInt(0);
                int currentDay = cursor.getInt(1);

                if (currentDay != AppUtils.getTodayDayNumber()) {
                    cycle += 1;
                }

                if (cycle > 90) {
                    cycle = 1;
                }
            }
            cursor.close();
        }
        return cycle;
    }

    /**
     * saveDuration caps its own copy of duration, so the same one-hour cap is applied again here
     * before the value is used for inGameDuration and the streak.
     */
    public void addDuration(Context context, int id_course, long duration) {
        new InAppDurationTracker().saveDuration(context, id_course, duration);
        if (duration > 3600000L) {
            duration = 3600000L;
        }

        long currentDay = AppUtils.getTodayDayNumber();
        long existingDuration = getInGameDuration(context, id_course, AppUtils.getCurrentTime());

        Database databaseHandler = StatsDatabase.getInstance(context);
        String[] args = new String[2];
        ContentValues values = new ContentValues();

        values.put("duration", existingDuration + duration);
        values.put("sync", 0);

        args[0] = String.valueOf(id_course);
        args[1] = String.valueOf(currentDay);

        // First try to add to today's row for the course.
        int count = databaseHandler.update("inGameDuration", values, "courseID=? and day =? ", args);

        // No row for today: the row holding the current cycle number is moved to today and its
        // duration overwritten. Day slots are therefore reused as the cycle counter wraps around
        // 1..90.
        if (count == 0) {

            int cycle = getCurrentCycle(context, id_course);

            values.put("day", currentDay);
            args = new String[2];
            args[0] = String.valueOf(id_course);
            args[1] = String.valueOf(cycle);

            count = databaseHandler.update("inGameDuration", values, "courseID=? and cycle =?", args);

            // Insert only when neither today's row nor a row with this cycle exists.
            if (count == 0) {

                values.put("courseID", id_course);
                values.put("cycle", cycle);
                values.put("day", currentDay);
                databaseHandler.insert("inGameDuration", null, values);
            }
        }


        // The streak is counted in whole seconds, so 90,500 ms adds 90. Syncing starts only after
        // all local writes are done.
        updateStreak(context, id_course, (int) (duration / 1000L));
        new SyncManager().syncDailyStats(context, id_course);
    }

    /**
     * Loads the stored streak (zeros when there is no row, with negative values clamped to 0) and
     * always adds in_seconds to the total. The current streak changes only on the first call of a
     * new day: if last_day was yesterday it goes up by one, otherwise it restarts at 1. For
     * example, current 3 with last_day 100 becomes 4 on day 101 but 1 on day 103.
     */
    public void updateStreak(Context context, int id_course, int in_seconds) {
        int currentDay = AppUtils.getTodayDayNumber();
        int[] streakValues = new int[4];
        /*
          streakValues[0] is best
          streakValues[1] is current
          streakValues[2] is currentDay
          streakValues[3] is total second user spend for good
         */

        Database databaseHandler = StatsDatabase.getInstance(context);
        //get current streak if exist
        String query = "Select best, last, last_day, total_d from streak where course = " + id_course;

        Cursor cursor = databaseHandler.rawQuery(query);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                streakValues[0] = Math.max(0, cursor.getInt(0));
                streakValues[1] = Math.max(0, cursor.getInt(1));
                streakValues[2] = Math.max(0, cursor.getInt(2));
                streakValues[3] = Math.max(0, cursor.getInt(3));
            }
            cursor.close();
        }
        //add current day duration
        streakValues[3] += in_seconds;

        if (streakValues[2] != currentDay) {
            if (streakValues[2] + 1 == currentDay)
                streakValues[1]++;
            else
                streakValues[1] = 1;

            streakValues[2] = currentDay;
            // Best is raised as soon as the current streak passes it; saveStreak also never lowers
            // the stored best.
            if (streakValues[0] < streakValues[1]) streakValues[0] = streakValues[1];
        }
        saveStreak(context, id_course, streakValues, 0);
    }

    /**
     * Runs loadDurations directly on the caller's thread; the task object is only used for its
     * method and is never executed.
     */
    public ArrayList getWeekDurations(Context context, long startWeekTimeMillis, long endWeekTimeMillis) {
        return new WeekDurationTask(context).loadDurations(context, startWeekTimeMillis, endWeekTimeMillis);
    }

    /**
     * doInBackground builds the week's DayItem list off the main thread; onPostExecute passes it
     * to deliverResult, which hands it to the WeekCallback. The context is held through a
     * WeakReference.
     */
    public static class WeekDurationTask extends AsyncTask<Boolean, Void, ArrayList> {
        public final WeakReference<Context> contextRef;
        public WeekListenerHolder holder;

        public interface WeekCallback {
            void onResult(ArrayList list);
        }

        public static class WeekListenerHolder {
            public WeekCallback callback;
        }

        public WeekDurationTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        public WeekListenerHolder ensureListenerHolder() {
            if (holder != null) {
                return holder;
            }

            holder = new WeekListenerHolder();
            return holder;
        }

        public void setListener(WeekCallback aCallback) {
            ensureListenerHolder().callback = aCallback;
        }

        /**
         * When no callback is set, the list is dropped.
         */
        public void deliverResult(ArrayList list) {
            super.onPostExecute(list);
            if (holder != null && holder.callback != null) {
                holder.callback.onResult(list);
            }
        }

        /**
         * Any exception, including one caused by a collected context, is swallowed, and the items
         * built so far are returned, which may be an empty list.
         */
        @Override
        public ArrayList doInBackground(Boolean... params) {
            ArrayList weekItems = new ArrayList();

            try {
                int first_day_of_week = new RemoteConfigReader().getStartWeekday(contextRef.get());
                Locale locale = AppUtils.getCurrentLocale(contextRef.get());
                Calendar calendar = Calendar.getInstance(locale);
                calendar.setTimeInMillis(AppUtils.getCurrentTime());
                // Today's weekday is read before the first day of the week is changed, so the "is
                // today" flag compares real weekdays.
                int currentDay = calendar.get(Calendar.DAY_OF_WEEK);

                calendar.setFirstDayOfWeek(first_day_of_week);
                calendar.set(Calendar.DAY_OF_WEEK, first_day_of_week);
                // startWeek keeps the current time of day; loadDurations rounds it down to the
                // start of that day.
                long startWeek = calendar.getTimeInMillis();

                calendar.add(Calendar.DAY_OF_MONTH, 6);
                long endWeek = calendar.getTimeInMillis();
                String endDay = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
                // Moving back six days returns the calendar to the week's first day, which the
                // loop below uses as a cursor.
                calendar.add(Calendar.DAY_OF_MONTH, -6);
                String startDay = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);

                ArrayList durations = loadDurations(contextRef.get(), startWeek, endWeek);

                Calendar loadedCalendar = Calendar.getInstance(locale);
                for (Object periodDuration : durations) {
                    long[] values = (long[]) periodDuration;
                    loadedCalendar.setTimeInMillis(values[0]);

                    // An item is added only when the entry's date equals the cursor date, and the
                    // cursor then moves forward one day. Because loadDurations returns consecutive
                    // days starting at the week's first day, each entry normally matches in turn.
                    if (loadedCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && loadedCalendar.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
                            && loadedCalendar.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)) {

                        String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
                        // Any duration above 0 marks the day as checked.
                        int icon = values[1] > 0 ? DrawableIds.checkedIcon : DrawableIds.uncheckedIcon;
                        weekItems.add(new DayItem(icon, day, calendar.get(Calendar.DAY_OF_WEEK) == currentDay, values[1] > 0));
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    }
                }
            } catch (Exception ignored) {
            }
            return weekItems;
        }

        /**
         * Returns one long[] {dayStartMillis, duration} per day, starting at the start of
         * startWeedTimeStamp's day and stopping at the first day start not below endWeedTimeStamp.
         * For example, a start on Monday at 14:00 and an end on Sunday at 14:00 give Monday
         * through Sunday, seven entries. The do-while always yields at least one entry, even when
         * the end is not after the start.
         */
        public ArrayList loadDurations(Context context, long startWeedTimeStamp, long endWeedTimeStamp) {
            ArrayList durations = new ArrayList();

            // The course comes from AppUtils.getOrCreateStoredValue, not from a parameter.
            int id_course = AppUtils.getOrCreateStoredValue(context);
            int startWeekDay = AppUtils.daysSinceEpoch(startWeedTimeStamp);
            long endWeekDay = AppUtils.daysSinceEpoch(endWeedTimeStamp);
            Calendar currentCalendar = AppUtils.getLocalCalendar();
            currentCalendar.setTimeInMillis(AppUtils.getStartOfDay(startWeedTimeStamp));

            do {
                durations.add(new long[]{currentCalendar.getTimeInMillis(), 0});
                currentCalendar.add(Calendar.DAY_OF_MONTH, 1);
            } while (currentCalendar.getTimeInMillis() < endWeedTimeStamp);

            Database databaseHandler = StatsDatabase.getInstance(context);
            String query = "Select day, duration from inGameDuration where courseID = " + id_course + " and day >= " + startWeekDay
                    + " and day <= " + endWeekDay + " group by day order by day ASC";

            Cursor cursor = databaseHandler.rawQuery(query);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Each result row fills the entry whose day number matches it; days without a
                    // row keep duration 0.
                    while (!cursor.isAfterLast()) {
                        for (int i = 0; i < durations.size(); i++) {
                            int weekDay = AppUtils.daysSinceEpoch(((long[]) durations.get(i))[0]);
                            if (weekDay == cursor.getInt(0)) {
                                durations.set(i, new long[]{((long[]) durations.get(i))[0], cursor.getLong(1)});
                                break;
                            }
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            return durations;
        }

        @Override
        public void onPostExecute(ArrayList s) {
            deliverResult(s);
        }
    }

    /**
     * Runs the week task asynchronously and forwards its list to this tracker's StudyCallback, if
     * one is set when the result arrives.
     */
    public void requestWeekDurations(Context context) {
        WeekDurationTask task = new WeekDurationTask(context);
        task.setListener(new WeekDurationTask.WeekCallback() {
            @Override
            public void onResult(ArrayList list) {
                if (listenerHolder != null && listenerHolder.callback != null) {
                    listenerHolder.callback.onResult(list);
                }
            }
        });
        task.execute();
    }

    /**
     * Returns long[3] {cycle, day, duration} for each unsynced day of the course in ascending day
     * order, with duration capped at 72,000,000 ms (20 hours).
     */
    public ArrayList getUnsyncedDurations(Context context, int id_course) {

        ArrayList durations = new ArrayList();

        Database databaseHandler = StatsDatabase.getInstance(context);
        String query = "Select cycle, day, duration from inGameDuration where courseID = " + id_course
                + " and sync = 0 group by day order by day ASC";

        Cursor cursor = databaseHandler.rawQuery(query);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    long[] values = new long[3];
                    values[0] = cursor.getInt(0);
                    values[1] = cursor.getLong(1);
                    values[2] = Math.min(72000000L, cursor.getLong(2));
                    durations.add(values);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return durations;
    }

    /**
     * Each element of periods must be a long[] of at least four values: {courseID, cycle, day,
     * duration}. Matching course and cycle rows are deleted in one transaction, then the batch is
     * inserted in a second one. Inserted rows get sync = 1 only when ifSyncTimestamp > 0. A null
     * or empty batch returns before any thread is started.
     */
    public void replaceDurationsAsync(final Context context, final int courseId, final ArrayList periods, final long ifSyncTimestamp) {
        if (periods == null || periods.isEmpty()) {
            return;
        }
        new Thread() {
            public void run() {
                try {
                    Database databaseHandler = StatsDatabase.getInstance(context);
                    try {
                        String query = "DELETE FROM inGameDuration WHERE courseID = ? AND cycle = ?";
                        SQLiteStatement statement = databaseHandler.database.compileStatement(query);
                        databaseHandler.database.beginTransaction();
                        for (Object period : periods) {
                            long[] values = (long[]) period;
                            statement.clearBindings();
                            statement.bindLong(1, values[0]);
                            statement.bindLong(2, values[1]);
                            statement.execute();
                        }
                        statement.close();
                        databaseHandler.database.setTransactionSuccessful();
                    } finally {
                        // A transaction still open here was not marked successful, so
                        // endTransaction rolls the deletes back.
                        if (databaseHandler.database.inTransaction()) {
                            databaseHandler.database.endTransaction();
                        }
                        // The insert phase sits in the finally block, so it runs even if the
                        // delete phase threw.
                        try {
                            String query = "INSERT INTO inGameDuration (courseID, cycle, day, duration, sync) Values (?,?,?,?,?)";
                            SQLiteStatement statement = databaseHandler.database.compileStatement(query);
                            databaseHandler.database.beginTransaction();
                            for (Object period : periods) {
                                long[] values = (long[]) period;
                                statement.clearBindings();
                                statement.bindLong(1, values[0]);
                                statement.bindLong(2, values[1]);
                                statement.bindLong(3, values[2]);
                                statement.bindLong(4, values[3]);
                                statement.bindLong(5, ifSyncTimestamp > 0 ? 1 : 0);
                                statement.execute();
                            }
                            statement.close();
                            databaseHandler.database.setTransactionSuccessful();
                        } finally {
                            if (databaseHandler.database.inTransaction()) {
                                databaseHandler.database.endTransaction();
                            }
                            // The timestamp is stored under "ds_d_" + courseId whenever it is
                            // positive, because this finally block runs whether or not the inserts
                            // succeeded.
                            if (ifSyncTimestamp > 0) {
                                AppPreferences.setCnlTimestamp(context, "ds_d_" + courseId, ifSyncTimestamp);
                            }
                        }
                    }
                } catch (Exception ignored) {
                    //just in case
                }
            }
        }.start();
    }

    /**
     * Sets sync = 1 on the course's rows that have the given cycle; other cycles keep their flag.
     */
    public void markDurationsSynced(Context context, int id_course, int cycle) {
        Database databaseHandler = StatsDatabase.getInstance(context);

        ContentValues cv = new ContentValues();
        cv.put("sync", 1);
        String where = "courseID=? AND cycle=?";
        String[] args = new String[]{String.valueOf(id_course), String.valueOf(cycle)};
        databaseHandler.update("inGameDuration", cv, where, args);
    }

    /**
     * Same read as getStreak, but only for a streak row with sync = 0, and with no expiry check.
     * It returns all zeros when the row is already synced or does not exist.
     */
    public int[] getUnsyncedStreak(Context context, int id_course) {
        int[] streakValues = new int[4];
        /*
          streakValues[0] is best
          streakValues[1] is current
          streakValues[2] is currentDay
          streakValues[3] is total second user spend for good
         */

        Database databaseHandler = StatsDatabase.getInstance(context);
        //get current streak if exist
        String query = "Select best, last, last_day, total_d from streak where course = " + id_course + " and sync = 0 ";

        Cursor cursor = databaseHandler.rawQuery(query);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                streakValues[0] = Math.max(0, cursor.getInt(0));
                streakValues[1] = Math.max(0, cursor.getInt(1));
                streakValues[2] = Math.max(0, cursor.getInt(2));
                streakValues[3] = Math.max(0, cursor.getInt(3));
            }
            cursor.close();
        }

        return streakValues;
    }

    /**
     * Marks the course's streak row as synced; saveStreak sets it back to 0 when called with sync
     * 0.
     */
    public void markStreakSynced(Context context, int id_course) {
        Database databaseHandler = StatsDatabase.getInstance(context);

        ContentValues cv = new ContentValues();
        cv.put("sync", 1);
        String where = "course=?";
        String[] args = new String[]{String.valueOf(id_course)};
        databaseHandler.update("streak", cv, where, args);
    }

    /**
     * Returns {best, current, last_day, total_d}, or zeros when there is no row.
     */
    public int[] getStreak(Context context, int id_course) {
        int[] streakValues = new int[4];
        /*
          streakValues[0] is best
          streakValues[1] is current
          streakValues[2] is currentDay
          streakValues[3] is total second user spend for good
         */

        Database databaseHandler = StatsDatabase.getInstance(context);
        //get current streak if exist
        String query = "Select best, last, last_day, total_d from streak where course = " + id_course;

        Cursor cursor = databaseHandler.rawQuery(query);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                streakValues[0] = Math.max(0, cursor.getInt(0));
                streakValues[1] = Math.max(0, cursor.getInt(1));
                streakValues[2] = Math.max(0, cursor.getInt(2));
                streakValues[3] = Math.max(0, cursor.getInt(3));
            }
            cursor.close();
        }

        //check if streak expire
        if (AppUtils.getTodayDayNumber() > streakValues[2] + 1) {
            streakValues[1] = 0;
        }
        return streakValues;
    }

    /**
     * Merges the incoming values with what getStreak returns. Best never drops below the stored
     * best. If the stored last_day is newer, its current streak and day win, and that current may
     * already be 0 after expiry. total_d is written exactly as passed in. For example, stored {7,
     * 3, 200} plus incoming {5, 4, 201} saves best 7, current 4, last_day 201.
     */
    public void saveStreak(Context context, int id_course, int[] streakValues, int sync) {
        /*
              only highest should be recorded
             */

        int[] preserveValues = getStreak(context, id_course);
        if (preserveValues[0] > streakValues[0]) streakValues[0] = preserveValues[0];

        if (preserveValues[2] > streakValues[2]) {
            streakValues[1] = preserveValues[1];
            streakValues[2] = preserveValues[2];
        }

        if (streakValues[0] < streakValues[1]) streakValues[0] = streakValues[1];


        Database databaseHandler = StatsDatabase.getInstance(context);

        ContentValues cv = new ContentValues();
        cv.put("best", streakValues[0]);
        cv.put("last", streakValues[1]);
        cv.put("last_day", streakValues[2]);
        cv.put("total_d", streakValues[3]);
        // Only sync 0 is written on update; any other value leaves the stored flag unchanged.
        if (sync == 0) {
            cv.put("sync", sync);
        }

        int count = databaseHandler.update("streak", cv, "course=?", new String[]{String.valueOf(id_course)});

        // A new row always starts unsynced, whatever sync was passed.
        if (count == 0) {

            cv.put("course", id_course);
            cv.put("sync", 0);

            databaseHandler.insert("streak", null, cv);
        }
    }

    /**
     * Returns the total_d column, which updateStreak increases in seconds.
     */
    public int getTotalDays(Context context, int id_course) {
        return getStreak(context, id_course)[3];
    }
}
