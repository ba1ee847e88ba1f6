/*
 * Opens and migrates the SQLite databases that hold a learner's progress, settings, earnings,
 * hints, notifications and in-app time records. There are two of them: one per current user, named
 * by AppPreferences, and one fixed guest file, each cached in a static field by its own
 * synchronized getter. onCreate builds the whole schema at once. onUpgrade runs, in order, each
 * step whose condition the old version meets, so later steps depend on the tables and columns that
 * earlier ones leave. Several steps also move values from the database into AppPreferences, and
 * some skip the guest file by checking the database file name. syncAlphabetProgress is a separate
 * pass, run by its caller, that remaps alphabet progress rows using AlphabetDatabase and records
 * in preferences that it has finished.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import models.UserSettings;
import ui.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Both databases use this class and version 24, so they share one schema and one upgrade path.
 * contextRef, which the migration steps use, is inherited.
 */
public class UserDataDatabase extends Database {
    /**
     * Handle for the current user's database. It stays bound to the file name read when it was
     * created until closeAll clears it, so a change of current user needs closeAll before
     * getInstance can open the new file.
     */
    public static UserDataDatabase currentInstance;
    /**
     * Handle for the guest database languages_user_data.db. The upgrade steps compare against this
     * file name to skip their per-user work.
     */
    public static UserDataDatabase languagesInstance;

    public UserDataDatabase(Context context, String dbName, Integer dbVersion) {
        super(context, dbName, dbVersion);
    }

    public static synchronized UserDataDatabase getInstance(Context context) {
        if (currentInstance == null) {
            // If no handle is cached, a null context returns null instead of a new instance, so
            // the result can be null.
            if (context == null) {
                return currentInstance;
            }
            // The file name is read from AppPreferences only on first use. Version 24 is passed to
            // Database as the schema version.
            currentInstance = new UserDataDatabase(context, AppPreferences.getCurrentUserDb(context), 24);
        }
        return currentInstance;
    }

    public static synchronized UserDataDatabase getLanguagesInstance(Context context) {
        if (languagesInstance == null) {
            if (context == null) {
                return languagesInstance;
            }
            languagesInstance = new UserDataDatabase(context, "languages_user_data.db", 24);
        }
        return languagesInstance;
    }

    /**
     * Closes each open handle and sets it to null, so the next getInstance or getLanguagesInstance
     * opens a fresh one and reads the current-user file name again.
     */
    public static void closeAll(){
        if (currentInstance != null) {
            currentInstance.close();
            currentInstance = null;
        }

        if (languagesInstance != null) {
            languagesInstance.close();
            languagesInstance = null;
        }
    }

    /**
     * Closes both static handles, not just this instance, so calling it on either database also
     * closes the other.
     */
    public void releaseInstances() {
        closeAll();
    }

    /**
     * Base schema of a user database (the guest's languages_user_data.db and each user's copy),
     * in the shape the version 24 upgrade steps leave it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // One column list serves both progress tables, so progressWords and progressPhrases always
        // have the same columns. The trailing semicolon ends each CREATE statement.
        String progress = " (id INTEGER primary key autoincrement, p_WP_ID INTEGER, languageID INTEGER, gamesPlayedStatus INTEGER DEFAULT (0), " +
                "gamesBestAnswerStatus INTEGER DEFAULT (0), gamesLastAnswerStatus INTEGER DEFAULT (0), iterationsPlayedStatus INTEGER DEFAULT (0), " +
                "iterationsBestAnswerStatus INTEGER DEFAULT (0), iterationsLastAnswerStatus INTEGER DEFAULT (0), answers INTEGER DEFAULT (0), " +
                "correctness INTEGER DEFAULT (0), activityState INTEGER DEFAULT (0), activityCorrectAnswerDate NUMERIC DEFAULT (0), " +
                "activityCycle INTEGER DEFAULT (0), activityExpiration NUMERIC DEFAULT (0), sessionDayStamp NUMERIC DEFAULT (0), " +
                "sessionIterationsPlayedStatus INTEGER DEFAULT (0), sessionOptions INTEGER DEFAULT (0), views INTEGER DEFAULT (0), " +
                "changed INTEGER DEFAULT (0), timestamp NUMERIC DEFAULT (0), isKnow INTEGER DEFAULT (0), knowEd NUMERIC DEFAULT (0), " +
                "learnedDay NUMERIC DEFAULT (0));";
        db.execSQL("CREATE TABLE IF NOT EXISTS progressWords" + progress);
        db.execSQL("CREATE TABLE IF NOT EXISTS progressPhrases" + progress);
        // The indexes are created only on progressWords; progressPhrases gets none here.
        db.execSQL("create index if not exists wpIndex on progressWords (p_WP_ID)");
        db.execSQL("create index if not exists bestIndex on progressWords (gamesBestAnswerStatus)");
        db.execSQL("create index if not exists actStateIndex on progressWords (activityState)");
        db.execSQL("CREATE TABLE IF NOT EXISTS progressAbc (id INTEGER primary key autoincrement, languageID integer, TopicID integer, SubtopicID integer, " +
                "GameID integer, GameType integer, Progress decimal, DataTime integer, changed integer default(0));");
        // On a new file userSettings already has userDataPrivacy and stressMarks. Older files get
        // these columns from addUserPrivacyColumn and addStressMarksColumn.
        db.execSQL("CREATE TABLE IF NOT EXISTS userSettings ( id integer primary key autoincrement, sound INTEGER DEFAULT (1), speechRate FLOAT DEFAULT (0.6), " +
                "goal INTEGER DEFAULT (1), child INTEGER DEFAULT (0), imageQuality INTEGER DEFAULT (1), learnArticles INTEGER DEFAULT (0), " +
                "justToSpeak INTEGER DEFAULT (0), transliteration INTEGER DEFAULT (0), keyboard INTEGER DEFAULT (0), userFbLike INTEGER DEFAULT (-1), " +
                "userDataPrivacy INTEGER DEFAULT (0), stressMarks INTEGER DEFAULT (0));");
        db.execSQL("CREATE TABLE IF NOT EXISTS earnings ( id integer primary key autoincrement, courseID integer, appID integer, bees integer);");
        db.execSQL("CREATE TABLE IF NOT EXISTS hints ( id integer primary key autoincrement, easyHints integer DEFAULT (0), smartHints integer DEFAULT (0), crownHints integer DEFAULT (0));");
        // Notifications has no primary key, and title, message and additionalData are NOT NULL, so
        // every insert must supply all three.
        db.execSQL("CREATE TABLE IF NOT EXISTS Notifications (id integer DEFAULT (0), language integer DEFAULT (0), app integer DEFAULT (0), time NUMERIC DEFAULT (0), " +
                "whenShow NUMERIC DEFAULT (0), readed integer DEFAULT (0), title TEXT NOT NULL, message TEXT NOT NULL, additionalData TEXT NOT NULL);");
        // onUpgrade uses the same helpers, so new and upgraded files end up with the same
        // inAppDuration and OldPhrases tables.
        createInAppDurationTable(db);
        createOldPhrasesTable(db);
        db.execSQL("CREATE TABLE IF NOT EXISTS Courses ( id INTEGER primary key autoincrement, LanguageID INTEGER DEFAULT (0));");
        db.execSQL("CREATE TABLE IF NOT EXISTS LevelsState ( AppID INTEGER DEFAULT (0), LanguageID INTEGER DEFAULT (0), LevelID INTEGER DEFAULT (0), State INTEGER DEFAULT (0));");
        db.execSQL("CREATE TABLE IF NOT EXISTS alphabetWordsState ( WordID INTEGER DEFAULT (0), TopicID INTEGER DEFAULT (0), FormulaID INTEGER DEFAULT (0), " +
                "GameID INTEGER DEFAULT (0), LastType INTEGER DEFAULT (0), Wrong INTEGER DEFAULT (0));");
        db.execSQL("CREATE TABLE IF NOT EXISTS alphabetWrongExceptions ( ExcSubtopicID INTEGER DEFAULT (0), ExcWordID INTEGER DEFAULT (0));");
    }

    /**
     * newVersion is not read. For example, oldVersion 10 skips the steps for 1 through 9 and runs
     * the ones for 11, 12, 13, 15, 16, 17, 18, 22 and 23, in that order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The old version is saved before any step runs, so it is recorded even if a later step
        // throws.
        AppPreferences.setLastDbVersion(contextRef.get(), oldVersion);

        // This is an exact match, so only version 1 files go through the progressAlphabet,
        // earnings and userSettings rebuild.
        if (oldVersion == 1) {
           migrateProgressAlphabetTable(db);
        }

        // userSettings is dropped and recreated without userDataPrivacy or stressMarks, which is
        // why the steps for 6 and 11 follow. When the drop succeeds the new table is empty, so the
        // step for 12 finds no row to move.
        if (oldVersion <= 3) {
            upgradeUserSettings(db);
        }

        // addLanguageColumns catches nothing, so a failing ALTER here, such as one on a column
        // that already exists, ends onUpgrade and skips every later step.
        if (oldVersion <= 4) {
            addLanguageColumns(db);
            createInAppDurationTable(db);
        }

        if (oldVersion <= 6) {
            addUserPrivacyColumn(db);
        }

        if (oldVersion <= 9) {
            createOldPhrasesTable(db);
        }

        if (oldVersion <= 11) {
            addStressMarksColumn(db);
        }

        // From this step on, settings are read from the userSettings table once and written to
        // AppPreferences; the table itself is left in place.
        if (oldVersion <= 12) {
            migrateUserSettingsToPrefs(db);
        }

        if (oldVersion <= 13) {
            migrateKeyboardSetting();
        }

        // The steps for 15, 16 and 17 act only on per-user files. Each one checks the file name
        // itself and logs errors instead of throwing.
        if (oldVersion <= 15) {
            updateDurationDays(db);
        }

        if (oldVersion <= 16) {
            deleteSyncedDurations(db);
        }

        if (oldVersion <= 17) {
            markProgressChanged(db);
        }

        if (oldVersion <= 18) {
            removeDuplicateProgress(db, "progressWords");
            removeDuplicateProgress(db, "progressPhrases");
        }

        if (oldVersion <= 22) {
            migrateNotificationsTable(db);
        }

        // For versions up to 22, migrateNotificationsTable may already have added additionalData.
        // The catch lets this repeated ALTER fail on the duplicate column without stopping the
        // upgrade.
        if (oldVersion <= 23) {
            try {
                db.execSQL("ALTER TABLE Notifications ADD COLUMN additionalData TEXT NOT NULL DEFAULT ''");
            } catch (Exception e) {
                Logger.getInstance().error(new Throwable("notification migration error: " + e.getMessage()));
            }
        }
    }

    /**
     * Keeps one row per p_wp_id within each language of the given table and deletes the rest.
     * table is concatenated into the SQL, so it has to be a fixed table name, as onUpgrade passes.
     */
    public final void removeDuplicateProgress(SQLiteDatabase db, String table) {
        List<Integer> languages = new ArrayList<>();

        // All language ids are collected and the cursor is closed before any DELETE runs on the
        // same table.
        String sql = "Select languageId from " + table + " group by languageID";
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    languages.add(cursor.getInt(0));
                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        if (!languages.isEmpty()) {
            for (int language : languages) {
                // The inner select orders one language's rows by activityCycle descending, and the
                // self-join on id passes them through unchanged. Grouping by p_wp_id then yields
                // one id per group, and every other row of that language is deleted. Example: ids
                // 5 and 9 share p_wp_id 100 and id 7 is alone under 101; two rows remain, 7 and
                // one of 5 or 9.
                sql = "Delete from " + table + " where languageID = " + language + " and id not in (" +
                        "Select b.id from (Select id, p_wp_id from " + table + " where languageID = " + language + " order by activityCycle desc)as a" +
                        " Left Join " + table + " as b on a.id = b.id " +
                        "group by b.p_wp_id)";

                db.execSQL(sql);
            }
        }
    }

    /**
     * Brings an older Notifications table up to the onCreate schema. It adds the missing columns,
     * then copies the data through a temporary table into a newly created Notifications, so that
     * readed, added as NUMERIC, ends up declared integer.
     */
    public final void migrateNotificationsTable(SQLiteDatabase db) {
        String sql = "ALTER TABLE Notifications ADD COLUMN app integer DEFAULT (0)";

        // All statements share one try. The first one that fails, for instance an ALTER on an
        // existing column, skips everything after it, including the rebuild, and is only logged.
        try {
            db.execSQL(sql);

            sql = "ALTER TABLE Notifications ADD COLUMN time NUMERIC DEFAULT (0)";
            db.execSQL(sql);

            sql = "ALTER TABLE Notifications ADD COLUMN whenShow NUMERIC DEFAULT (0)";
            db.execSQL(sql);

            sql = "ALTER TABLE Notifications ADD COLUMN readed NUMERIC DEFAULT (0)";
            db.execSQL(sql);

            sql = "ALTER TABLE Notifications ADD COLUMN additionalData TEXT NOT NULL DEFAULT ''";
            db.execSQL(sql);

            // The backup must be filled before Notifications is dropped. Copying by an explicit
            // column list matches values to columns whatever their order in the old table.
            sql = "CREATE TEMPORARY TABLE Notifications_backup" +
                    " (id integer DEFAULT (0), language integer DEFAULT (0), app integer DEFAULT (0), time NUMERIC DEFAULT (0), " +
                    "whenShow NUMERIC DEFAULT (0), readed integer DEFAULT (0), title TEXT NOT NULL, message TEXT NOT NULL, additionalData TEXT NOT NULL)";

            db.execSQL(sql);

            sql = "INSERT INTO Notifications_backup SELECT id, language, app, time, whenShow, readed, title, message, additionalData FROM Notifications";

            db.execSQL(sql);

            sql = "DROP TABLE Notifications";

            db.execSQL(sql);

            // The table is recreated with the same definition as onCreate and refilled from the
            // backup, and the backup is dropped last.
            sql = "CREATE TABLE IF NOT EXISTS Notifications" +
                    " (id integer DEFAULT (0), language integer DEFAULT (0), app integer DEFAULT (0), time NUMERIC DEFAULT (0), " +
                    "whenShow NUMERIC DEFAULT (0), readed integer DEFAULT (0), title TEXT NOT NULL, message TEXT NOT NULL, additionalData TEXT NOT NULL);";

            db.execSQL(sql);

            sql = "INSERT INTO Notifications SELECT id, language, app, time, whenShow, readed, title, message, additionalData FROM Notifications_backup";

            db.execSQL(sql);

            sql = "DROP TABLE Notifications_backup";

            db.execSQL(sql);
        } catch (SQLException e) {
            Logger.getInstance().error(e);
        }
    }

    /**
     * Copies the settings row from userSettings into AppPreferences under short keys. Only the
     * first row is read, and an empty table writes nothing.
     */
    public final void migrateUserSettingsToPrefs(SQLiteDatabase db) {
        String sql = "Select sound, speechRate, goal, child, imageQuality, learnArticles, justToSpeak, stressMarks, transliteration, keyboard, " +
                "userFbLike, userDataPrivacy from userSettings";

        try {
            Cursor cursor = db.rawQuery(sql, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    // Cursor columns are passed by position, so the constructor's argument order,
                    // not the order of the select list, decides which setting each value becomes.
                    UserSettings oldFormatSettings = new UserSettings(cursor.getInt(0), cursor.getFloat(1), 1.0F, 1.0F, cursor.getInt(2),
                            cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8),
                            cursor.getInt(9), cursor.getInt(11), 0, 0, new int[]{0, 0}, 0, 0);

                    // This value is fetched once and passed to every setSettingDefaultIndex call
                    // below; the setSettingOnDefault calls do not take it.
                    int storedValue = AppUtils.getOrCreateStoredValue(contextRef.get());

                    AppPreferences.setSettingOnDefault(contextRef.get(), "so", oldFormatSettings.getSound());
                    AppPreferences.setSettingOnDefault(contextRef.get(), "sr", oldFormatSettings.getSr());
                    AppPreferences.setSettingOnDefault(contextRef.get(), "ch", oldFormatSettings.getChild());
                    AppPreferences.setSettingDefaultIndex(contextRef.get(), storedValue, "la", oldFormatSettings.getLearnArticles());
                    AppPreferences.setSettingDefaultIndex(contextRef.get(), storedValue, "js", oldFormatSettings.isJustToSpeak());
                    AppPreferences.setSettingDefaultIndex(contextRef.get(), storedValue, "sm", oldFormatSettings.getStressMarks());
                    AppPreferences.setSettingDefaultIndex(contextRef.get(), storedValue, "tr", oldFormatSettings.getTransliteration(contextRef.get()));
                    AppPreferences.setSettingDefaultIndex(contextRef.get(), storedValue, "kb", oldFormatSettings.getKeyboard());

                    AppPreferences.setSettingOnDefault(contextRef.get(), "dp", oldFormatSettings.getUserDataPrivacy());
                    // ir and cg are not read from the table; they are always written as 10 and 0.
                    AppPreferences.setSettingOnDefault(contextRef.get(), "ir", 10);
                    AppPreferences.setSettingOnDefault(contextRef.get(), "cg", 0);
                }

                cursor.close();
            }
        } catch (Exception e) {
            // Any failure, including a missing column, is logged and the upgrade continues.
            Logger.getInstance().error(e);
        }
    }

    /**
     * Touches no table. It reads the keyboard type from preferences and writes it back under kb
     * through setSettingDefaultIndex with the stored value.
     */
    public final void migrateKeyboardSetting() {
        int keyboard = AppPreferences.getKeyboardType(contextRef.get());
        AppPreferences.setSettingDefaultIndex(contextRef.get(), AppUtils.getOrCreateStoredValue(contextRef.get()), "kb", keyboard);
    }

    /**
     * In per-user files, rewrites each inAppDuration day value through AppUtils.daysSinceEpoch.
     * The guest file, matched by name ignoring case, is left unchanged.
     */
    public final void updateDurationDays(SQLiteDatabase db) {
        try {
            if (!new File(db.getPath()).getName().equalsIgnoreCase("languages_user_data.db")) {
                String sql = "Select day from inAppDuration";
                List<Long> updates = new ArrayList<>();

                // Day values are collected and the cursor is closed before any UPDATE runs.
                Cursor cursor = db.rawQuery(sql, null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        while (!cursor.isAfterLast()) {
                            long value = cursor.getLong(0);
                            updates.add(value);

                            cursor.moveToNext();
                        }
                    }

                    cursor.close();
                }

                if (!updates.isEmpty()) {
                    for (long day : updates) {
                        // Each UPDATE converts every row that holds this day, so rows with equal
                        // days are all converted by the first statement for that value.
                        sql = "UPDATE inAppDuration SET day = " + AppUtils.daysSinceEpoch(day) + " WHERE day = " + day;
                        db.execSQL(sql);
                    }
                }
            }
        }  catch (Exception e) {
            Logger.getInstance().error(e);
        }
    }

    /**
     * In per-user files, sets the gd timestamp in preferences to 0, then deletes inAppDuration
     * rows with sync = 1 and keeps unsynced rows. Because the preference is reset first, it is
     * cleared even if the delete fails.
     */
    public final void deleteSyncedDurations(SQLiteDatabase db) {
        try {
            if (!new File(db.getPath()).getName().equalsIgnoreCase("languages_user_data.db")) {
                AppPreferences.setCnlTimestamp(contextRef.get(), "gd", 0L);
                db.execSQL("Delete from inAppDuration where sync = 1");
            }
        }  catch (Exception e) {
            Logger.getInstance().error(e);
        }
    }

    /**
     * In per-user files, sets changed to 2 on every progressAbc row whose Progress is at least 1.
     * Errors are logged.
     */
    public final void markProgressChanged(SQLiteDatabase db) {
        try {
            if (!new File(db.getPath()).getName().equalsIgnoreCase("languages_user_data.db")) {
                db.execSQL("update progressAbc set changed = 2 where Progress >= 1");
            }
        }  catch (Exception e) {
            Logger.getInstance().error(e);
        }
    }

    /**
     * Adds language to Notifications and isKnow, knowEd and learnedDay to both progress tables,
     * then fills learnedDay. The ALTERs must run before the updates that fill the new column.
     */
    public final void addLanguageColumns(SQLiteDatabase db) {
        String sql = "ALTER TABLE Notifications ADD COLUMN language INTEGER DEFAULT (0)";
        db.execSQL(sql);

        sql = "ALTER TABLE progressWords ADD COLUMN isKnow INTEGER DEFAULT (0)";
        db.execSQL(sql);

        sql = "ALTER TABLE progressWords ADD COLUMN knowEd NUMERIC DEFAULT (0)";
        db.execSQL(sql);

        sql = "ALTER TABLE progressWords ADD COLUMN learnedDay NUMERIC DEFAULT (0)";
        db.execSQL(sql);

        sql = "ALTER TABLE progressPhrases ADD COLUMN isKnow INTEGER DEFAULT (0)";
        db.execSQL(sql);

        sql = "ALTER TABLE progressPhrases ADD COLUMN knowEd NUMERIC DEFAULT (0)";
        db.execSQL(sql);

        sql = "ALTER TABLE progressPhrases ADD COLUMN learnedDay NUMERIC DEFAULT (0)";
        db.execSQL(sql);

        // Example: a row with activityState 1, activityCycle 2 and activityCorrectAnswerDate 500
        // gets learnedDay 500, while a row with activityCycle 0 keeps the default 0.
        sql = "Update progressWords set learnedDay = activityCorrectAnswerDate where activityState != 0 and activityCycle > 0";
        db.execSQL(sql);

        sql = "Update progressPhrases set learnedDay = activityCorrectAnswerDate where activityState != 0 and activityCycle > 0";
        db.execSQL(sql);
    }

    /**
     * onCreate and the step for version 4 both call this; IF NOT EXISTS makes any later call do
     * nothing.
     */
    public final void createInAppDurationTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS inAppDuration (" +
                " id INTEGER primary key autoincrement, "+
                "courseID INTEGER, " +
                "day NUMERIC DEFAULT (0), duration NUMERIC DEFAULT (0), sync INTEGER DEFAULT (0));";

        db.execSQL(sql);
    }

    /**
     * onCreate and the step for version 9 both call this, and IF NOT EXISTS keeps repeated calls
     * harmless.
     */
    public final void createOldPhrasesTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS OldPhrases (" +
                " id INTEGER primary key autoincrement, "+
                "courseID INTEGER DEFAULT (0), " +
                "lastTimestamp NUMERIC DEFAULT (0), " +
                "status INTEGER DEFAULT (0));";

        db.execSQL(sql);
    }

    /**
     * Failures are logged instead of thrown, so a userSettings that already has stressMarks does
     * not stop the upgrade.
     */
    public final void addStressMarksColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE userSettings ADD COLUMN stressMarks INTEGER DEFAULT (0)";
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            Logger.getInstance().error(e);
        }
    }

    /**
     * Failures are logged instead of thrown, so a userSettings that already has userDataPrivacy
     * does not stop the upgrade.
     */
    public final void addUserPrivacyColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE userSettings ADD COLUMN userDataPrivacy INTEGER DEFAULT (0)";

        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            Logger.getInstance().error(e);
        }
    }

    /**
     * Remaps alphabet progress onto topic and subtopic ids found in AlphabetDatabase. Each
     * progressAbc group's subtopic gives its letters, each letter is matched to a TypeID 9 Media
     * row, and the group's rows are replaced by rows under that match's ParentMediaID and MediaID.
     * onUpgrade does not call it.
     */
    public void syncAlphabetProgress(int mVersion) {
        String sql;

        List<String[]> alphabet = new ArrayList<>();
        List<String[]> result = new ArrayList<>();
        List<String[]> insert = new ArrayList<>();

        // Works on the cached current-user database from getInstance, not on this object, so even
        // when called on the guest instance it reads and writes the current user's file.
        Database db = UserDataDatabase.getInstance(contextRef.get());

        // Groups by LanguageID and SubtopicID with the Progress values summed. TopicID, DataTime
        // and GameType are bare columns, so each group takes them from one of its rows.
        sql = "Select LanguageID, TopicID, SubtopicID, Sum(Progress), DataTime, GameType from progressAbc group by LanguageID, SubtopicID";

        Cursor cursor = db.query(sql);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    String[] progress = new String[] {cursor.getString(0), cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4), cursor.getString(5)};

                    alphabet.add(progress);

                    Logger.getInstance().debug("fdhundfsfskjgr", progress[0] + " " + progress[1] + " " + progress[2] + " " +
                            progress[3] + " " + progress[4] + " " + progress[5]);

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        if (!alphabet.isEmpty()){
            Database alphaDb = AlphabetDatabase.getInstance(contextRef.get());

            for (String[] a: alphabet) {
                // The TypeID 11 children of the group's subtopic supply the letters to look up.
                sql = "Select InfoS1 from Media where ParentMediaID = " + a[2] + " and LanguageID = " + a[0] + " and TypeID = 11";

                cursor = alphaDb.query(sql);

                Logger.getInstance().debug("fdhundfsfskjgr", "getLetter. lang: " + a[0] + ", subtopic: " + a[2]);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        while (!cursor.isAfterLast()) {
                            String letter = cursor.getString(0);

                            Logger.getInstance().debug("fdhundfsfskjgr", "letter: " + cursor.getString(0));

                            // Looks for a TypeID 9 row with the same InfoS1 whose parent sits
                            // under a TypeID 5 row with InfoN1 = 1; only the first match is used.
                            sql = "Select ParentMediaID, MediaID, InfoS1 " +
                                    "from Media where LanguageID = " + a[0] + " and TypeID = 9 " +
                                    "and InfoS1 = '" + cursor.getString(0) + "' and ParentMediaID in (Select MediaID from Media " +
                                    "where ParentMediaID in (Select MediaID from Media where LanguageID = " + a[0] + " and TypeID = 5 and InfoN1 = 1))";

                            Cursor cursor1 = alphaDb.query(sql);

                            if (cursor1 != null) {
                                if (cursor1.getCount() > 0) {
                                    cursor1.moveToFirst();

                                    // The new row keeps the language, the summed progress,
                                    // DataTime and GameType, and takes TopicID from ParentMediaID
                                    // and SubtopicID from MediaID. A subtopic with two matched
                                    // letters yields two rows with the same sum and appears twice
                                    // in result.
                                    String[] progress = new String[] {a[0], cursor1.getString(0), cursor1.getString(1), a[3], a[4], a[5]};
                                    insert.add(progress);
                                    result.add(a);

                                    Logger.getInstance().debug("fdhundfsfskjgr", progress[0] + " " + progress[1] + " " + progress[2] + " " +
                                            progress[3] + " " + progress[4] + " " + progress[5]);
                                }

                                cursor1.close();
                            }

                            cursor.moveToNext();
                        }
                    }

                    cursor.close();
                }
            }
        }

        if (!insert.isEmpty()) {
            if (!result.isEmpty()) {
                for (String[] delete: result) {
                    // Old rows are deleted by the group's TopicID, SubtopicID, LanguageID and
                    // GameType before any insert, so the new rows are not removed. Repeated
                    // entries in result just run the same DELETE again.
                    sql = "Delete from progressAbc where TopicID = " + delete[1] + " and SubtopicID = " + delete[2] + " and LanguageID = " + delete[0] + " and GameType = " + delete[5];
                    db.execute(sql);
                }
            }

            for (String[] little: insert) {
                // New rows get GameID 0 and changed = 1.
                sql = "insert into progressAbc (LanguageID, TopicID, SubtopicID, GameID, GameType, Progress, DataTime, changed) values (" +
                        little[0] + ", " + little[1] + ", " + little[2] + ", " + "0, " + little[5] + ", " + little[3] + ", " + little[4] + ", 1)";

                db.execute(sql);

                Logger.getInstance().debug("fdhundfsfskjgr", "insert: " + little[0] + " " + little[1] + " " + little[2] + " " +
                        little[3] + " " + little[4] + " " + little[5]);
            }
        }

        // The migration is marked done when there was nothing to remap or at least one row was
        // remapped. If groups exist but no letter matched, the marker stays unset.
        if (alphabet.isEmpty() || !insert.isEmpty()) {
            AppPreferences.setAlphabetMigrated(contextRef.get(), mVersion);
        }

    }

    /**
     * Step for version 1: marks all word and phrase progress as changed with timestamp 0, moves
     * progressAlphabet rows into progressAbc with changed = 1, and rebuilds earnings and
     * userSettings in their newer layouts. Nothing is caught, so any failing statement ends
     * onUpgrade.
     */
    public final void migrateProgressAlphabetTable(SQLiteDatabase db) {
        String sql = "Update progressWords Set changed = 1 ";
        db.execSQL(sql);

        sql = "Update progressPhrases Set changed = 1 ";
        db.execSQL(sql);

        sql = "Update progressWords Set timestamp = 0 ";
        db.execSQL(sql);

        sql = "Update progressPhrases Set timestamp = 0 ";
        db.execSQL(sql);

        sql = "CREATE TABLE IF NOT EXISTS progressAbc (id INTEGER primary key autoincrement, languageID integer, TopicID integer, SubtopicID integer, " +
                "GameID integer, GameType integer, Progress decimal, DataTime integer, changed integer default(0));";
        db.execSQL(sql);

        sql = "Insert into progressAbc (languageID, TopicID, SubtopicID, GameID, GameType, Progress, DataTime, changed) " +
                "Select languageID, TopicID, SubtopicID, GameID, GameType, Progress, DataTime, 1 FROM progressAlphabet";
        db.execSQL(sql);

        sql = "Drop Table progressAlphabet";
        db.execSQL(sql);

        // The flowers total is saved to preferences before earnings is rebuilt, because the
        // rebuilt table has no flowers column.
        sql = "Select SUM(flowers) from earnings";
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                AppPreferences.setFlowers(contextRef.get(), cursor.getInt(0));
            }

            cursor.close();
        }

        sql = "CREATE TEMPORARY TABLE earnings_backup (" +
                " id integer primary key autoincrement, courseID integer, appID integer, bees integer);";
        db.execSQL(sql);

        // Ids are kept, languageID moves into courseID, and every copied row gets appID 2.
        sql = "INSERT INTO earnings_backup SELECT id, languageID, 2, bees FROM earnings;";
        db.execSQL(sql);

        sql = "DROP TABLE earnings;";
        db.execSQL(sql);

        sql = "CREATE TABLE IF NOT EXISTS earnings (" +
                " id integer primary key autoincrement, courseID integer, appID integer, bees integer);";
        db.execSQL(sql);

        sql = "INSERT INTO earnings SELECT id, courseID, appID, bees FROM earnings_backup;";
        db.execSQL(sql);

        sql = "DROP TABLE earnings_backup;";
        db.execSQL(sql);

        // keep the hint columns in their own table before userSettings is rebuilt
        sql = "CREATE TABLE IF NOT EXISTS hints as " +
                "select id, easyHints, smartHints, crownHints from userSettings";
        db.execSQL(sql);

        // The database being upgraded rebuilds its own table: nothing is attached during an
        // upgrade, and a temporary table name takes no schema.
        String usTable = "userSettings";

        sql = "CREATE TEMPORARY TABLE " + usTable + "_backup ( " +
                "id integer primary key autoincrement, sound integer, speechRate float, goal integer, child integer, imageQuality integer, " +
                "learnArticles integer, keyboard integer, userFbLike integer);";
        db.execSQL(sql);

        sql = "INSERT INTO " + usTable + "_backup SELECT id, sound, speechRate, goal, child, imageQuality, learnArticles, keyboard, userFbLike FROM " + usTable + ";";
        db.execSQL(sql);

        sql = "DROP TABLE " + usTable + ";";
        db.execSQL(sql);

        sql = "CREATE TABLE IF NOT EXISTS " + usTable + " ( " +
                "id integer primary key autoincrement, sound integer, speechRate float, goal integer, child integer, imageQuality integer, " +
                "learnArticles integer, justToSpeak integer, transliteration integer, keyboard integer, userFbLike integer);";
        db.execSQL(sql);

        // Only the backed-up columns survive. justToSpeak and transliteration are filled with 0,
        // and the hint columns saved above are not carried over.
        sql = "INSERT INTO " + usTable + " SELECT id, sound, speechRate, goal, child, imageQuality, learnArticles, " +
                " 0, " + " 0, keyboard, userFbLike FROM " + usTable + "_backup;";
        db.execSQL(sql);

        sql = "DROP TABLE " + usTable+ "_backup;";
        db.execSQL(sql);

    }


    public final void upgradeUserSettings(SQLiteDatabase db) {
        recreateUserSettingsTable(db);
    }

    /**
     * Drops userSettings and creates it with column defaults, which discards any stored row. Each
     * statement logs its own failure, so a table that was missing still gets created.
     */
    public final void recreateUserSettingsTable(SQLiteDatabase db) {
        String sql = "DROP TABLE userSettings";

        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            Logger.getInstance().error(e);
        }

        sql = "CREATE TABLE IF NOT EXISTS userSettings ( id integer primary key autoincrement, sound INTEGER DEFAULT (1), speechRate FLOAT DEFAULT (0.6), goal INTEGER DEFAULT (1), child INTEGER DEFAULT (0), imageQuality INTEGER DEFAULT (1), learnArticles INTEGER DEFAULT (0), justToSpeak INTEGER DEFAULT (0), transliteration INTEGER DEFAULT (0), keyboard INTEGER DEFAULT (0), userFbLike INTEGER DEFAULT (-1));";

        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            Logger.getInstance().error(e);
        }
    }


}
