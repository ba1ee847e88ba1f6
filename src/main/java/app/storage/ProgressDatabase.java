/*
 * Provides a shared Database instance whose name is P_ followed by the value from
 * AppPreferences.getCurrentUserDb. On first open it creates three progress tables: per-item
 * dashboard progress, total progress per course and app with a timestamp, and per-level progress
 * keyed by a text level and type. release and releaseInstance close the instance and clear it.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.norvotix.utils.AppPreferences;

public class ProgressDatabase extends Database {

    public static ProgressDatabase instance = null;

    public ProgressDatabase(Context context, String name, Integer version) {
        super(context, name, version);
    }

    public static void releaseInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    /**
     * The name is read only when no instance exists. If the stored value changes later, callers
     * keep getting the old database until releaseInstance runs.
     */
    public static synchronized ProgressDatabase getInstance(Context context) {
        if (instance == null) {

            String dbName = "P_" + AppPreferences.getCurrentUserDb(context);

            instance = new ProgressDatabase(context, dbName, 1);
        }

        return instance;
    }

    public void release() {
        releaseInstance();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (db != null) {
            String tableName = "CREATE TABLE IF NOT EXISTS dashboardProgress ( " +
                    "id INTEGER primary key autoincrement, " +
                    "courseId INTEGER DEFAULT (0), " +
                    "appId INTEGER DEFAULT (0), " +
                    "topicId INTEGER DEFAULT (0), " +
                    "subtopicId INTEGER DEFAULT (0), " +
                    "type INTEGER DEFAULT (0), " +
                    "progress FLOAT DEFAULT (0));";

            db.execSQL(tableName);


            // table for total progress in one course/app


            tableName = "CREATE TABLE IF NOT EXISTS totalProgress ( " +
                    "id integer primary key autoincrement, " +
                    "course integer, " +
                    "app integer, " +
                    "progress float, " +
                    "timestamp integer);";

            db.execSQL(tableName);


            // Here level and type are NOT NULL text, unlike the integer type column in
            // dashboardProgress, so every insert must supply both.
            tableName = "CREATE TABLE IF NOT EXISTS levelProgress ( " +
                    "id INTEGER primary key autoincrement, " +
                    "course INTEGER DEFAULT (0), " +
                    "app INTEGER DEFAULT (0), " +
                    "level TEXT NOT NULL, " +
                    "type TEXT NOT NULL, " +
                    "progress FLOAT);";

            db.execSQL(tableName);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
