/*
 * Wraps a local SQLite file, Challenge.db at schema version 2, which holds a words table and a
 * progress table, behind a lazily created shared instance. The constructor opens a writable
 * connection immediately. Every row and query helper first checks isReady, so after close they
 * return false, null or 0 instead of throwing. SQL errors are reported or logged and then
 * swallowed. onCreate and an upgrade from version 1 run the same two CREATE TABLE IF NOT EXISTS
 * statements.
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

public class ChallengeDatabase extends SQLiteOpenHelper {
    public static ChallengeDatabase instance = null;
    /**
     * Connection set by the constructor. Within this class only close changes it afterwards,
     * setting it to null, so the helpers below stay inactive from then on.
     */
    public SQLiteDatabase database;

    public ChallengeDatabase(Context context) {
        super(context.getApplicationContext(), "Challenge.db", (SQLiteDatabase.CursorFactory) null, 2);
        this.database = getWritableDatabase();
    }

    /**
     * Created on first call with the application context. Later calls return the same object, even
     * one whose connection was closed.
     */
    public static ChallengeDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ChallengeDatabase(context.getApplicationContext());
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
     * Returns true only when the statement ran. It returns false when the connection is not ready,
     * or when execSQL threw and the error went to reportDbError.
     */
    public boolean executeSql(String query) {
        if (isReady()) {
            try {
                this.database.execSQL(query);
                return true;
            } catch (Exception er) {
                AppUtils.reportDbError(er);
                return false;
            }
        }
        return false;
    }

    /**
     * Same path as executeSql with no result. Only SQLiteException is caught here, so other
     * runtime exceptions reach the caller.
     */
    public void runSql(String query) {
        if (isReady()) {
            try {
                this.database.execSQL(query);
            } catch (SQLiteException e) {
                AppUtils.reportDbError(e);
            }
        }
    }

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

    /**
     * Returns the number of rows changed. It returns 0 when not ready or after any logged
     * exception, which callers cannot tell apart from a filter that matched nothing.
     */
    public int updateRows(String table, ContentValues updateValues, String whereClause, String[] whereArgs) {
        if (isReady()) {
            try {
                return this.database.update(table, updateValues, whereClause, whereArgs);
            } catch (Exception e) {
                Logger.getInstance().error(e);
                return 0;
            }
        }
        return 0;
    }

    public void insertRow(String table, String nullColumnHack, ContentValues values) {
        if (isReady()) {
            try {
                this.database.insert(table, nullColumnHack, values);
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }
        }
    }

    public final boolean isReady() {
        SQLiteDatabase sQLiteDatabase = this.database;
        return (sQLiteDatabase == null || !sQLiteDatabase.isOpen()) ? false : true;
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onCreate(SQLiteDatabase db) {
        createWordsTable(db);
        createProgressTable(db);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade from 1 adds tables. Both statements use IF NOT EXISTS, so rerunning them
        // on existing tables changes nothing.
        if (oldVersion == 1) {
            createWordsTable(db);
            createProgressTable(db);
        }
    }

    public final void createWordsTable(SQLiteDatabase database) {
        if (database != null && database.isOpen()) {
            try {
                // Every column defaults to 0, and there is no key or unique constraint, so the
                // same row can be stored more than once.
                String query = "CREATE TABLE IF NOT EXISTS words ( courseID INTEGER DEFAULT (0), challengeID INTEGER DEFAULT (0), day INTEGER DEFAULT (0), wordID INTEGER DEFAULT (0))";
                database.execSQL(query);
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }
        }
    }

    public final void createProgressTable(SQLiteDatabase database) {
        if (database != null && database.isOpen()) {
            try {
                // userID and lastTries are NOT NULL with no default, so every insert into progress
                // must supply both.
                String query = "CREATE TABLE IF NOT EXISTS progress ( userID TEXT NOT NULL, courseID INTEGER DEFAULT (0), played INTEGER DEFAULT (0), guessed INTEGER DEFAULT (0), inRow INTEGER DEFAULT (0), lastDay INTEGER DEFAULT (0), lastWordID INTEGER DEFAULT (0), lastTries TEXT NOT NULL, try1 INTEGER DEFAULT (0), try2 INTEGER DEFAULT (0), try3 INTEGER DEFAULT (0), try4 INTEGER DEFAULT (0), try5 INTEGER DEFAULT (0), try6 INTEGER DEFAULT (0), sync INTEGER DEFAULT (0));";
                database.execSQL(query);
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }
        }
    }
}
