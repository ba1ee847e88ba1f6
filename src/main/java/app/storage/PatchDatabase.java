/*
 * Stores integer version numbers per language and per app in a local SQLite file, Patch.db,
 * covering alphabet, word, phrase, audio and image data. A single shared instance from getInstance
 * opens the file writable in its constructor, and that open runs onCreate to build seven tables
 * the first time. Readers build a SELECT, run it through runQuery and return the first row's
 * integer, or -1. Writers update the matching row and insert one only when nothing matched. After
 * close or releaseInstance, isReady is false, so every read returns -1 and every write does
 * nothing.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvotix.utils.AppUtils;
import ui.Logger;

public class PatchDatabase extends SQLiteOpenHelper {

    /**
     * Handle opened in the constructor and set to null by close; isReady checks it, so every query
     * and write method becomes a no-op once it is cleared.
     */
    public SQLiteDatabase database;

    /**
     * Shared instance, created lazily by getInstance and cleared by releaseInstance.
     */
    public static PatchDatabase instance = null;

    public PatchDatabase(Context context) {
        // The application context keeps the helper from holding on to an activity; the file is
        // Patch.db at schema version 1, with no cursor factory.
        super(context.getApplicationContext(), "Patch.db", null, 1);
        // Opening writable here runs onCreate when the file is new, so the tables exist before any
        // getter or setter is called.
        database = this.getWritableDatabase();
        // Write-ahead logging lets reads go on while a write is in progress on the same file.
        database.enableWriteAheadLogging();
    }

    public static void releaseInstance() {
        if (instance != null) {
            // Closing before dropping the reference means the next getInstance opens a fresh
            // connection instead of returning a closed one.
            instance.close();
            instance = null;
        }
    }

    public static PatchDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new PatchDatabase(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Returns the Version stored for the language in Alphabet_Patch_Audio. It returns -1 when the
     * database is closed, when the query fails or when no row matches; if several rows match, only
     * the first returned is used.
     */
    public int getAlphabetAudioVersion(int languageID) {
        int version = -1;

        if (isReady()) {
            String sql = "Select Version From Alphabet_Patch_Audio Where LanguageID = " + languageID;

            Cursor cursor = runQuery(sql);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    version = cursor.getInt(0);
                }
                cursor.close();
            }
        }

        return version;
    }

    /**
     * Reads a language's Version from one of three tables picked by the first argument: 1 for
     * alphabet, 2 for words, 3 for phrases. For example, getVersion(2, 7) runs Select Version From
     * Words_Patch_Database Where LanguageID = 7 and returns the first value, or -1 when there is
     * none.
     */
    public int getVersion(int whichTabelToUpdate, int languageID) {
        String tableToSet = "";

        switch (whichTabelToUpdate) {
            case 1:
                tableToSet = "Alphabet_Patch_Database";
                break;
            case 2:
                tableToSet = "Words_Patch_Database";
                break;
            case 3:
                tableToSet = "Phrases_Patch_Database";
                break;
        }


        int version = -1;

        if (isReady()) {
            String sql = "Select Version From " + tableToSet + " Where LanguageID = " + languageID;

            Cursor cursor = runQuery(sql);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    version = cursor.getInt(0);
                }
                cursor.close();
            }
        }

        return version;
    }

    /**
     * Works as an upsert: the update changes every row with that LanguageID, and a new row is
     * inserted only when none exists, so repeated calls keep one row instead of adding more.
     */
    public void setAlphabetAudioVersion(int languageID, int version) {
        if (isReady()) {
            ContentValues contentValues = new ContentValues();

            contentValues.put("Version", version);

            int rowsUpdated = database.update("Alphabet_Patch_Audio", contentValues, "LanguageID = ? ", new String[]{String.valueOf(languageID)});

            // if there is no values in that table, we insert
            if (rowsUpdated == 0) {
                // LanguageID is added only for the insert, because the update already matches on
                // it through the where clause.
                contentValues.put("LanguageID", languageID);
                database.insert("Alphabet_Patch_Audio", null, contentValues);
            }
        }
    }

    /**
     * Uses the same update-then-insert steps as setAlphabetAudioVersion, with the table chosen by
     * the same 1, 2, 3 mapping as getVersion.
     */
    public void setVersion(int whichTabelToUpdate, int languageID, int version) {
        if (isReady()) {
            String tableToSet = "";

            switch (whichTabelToUpdate) {
                case 1:
                    tableToSet = "Alphabet_Patch_Database";
                    break;
                case 2:
                    tableToSet = "Words_Patch_Database";
                    break;
                case 3:
                    tableToSet = "Phrases_Patch_Database";
                    break;
            }

            ContentValues contentValues = new ContentValues();

            contentValues.put("Version", version);

            int rowsUpdated = database.update(tableToSet, contentValues, "LanguageID = ? ", new String[]{String.valueOf(languageID)});

            // if there is no values in that table, we insert
            if (rowsUpdated == 0) {
                contentValues.put("LanguageID", languageID);
                database.insert(tableToSet, null, contentValues);
            }
        }
    }

    /**
     * Reads one level column for a language from the words (2) or phrases (3) audio table, with
     * levelColumn picking the column. For example, getAudioLevel(3, 4, 6) runs Select level_6 From
     * Phrases_Patch_Audio Where LanguageID = 4. It returns -1 when the database is closed, the
     * query fails or no row exists.
     */
    public int getAudioLevel(int whichTabelToUpdate, int languageID, int level) {
        String tableToSet = "";

        switch (whichTabelToUpdate) {
            case 2:
                tableToSet = "Words_Patch_Audio";
                break;
            case 3:
                tableToSet = "Phrases_Patch_Audio";
                break;
        }

        int version = -1;

        if (isReady()) {
            String sql = "Select " + levelColumn(level) + " From " + tableToSet + " Where LanguageID = " + languageID;

            Cursor cursor = runQuery(sql);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    version = cursor.getInt(0);
                }
                cursor.close();
            }
        }

        return version;
    }

    /**
     * Stores one level's value for a language. An insert supplies only LanguageID and that one
     * level, so the other nine level columns take their default of 0.
     */
    public void setAudioLevel(int whichTabelToUpdate, int languageID, int level, int version) {
        if (isReady()) {
            String tableToSet = "";

            switch (whichTabelToUpdate) {
                case 2:
                    tableToSet = "Words_Patch_Audio";
                    break;
                case 3:
                    tableToSet = "Phrases_Patch_Audio";
                    break;
            }

            ContentValues contentValues = new ContentValues();

            contentValues.put(levelColumn(level), version);

            int rowsUpdated = database.update(tableToSet, contentValues, "LanguageID = ? ", new String[]{String.valueOf(languageID)});

            // if there is no values in that table, we insert
            if (rowsUpdated == 0) {
                contentValues.put("LanguageID", languageID);
                database.insert(tableToSet, null, contentValues);
            }
        }
    }

    /**
     * Works like getAudioLevel, but reads Patch_Image and matches on AppID instead of a language.
     */
    public int getImageLevel(int appID, int level) {

        int version = -1;

        if (isReady()) {
            String sql = "Select " + levelColumn(level) + " From Patch_Image Where AppID = " + appID;

            Cursor cursor = runQuery(sql);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    version = cursor.getInt(0);
                }
                cursor.close();
            }
        }

        return version;
    }

    /**
     * Upserts one level for an app; a new row gets AppID and that level, and the remaining levels
     * default to 0.
     */
    public void setImageLevel(int appID, int level, int version) {
        if (isReady()) {
            ContentValues contentValues = new ContentValues();

            contentValues.put(levelColumn(level), version);

            int rowsUpdated = database.update("Patch_Image", contentValues, "AppID =? ", new String[]{String.valueOf(appID)});

            // if there is no values in that table, we insert
            if (rowsUpdated == 0) {
                contentValues.put("AppID", appID);
                database.insert("Patch_Image", null, contentValues);
            }
        }
    }

    /**
     * Returns the cursor from the raw query, and the caller must close it. It returns null when
     * the database is not open, or logs the SQLiteException and returns null; this is why each
     * reader checks for null.
     */
    public Cursor runQuery(String sql) {
        if (isReady()) {
            try {

                return database.rawQuery(sql, null);
            } catch (SQLiteException e) {
                Logger.getInstance().logException(e);
                return null;
            }
        }

        return null;
    }

    /**
     * Synchronized, so two concurrent calls cannot both close the handle. Afterwards the field is
     * null and isReady returns false.
     */
    @Override
    public synchronized void close() {

        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * True only while the handle is set and still open; getters, setters and runQuery all check it
     * first.
     */
    public final boolean isReady() {
        return database != null && database.isOpen();
    }

    /**
     * Maps 1 through 10 to level_1 through level_10, the column names shared by the three level
     * tables; any other value gives an empty string.
     */
    public String levelColumn(int level) {

        String column = "";
        switch (level) {
            case 1:
                column = "level_1";
                break;
            case 2:
                column = "level_2";
                break;
            case 3:
                column = "level_3";
                break;
            case 4:
                column = "level_4";
                break;
            case 5:
                column = "level_5";
                break;
            case 6:
                column = "level_6";
                break;
            case 7:
                column = "level_7";
                break;
            case 8:
                column = "level_8";
                break;
            case 9:
                column = "level_9";
                break;
            case 10:
                column = "level_10";
                break;

        }

        return column;
    }

    /**
     * Runs when the file is first created. Each create helper catches its own exception, so one
     * failing table does not stop the later ones from being created.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        createAlphabetVersionTable(db);

        createAlphabetAudioTable(db);

        createWordsVersionTable(db);

        createWordsAudioTable(db);

        createPhrasesVersionTable(db);

        createPhrasesAudioTable(db);

        createImageTable(db);
    }

    /**
     * Left empty; the tables are created only in onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Each create helper checks that the handle is open and uses IF NOT EXISTS, so a table already
     * present is left untouched. This one reports failures through AppUtils.reportDbError, while
     * the others log through Logger.
     */
    public final void createAlphabetVersionTable(SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            try {
                String table = "CREATE TABLE IF NOT EXISTS Alphabet_Patch_Database (" +
                        "LanguageID integer DEFAULT (0)," +
                        " Version integer DEFAULT (0));";
                db.execSQL(table);
            } catch (Exception e) {
                AppUtils.reportDbError(e);
            }
        }
    }

    public final void createAlphabetAudioTable(SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            try {
                String table = "CREATE TABLE IF NOT EXISTS Alphabet_Patch_Audio (" +
                        "LanguageID integer DEFAULT (0)," +
                        " Version integer DEFAULT (0));";
                db.execSQL(table);
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }
    }

    public final void createWordsVersionTable(SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            try {
                String table = "CREATE TABLE IF NOT EXISTS Words_Patch_Database (" +
                        "LanguageID integer DEFAULT (0)," +
                        " Version integer DEFAULT (0));";
                db.execSQL(table);
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }
    }

    /**
     * Ten level columns, each defaulting to 0, carry the names levelColumn produces; LanguageID
     * identifies the row.
     */
    public final void createWordsAudioTable(SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            try {
                String table = "CREATE TABLE IF NOT EXISTS Words_Patch_Audio (" +
                        "LanguageID integer DEFAULT (0)," +
                        " level_1 integer DEFAULT (0)," +
                        " level_2 integer DEFAULT (0)," +
                        " level_3 integer DEFAULT (0)," +
                        " level_4 integer DEFAULT (0)," +
                        " level_5 integer DEFAULT (0)," +
                        " level_6 integer DEFAULT (0)," +
                        " level_7 integer DEFAULT (0)," +
                        " level_8 integer DEFAULT (0)," +
                        " level_9 integer DEFAULT (0)," +
                        " level_10 integer DEFAULT (0));";
                db.execSQL(table);
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }
    }

    public final void createPhrasesVersionTable(SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            try {
                String table = "CREATE TABLE IF NOT EXISTS Phrases_Patch_Database (" +
                        "LanguageID integer DEFAULT (0)," +
                        " Version integer DEFAULT (0));";
                db.execSQL(table);
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }
    }

    public final void createPhrasesAudioTable(SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            try {
                String table = "CREATE TABLE IF NOT EXISTS Phrases_Patch_Audio (" +
                        "LanguageID integer DEFAULT (0)," +
                        " level_1 integer DEFAULT (0)," +
                        " level_2 integer DEFAULT (0)," +
                        " level_3 integer DEFAULT (0)," +
                        " level_4 integer DEFAULT (0)," +
                        " level_5 integer DEFAULT (0)," +
                        " level_6 integer DEFAULT (0)," +
                        " level_7 integer DEFAULT (0)," +
                        " level_8 integer DEFAULT (0)," +
                        " level_9 integer DEFAULT (0)," +
                        " level_10 integer DEFAULT (0));";
                db.execSQL(table);
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }
    }

    /**
     * Unlike the other key columns, AppID has no default; setImageLevel always supplies it when
     * inserting.
     */
    public final void createImageTable(SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            try {
                String table = "CREATE TABLE IF NOT EXISTS Patch_Image (" +
                        "AppID integer, " +
                        "level_1 integer DEFAULT (0)," +
                        " level_2 integer DEFAULT (0)," +
                        " level_3 integer DEFAULT (0)," +
                        " level_4 integer DEFAULT (0)," +
                        " level_5 integer DEFAULT (0)," +
                        " level_6 integer DEFAULT (0)," +
                        " level_7 integer DEFAULT (0)," +
                        " level_8 integer DEFAULT (0)," +
                        " level_9 integer DEFAULT (0)," +
                        " level_10 integer DEFAULT (0));";
                db.execSQL(table);
            } catch (Exception e) {
                Logger.getInstance().logException(e);
            }
        }
    }


}
