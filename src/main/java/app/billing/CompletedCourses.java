package app.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import app.storage.UserDataDatabase;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

/**
 * The user's courses: one row per course language in the user database table Courses (oldest first,
 * the last opened one last) and the current course kept in AppPreferences (current course code).
 */
public class CompletedCourses {
    private final Context context;

    public CompletedCourses(Context context) {
        this.context = context;
    }

    /**
     * Course language ids in the order they were added or last opened.
     */
    public ArrayList<Integer> getCourses() {
        ArrayList<Integer> courses = new ArrayList<>();
        UserDataDatabase db = UserDataDatabase.getInstance(context);
        if (db == null) {
            return courses;
        }
        Cursor cursor = db.rawQuery("SELECT LanguageID FROM Courses ORDER BY id");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                if (!courses.contains(id)) {
                    courses.add(id);
                }
            }
            cursor.close();
        }
        return courses;
    }

    public ArrayList<Integer> getCompletedIds() {
        return getCourses();
    }

    public ArrayList<Integer> getCourseIds() {
        return getCourses();
    }

    public ArrayList<Integer> getIds() {
        return getCourses();
    }

    public ArrayList<Integer> getLanguageIds() {
        return getCourses();
    }

    public int getCompletedCount() {
        return getCourses().size();
    }

    public int getCount() {
        return getCompletedCount();
    }

    /**
     * The course last added or opened, or -1 when the user has none.
     */
    public int getCourseCode() {
        ArrayList<Integer> courses = getCourses();
        return courses.isEmpty() ? -1 : courses.get(courses.size() - 1);
    }

    /**
     * The current course (the stored code, else the last course of the table).
     */
    public int getCourseId() {
        return AppUtils.getOrCreateStoredValue(context);
    }

    public int getActiveCourseId() {
        return getCourseId();
    }

    public int getCurrentCourse() {
        return getCourseId();
    }

    public int getCourseLanguage() {
        return getCourseId();
    }

    public int getCourseAppType() {
        return getCourseId();
    }

    public int getSoundType() {
        return getCourseId();
    }

    public int getPlanType() {
        return getCourseId();
    }

    /**
     * Adds the course once.
     */
    public void addCompleted(int courseId) {
        if (getCourses().contains(courseId)) {
            return;
        }
        UserDataDatabase db = UserDataDatabase.getInstance(context);
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("LanguageID", courseId);
            db.insert("Courses", null, values);
        }
    }

    public void removeCompleted(int courseId) {
        UserDataDatabase db = UserDataDatabase.getInstance(context);
        if (db != null) {
            db.delete("Courses", "LanguageID = ?", new String[]{String.valueOf(courseId)});
        }
    }

    public void remove(int courseId) {
        removeCompleted(courseId);
    }

    public void clearCompleted() {
        UserDataDatabase db = UserDataDatabase.getInstance(context);
        if (db != null) {
            db.delete("Courses", null, null);
        }
    }

    /**
     * Makes the course the current one.
     */
    public void save(int courseId) {
        AppPreferences.setCurrentCourseCode(context, courseId);
    }

    public void setSelected(int courseId) {
        addCompleted(courseId);
        save(courseId);
    }

    public void select(int courseId) {
        setSelected(courseId);
    }

    /**
     * Moves the course to the end of the order (last opened).
     */
    public void markOpened(int courseId) {
        removeCompleted(courseId);
        addCompleted(courseId);
    }
}
