/*
 * Stores per-language unlock levels for alphabet, words and phrases in Levels_Database.db, with
 * one table for each, keyed by language_id but with no unique constraint. A shared instance opens
 * a writable connection in its constructor, and onConfigure sets the journal mode during that
 * open. The update methods run an UPDATE and call the matching insert method when no row matched.
 * For words and phrases, the audio level and the translation level go to two possibly different
 * rows: the base_language_id row and the EN_language_id row. All helpers check isReady and log
 * errors rather than throwing.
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

public class LevelsDatabase extends SQLiteOpenHelper {
    /**
     * Shared instance; releaseInstance closes and clears it, so the next getInstance opens a new
     * connection.
     */
    public static LevelsDatabase instance = null;

    public SQLiteDatabase database;

    public LevelsDatabase(Context context) {
        super(context.getApplicationContext(), "Levels_Database.db", (SQLiteDatabase.CursorFactory) null, 1);
        // Opening here runs onConfigure and, on a new file, onCreate before the field is assigned,
        // so the tables exist as soon as the constructor returns.
        this.database = getWritableDatabase();
    }

    public static void releaseInstance() {
        LevelsDatabase levelsDatabase = instance;
        if (levelsDatabase != null) {
            levelsDatabase.close();
            instance = null;
        }
    }

    public static LevelsDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new LevelsDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public synchronized void close() {
        SQLiteDatabase sQLiteDatabase = this.database;
        if (sQLiteDatabase != null) {
            sQLiteDatabase.close();
            this.database = null;
        }
    }

    /**
     * Returns null when closed, or when the SQL fails after the error is reported; otherwise the
     * caller owns the cursor and must close it.
     */
    public Cursor rawQuery(String query) {
        if (isReady()) {
            try {
                return this.database.rawQuery(query, null);
            } catch (SQLiteException e) {
                AppUtils.reportDbError(e);
                return null;
            }
        }
        return null;
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        try {
            String query = "PRAGMA journal_mode = MEMORY";
            db.execSQL(query);
        } catch (Exception e) {
        }
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onCreate(SQLiteDatabase db) {
        createAlphabetTable(db);
        createWordsTable(db);
        createPhrasesTable(db);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public final boolean isReady() {
        SQLiteDatabase sQLiteDatabase = this.database;
        return sQLiteDatabase != null && sQLiteDatabase.isOpen();
    }

    public final void createAlphabetTable(SQLiteDatabase database) {
        if (database != null && database.isOpen()) {
            try {
                // language_id has no key, so two inserts for one id would give duplicate rows. The
                // update methods insert only when their UPDATE matched nothing.
                String query = "CREATE TABLE IF NOT EXISTS Alphabet_Levels_Info (language_id integer DEFAULT (0), available  integer DEFAULT (0) );";
                database.execSQL(query);
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }
        }
    }

    public final void createWordsTable(SQLiteDatabase database) {
        if (database != null && database.isOpen()) {
            try {
                // The phrases table below has the same three columns as this words table.
                String query = "CREATE TABLE IF NOT EXISTS Words_Levels_Info (language_id integer DEFAULT (0), translation_level integer DEFAULT (0), audio_level  integer DEFAULT (0) );";
                database.execSQL(query);
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }
        }
    }

    public final void createPhrasesTable(SQLiteDatabase database) {
        if (database != null && database.isOpen()) {
            try {
                String query = "CREATE TABLE IF NOT EXISTS Phrases_Levels_Info (language_id integer DEFAULT (0), translation_level integer DEFAULT (0), audio_level  integer DEFAULT (0) );";
                database.execSQL(query);
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }
        }
    }

    /**
     * audio_level is written to the base_language_id row and translation_level to the
     * EN_language_id row. A row is inserted for each id whose update matched nothing.
     */
    public void updateWordLevels(int base_language_id, int EN_language_id, int level_translation, int level_audio) {
        if (isReady()) {
            try {
                ContentValues updateValuesAudio = new ContentValues();
                updateValuesAudio.put("audio_level", Integer.valueOf(level_audio));
                String[] whereArgs = {String.valueOf(base_language_id)};
                // update returns how many rows had this language_id; that count decides below
                // whether an insert is needed.
                int audioRowsUpdated = this.database.update("Words_Levels_Info", updateValuesAudio, "language_id = ?", whereArgs);
                ContentValues updateValuesTranslation = new ContentValues();
                updateValuesTranslation.put("translation_level", Integer.valueOf(level_translation));
                String[] whereArgsGeneral = {String.valueOf(EN_language_id)};
                int translationRowsUpdated = this.database.update("Words_Levels_Info", updateValuesTranslation, "language_id = ?", whereArgsGeneral);
                // Example: base 5, EN 1, and only the row for 1 exists. audioRowsUpdated is 0, so a row
                // for 5 is inserted and its audio level is stored.
                if (audioRowsUpdated == 0) {
                    // The new base row also stores level_translation. Example: base 5 and EN 5
                    // with no rows yet: both updates return 0, one row for 5 gets both levels, and
                    // the check below skips a second insert.
                    insertWordLevels(base_language_id, level_translation, level_audio);
                }
                // The id comparison prevents a second row when both ids are equal. A newly
                // inserted EN row gets audio level 0.
                if (translationRowsUpdated == 0 && EN_language_id != base_language_id) {
                    insertWordLevels(EN_language_id, level_translation, 0);
                }
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }
        }
    }

    /**
     * Returns true when insert gave back a row id (insert returns -1 on failure). It returns false
     * when closed, on -1, or after a logged exception.
     */
    public boolean insertWordLevels(int language_id, int level_translations, int level_audio) {
        if (isReady()) {
            try {
                ContentValues values = new ContentValues();
                values.put("language_id", Integer.valueOf(language_id));
                values.put("translation_level", Integer.valueOf(level_translations));
                values.put("audio_level", Integer.valueOf(level_audio));
                long result = this.database.insert("Words_Levels_Info", null, values);
                if (result > -1) {
                    return true;
                }
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }
        }
        return false;
    }

    /**
     * Same rule as updateWordLevels: audio goes to the base row, translation to the EN row, and a
     * row is inserted for each id that matched nothing.
     */
    public void updatePhraseLevels(int base_language_id, int EN_language_id, int level_translation, int level_audio) {
        if (isReady()) {
            try {
                ContentValues updateValuesAudio = new ContentValues();
                updateValuesAudio.put("audio_level", Integer.valueOf(level_audio));
                String[] whereArgs = {String.valueOf(base_language_id)};
                int audioRowsUpdated = this.database.update("Phrases_Levels_Info", updateValuesAudio, "language_id = ?", whereArgs);
                ContentValues updateValuesTranslation = new ContentValues();
                updateValuesTranslation.put("translation_level", Integer.valueOf(level_translation));
                String[] whereArgsGeneral = {String.valueOf(EN_language_id)};
                int translationRowsUpdated = this.database.update("Phrases_Levels_Info", updateValuesTranslation, "language_id = ?", whereArgsGeneral);
                // Example: base 3, EN 1, neither row present. Row 3 gets (translation, audio) and
                // row 1 gets (translation, 0). If only row 1 exists, just row 3 is inserted.
                if (audioRowsUpdated == 0) {
                    insertPhraseLevels(base_language_id, level_translation, level_audio);
                }
                if (translationRowsUpdated == 0 && EN_language_id != base_language_id) {
                    insertPhraseLevels(EN_language_id, level_translation, 0);
                }
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }
        }
    }

    /**
     * Same as insertWordLevels, but for Phrases_Levels_Info.
     */
    public boolean insertPhraseLevels(int language_id, int level_translations, int level_audio) {
        if (isReady()) {
            try {
                ContentValues values = new ContentValues();
                values.put("language_id", Integer.valueOf(language_id));
                values.put("translation_level", Integer.valueOf(level_translations));
                values.put("audio_level", Integer.valueOf(level_audio));
                long result = this.database.insert("Phrases_Levels_Info", null, values);
                if (result > -1) {
                    return true;
                }
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }
        }
        return false;
    }

    /**
     * Sets available for language_id and inserts a row when the update matched none. If duplicate
     * rows already exist, all of them are updated.
     */
    public void updateAlphabetLevel(int language_id, int value) {
        if (isReady()) {
            try {
                ContentValues updateValuesTranslation = new ContentValues();
                updateValuesTranslation.put("available", Integer.valueOf(value));
                String[] whereArgs = {String.valueOf(language_id)};
                int counter = this.database.update("Alphabet_Levels_Info", updateValuesTranslation, "language_id = ?", whereArgs);
                if (counter == 0) {
                    insertAlphabetLevel(language_id, value);
                }
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }
        }
    }

    /**
     * Returns true only when a row id came back. It returns false when not ready, when insert
     * returned -1, or after a logged exception.
     */
    public boolean insertAlphabetLevel(int language_id, int value) {
        if (isReady()) {
            try {
                ContentValues values = new ContentValues();
                values.put("language_id", Integer.valueOf(language_id));
                values.put("available", Integer.valueOf(value));
                long result = this.database.insert("Alphabet_Levels_Info", null, values);
                if (result > -1) {
                    return true;
                }
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }
        }
        return false;
    }
}
