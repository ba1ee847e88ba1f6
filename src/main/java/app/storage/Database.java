/*
 * Wraps one SQLite file for the rest of the app. The constructor copies a shipped copy of the file
 * from assets into place when none exists yet, then opens it for writing. Queries, statements,
 * inserts, updates and deletes each go through isReady first, which reopens the handle when it is
 * closed or failed to open. Most failures are logged or reported and come back as null, false or 0
 * instead of an exception. Other database files can be attached under an alias and later detached;
 * close drops the handle, and the next call that needs it reopens it.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import com.norvotix.utils.AppUtils;
import ui.Logger;

/**
 * Base of the app's SQLite helpers (content databases and user databases). A file that ships
 * with the app under assets/databases/ is copied into the databases folder on first open, so the
 * prebuilt content databases are in place before the first query. Other databases are built by
 * the subclass's onCreate.
 */
public class Database extends SQLiteOpenHelper {
    /**
     * Held weakly so the helper does not keep the context it was built with from being collected.
     */
    public WeakReference<Context> contextRef;
    /**
     * The open handle: null until openDatabase succeeds and again after close. Most methods reach
     * it only after isReady.
     */
    public SQLiteDatabase database;
    public String databaseName;
    /**
     * Set from whether the file existed before the asset copy, so it stays true for a file the
     * copy has just put in place.
     */
    public boolean newDatabase;

    public Database(Context context, String name, Integer version) {
        super(context, name, (SQLiteDatabase.CursorFactory) null, version.intValue());
        this.contextRef = new WeakReference<>(context);
        this.databaseName = name;
        File dbFile = context.getDatabasePath(name);
        this.newDatabase = !dbFile.exists();
        if (this.newDatabase) {
            // The copy must come before the open: opening first would create an empty file at this
            // path, and since the file would then exist, the shipped content would never be copied
            // in.
            copyFromAssets(context, name, dbFile);
        }
        // A failed open here is only logged; database stays null and isReady retries later.
        openDatabase();
    }

    /**
     * First-run step: puts the shipped copy of the database (assets/databases/name) into the
     * databases folder. Nothing is copied when the app ships no such file.
     */
    public static boolean copyFromAssets(Context context, String name, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open("databases/" + name);
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                // The result of mkdirs is not checked; if the folder cannot be made, the
                // FileOutputStream below throws and the catch handles it.
                parent.mkdirs();
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read reports the end of the stream.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // Closing inside the try means a write error that surfaces at close is caught and the
            // partial file removed. The finally block closes both again, which closeQuietly
            // tolerates.
            out.close();
            in.close();
            return true;
        } catch (Exception e) {
            if (out != null) {
                closeQuietly(out);
                // A failed copy leaves no half-written file that would pass for an existing
                // database on the next start.
                target.delete();
                Logger.getInstance().error(e);
            }
            return false;
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }
    }

    /**
     * Ignores close errors so cleanup in catch and finally cannot replace the original outcome;
     * null is skipped.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * getWritableDatabase runs onCreate or onUpgrade when the file's version calls for it, as
     * SQLiteOpenHelper does. On failure the error is logged and database keeps its previous value.
     */
    public final void openDatabase() {
        try {
            this.database = getWritableDatabase();
        } catch (Exception e) {
            Logger.getInstance().error(e);
        }
    }

    /**
     * Empty here because content databases arrive complete from assets; subclasses that build
     * their own schema override it.
     */
    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onCreate(SQLiteDatabase db) {
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * True when this helper made the file (it did not exist before the first open).
     */
    public boolean isNewDatabase() {
        return this.newDatabase;
    }

    public boolean isOpen() {
        SQLiteDatabase sQLiteDatabase = this.database;
        return sQLiteDatabase != null && sQLiteDatabase.isOpen();
    }

    /**
     * Retries the open on every call, so a handle that failed to open or was closed comes back on
     * the next query.
     */
    public boolean isReady() {
        if (!isOpen()) {
            openDatabase();
        }
        return isOpen();
    }

    /**
     * Returns null when the handle cannot be opened or SQLite rejects the statement, which is
     * reported through AppUtils.reportDbError rather than logged. Callers must null-check and
     * close the cursor.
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

    /**
     * query, runQuery and updateRows all take this same path and return the cursor from rawQuery.
     */
    public Cursor query(String query) {
        return rawQuery(query);
    }

    public Cursor runQuery(String query) {
        return rawQuery(query);
    }

    public Cursor updateRows(String query) {
        return rawQuery(query);
    }

    /**
     * True only when execSQL returned normally; a handle that cannot be opened or any exception
     * gives false.
     */
    public boolean execute(String sql) {
        if (isReady()) {
            try {
                this.database.execSQL(sql);
                return true;
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }
        }
        return false;
    }

    /**
     * execSQL and execSql both drop the result of execute.
     */
    public void execSQL(String sql) {
        execute(sql);
    }

    public void execSql(String sql) {
        execute(sql);
    }

    /**
     * SQLiteDatabase.insert returns the new row id, or -1 on error, so any id of 0 or more counts
     * as success.
     */
    public boolean insert(String table, String nullColumnHack, ContentValues values) {
        if (isReady()) {
            try {
                return this.database.insert(table, nullColumnHack, values) > -1;
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }
        }
        return false;
    }

    /**
     * Returns the number of rows changed. It is 0 also when the handle cannot be opened or the
     * update throws, so a failure looks the same as no match.
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (isReady()) {
            try {
                return this.database.update(table, values, whereClause, whereArgs);
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }
        }
        return 0;
    }

    /**
     * Follows the same return rule as update: 0 covers both no matching rows and failure.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        if (isReady()) {
            try {
                return this.database.delete(table, whereClause, whereArgs);
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }
        }
        return 0;
    }

    public final boolean isAttached(String alias) {
        boolean attached = false;
        Cursor cursor = rawQuery("PRAGMA database_list");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (alias.equalsIgnoreCase(cursor.getString(1))) {
                    attached = true;
                }
            }
            cursor.close();
        }
        return attached;
    }

    /**
     * Attaches databases/alias.db under the name alias, once; queries then reach its tables as
     * alias.Table (e.g. Words_5.WordTranslations). A missing or empty file is not attached (SQLite
     * would create it empty, and the file would then pass for a fetched database).
     */
    public void attach(Context context, String alias) {
        // File.length() is 0 for a missing file, so one test skips both missing and empty files.
        // Only the path is bound; the alias is spliced into the SQL text, so it must be a plain
        // identifier.
        if (context != null && context.getDatabasePath(alias + ".db").length() > 0 && isReady() && !isAttached(alias)) {
            String path = context.getDatabasePath(alias + ".db").getAbsolutePath();
            try {
                this.database.execSQL("ATTACH DATABASE ? AS " + alias, new Object[]{path});
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }
        }
    }

    /**
     * attachDatabase, ensureTable and prepareTempTable each only call attach.
     */
    public void attachDatabase(Context context, String name) {
        attach(context, name);
    }

    public void ensureTable(Context context, String name) {
        attach(context, name);
    }

    public void prepareTempTable(Context context, String name) {
        attach(context, name);
    }

    /**
     * context is not used, and nothing happens when alias is not attached.
     */
    public void detach(Context context, String alias) {
        if (isReady() && isAttached(alias)) {
            try {
                this.database.execSQL("DETACH DATABASE " + alias);
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }
        }
    }

    public void release() {
        close();
    }

    /**
     * Clears the field before the helper closes, so isOpen reports false; a later isReady reopens
     * the file through getWritableDatabase.
     */
    @Override // android.database.sqlite.SQLiteOpenHelper
    public synchronized void close() {
        SQLiteDatabase sQLiteDatabase = this.database;
        if (sQLiteDatabase != null) {
            sQLiteDatabase.close();
            this.database = null;
        }
        super.close();
    }

    /**
     * Deletes the named file from the databases folder (with its journal files); true when it is
     * gone.
     */
    public static boolean removeDatabase(Context context, String name) {
        if (context == null) {
            return false;
        }
        File dbFile = context.getDatabasePath(name);
        // deleteDatabase also removes the journal, WAL and shared-memory files. When it returns
        // false because the file never existed, the exists check still reports it as gone.
        return SQLiteDatabase.deleteDatabase(dbFile) || !dbFile.exists();
    }
}
