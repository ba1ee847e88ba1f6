/*
 * Holds a per-user statistics database whose file name is built from the current user value in
 * preferences. It has tables for in-app time, in-game time and streaks. One shared instance is
 * created on demand. release and releaseInstance close and clear it, so the next getInstance opens
 * the file for whichever user is current then. An upgrade from schema 1 adds the two newer tables
 * and marks rewards 1 to 4 for each language returned by AppUtils.getLanguages.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.media.AchievementManager;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import app.model.LanguageItem;

public class StatsDatabase extends Database {
    public static StatsDatabase instance = null;

    @Override // app.storage.Database
    public void release() {
        // Delegates to the static releaseInstance, so it clears the shared instance whichever
        // object it is called on.
        releaseInstance();
    }

    public StatsDatabase(Context context, String name, Integer version) {
        super(context, name, version);
    }

    public static void releaseInstance() {
        StatsDatabase statsDatabase = instance;
        if (statsDatabase != null) {
            statsDatabase.close();
            instance = null;
        }
    }

    public static synchronized StatsDatabase getInstance(Context context) {
        StatsDatabase statsDatabase;
        synchronized (StatsDatabase.class) {
            if (instance == null) {
                // The user value is read only when the instance is created. After the current user
                // changes, releaseInstance must run first, or the previous user's file stays in
                // use.
                instance = new StatsDatabase(context, "D_" + AppPreferences.getCurrentUserDb(context), 2);
            }
            statsDatabase = instance;
        }
        return statsDatabase;
    }

    @Override // app.storage.Database
    public void onCreate(SQLiteDatabase db) {
        // A null db makes this do nothing. Only inAppDuration has an autoincrement primary key;
        // the other two tables have no key.
        if (db != null) {
            String query_inApp = "CREATE TABLE IF NOT EXISTS inAppDuration ( id INTEGER primary key autoincrement, courseID INTEGER, day NUMERIC DEFAULT (0), duration NUMERIC DEFAULT (0), sync INTEGER DEFAULT (0));";
            db.execSQL(query_inApp);
            String query_inGame = "CREATE TABLE IF NOT EXISTS inGameDuration ( courseID INTEGER, cycle INTEGER, day NUMERIC DEFAULT (0), duration NUMERIC DEFAULT (0), sync INTEGER DEFAULT (0));";
            db.execSQL(query_inGame);
            String query_streak = "CREATE TABLE IF NOT EXISTS streak ( course INTEGER, best INTEGER, last INTEGER, last_day INTEGER, total_d INTEGER, sync INTEGER);";
            db.execSQL(query_streak);
        }
    }

    @Override // app.storage.Database
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from 1 is handled. The statements repeat those in onCreate and use IF NOT
        // EXISTS, so existing tables are left as they are.
        if (oldVersion == 1) {
            String query_inGame = "CREATE TABLE IF NOT EXISTS inGameDuration ( courseID INTEGER, cycle INTEGER, day NUMERIC DEFAULT (0), duration NUMERIC DEFAULT (0), sync INTEGER DEFAULT (0));";
            db.execSQL(query_inGame);
            String query_streak = "CREATE TABLE IF NOT EXISTS streak ( course INTEGER, best INTEGER, last INTEGER, last_day INTEGER, total_d INTEGER, sync INTEGER);";
            db.execSQL(query_streak);
            AchievementManager achievementManager = new AchievementManager();
            ArrayList<LanguageItem> allLanguages = AppUtils.getLanguages(this.contextRef.get());
            for (int i = 0; i < allLanguages.size(); i++) {
                // Each language gets reward indexes 1 to 4 marked true; for example, three
                // languages lead to twelve calls, all using the inherited contextRef.
                achievementManager.setRewardMarked(this.contextRef.get(), allLanguages.get(i).getId(), 1, true);
                achievementManager.setRewardMarked(this.contextRef.get(), allLanguages.get(i).getId(), 2, true);
                achievementManager.setRewardMarked(this.contextRef.get(), allLanguages.get(i).getId(), 3, true);
                achievementManager.setRewardMarked(this.contextRef.get(), allLanguages.get(i).getId(), 4, true);
            }
        }
    }
}
