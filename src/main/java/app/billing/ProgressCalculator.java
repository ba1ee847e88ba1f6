package app.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

import app.storage.UserDataDatabase;

/**
 * The user's earned points: flowers (one total per user, kept in preferences by AppPreferences)
 * and bees (per course and app, rows of the user-data table "earnings": courseID, appID, bees).
 * Every int[] answer is {flowers, bees}; bees cover the course asked for (the current course when
 * none is named), or one app of it.
 */
public class ProgressCalculator {

    /** One earnings row: course (group), app (lesson) and its bees. */
    public static class ExerciseRecord {
        private final int group;
        private final int lesson;
        private final int bees;

        public ExerciseRecord(int group, int lesson, int bees) {
            this.group = group;
            this.lesson = lesson;
            this.bees = bees;
        }

        public int getGroup() {
            return group;
        }

        public int getLesson() {
            return lesson;
        }

        public int getBees() {
            return bees;
        }
    }

    /** {flowers, bees of the current course}. */
    public int[] calculate(Context context) {
        return calculate(context, AppUtils.getOrCreateStoredValue(context));
    }

    /** {flowers, bees of the course}. */
    public int[] calculate(Context context, int courseId) {
        return new int[]{AppPreferences.getFlowers(context), sumBees(context, courseId, -1)};
    }

    public int[] getProgress(Context context) {
        return calculate(context);
    }

    public int[] getProgress(Context context, int courseId) {
        return calculate(context, courseId);
    }

    public int[] computeCounts(Context context) {
        return calculate(context);
    }

    public int[] getTotals(Context context) {
        return calculate(context);
    }

    public int[] getScores(Context context) {
        return calculate(context);
    }

    public int[] getProgressValues(Context context) {
        return calculate(context);
    }

    public int[] getProgressCounts(Context context) {
        return calculate(context);
    }

    public int[] getProgressTotals(Context context, int courseId) {
        return calculate(context, courseId);
    }

    public int[] getLessonsData(Context context, int courseId) {
        return calculate(context, courseId);
    }

    /** {flowers, bees of one app (1 alphabet, 2 words, 3 phrases) of the course}. */
    public int[] getCounts(Context context, int courseId, int appId) {
        return new int[]{AppPreferences.getFlowers(context), sumBees(context, courseId, appId)};
    }

    /** Bees earned in the current course: the steps the user has completed. */
    public int getCompletedSteps(Context context) {
        return calculate(context)[1];
    }

    /** All earnings rows. */
    public ArrayList<ExerciseRecord> getExerciseRecords(Context context) {
        ArrayList<ExerciseRecord> records = new ArrayList<>();
        Cursor cursor = UserDataDatabase.getInstance(context).rawQuery("select courseID, appID, bees from earnings");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                records.add(new ExerciseRecord(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)));
            }
            cursor.close();
        }
        return records;
    }

    /** Adds flowers to the user's total. */
    public void recordEarnings(Context context, int flowers) {
        if (context == null) return;
        AppPreferences.addFlowers(context, flowers);
    }

    /** Adds flowers and the bees of one app of the current course. */
    public void addRewards(Context context, int appId, int flowers, int bees) {
        if (context == null) return;
        if (flowers != 0) {
            AppPreferences.addFlowers(context, flowers);
        }
        if (bees != 0) {
            int courseId = AppUtils.getOrCreateStoredValue(context);
            ContentValues cv = new ContentValues();
            cv.put("courseID", courseId);
            cv.put("appID", appId);
            cv.put("bees", Math.max(0, sumBees(context, courseId, appId) + bees));
            UserDataDatabase db = UserDataDatabase.getInstance(context);
            if (db.update("earnings", cv, "courseID = ?  AND appID = ?", new String[]{String.valueOf(courseId), String.valueOf(appId)}) == 0) {
                db.insert("earnings", null, cv);
            }
        }
    }

    public void addBees(Context context, int appId, int flowers, int bees) {
        addRewards(context, appId, flowers, bees);
    }

    public void updateProgress(Context context, int appId, int flowers, int bees) {
        addRewards(context, appId, flowers, bees);
    }

    /** Bees of the course, of one app when appId is not -1. */
    private int sumBees(Context context, int courseId, int appId) {
        UserDataDatabase db = UserDataDatabase.getInstance(context);
        if (!db.isReady()) return 0;
        String sql = "select sum(bees) from earnings where courseID = ?";
        String[] args = new String[]{String.valueOf(courseId)};
        if (appId != -1) {
            sql += " and appID = ?";
            args = new String[]{String.valueOf(courseId), String.valueOf(appId)};
        }
        int bees = 0;
        try (Cursor cursor = db.database.rawQuery(sql, args)) {
            if (cursor.moveToFirst()) {
                bees = cursor.getInt(0);
            }
        }
        return bees;
    }
}
