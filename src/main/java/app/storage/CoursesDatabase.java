/*
 * Opens a prebuilt Courses.db by file path, copying it from app assets on first use, and exposes
 * it through query helpers on a shared instance. The constructor stores a weak reference to the
 * application context and then calls openDatabase. Each query first calls ensureOpen, which tries
 * to reopen the file if the connection was closed or cleared. A corruption handler closes and
 * clears the connection. If removing the file succeeds, it also updates two preference values.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.lang.ref.WeakReference;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import ui.Logger;

public class CoursesDatabase extends SQLiteOpenHelper {
    public static CoursesDatabase instance = null;
    public SQLiteDatabase database;
    /**
     * Weak reference to the application context; openDatabase does nothing once it has been
     * cleared.
     */
    public WeakReference<Context> contextRef;

    /**
     * After this, the next getInstance builds a new helper, whose constructor opens the file
     * again.
     */
    public static void releaseInstance() {
        CoursesDatabase coursesDatabase = instance;
        if (coursesDatabase != null) {
            coursesDatabase.close();
            instance = null;
        }
    }

    public CoursesDatabase(Context context, String db_name, Integer db_version) {
        super(context, db_name, (SQLiteDatabase.CursorFactory) null, db_version.intValue());
        WeakReference<Context> weakReference = new WeakReference<>(context.getApplicationContext());
        this.contextRef = weakReference;
        openDatabase();
    }

    public static synchronized CoursesDatabase getInstance(Context context) {
        CoursesDatabase coursesDatabase;
        synchronized (CoursesDatabase.class) {
            if (instance == null) {
                instance = new CoursesDatabase(context.getApplicationContext(), "Courses.db", 16);
            }
            coursesDatabase = instance;
        }
        return coursesDatabase;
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
     * Returns whether a usable connection exists after at most one reopen attempt. When it returns
     * false, the query helpers return null.
     */
    public final boolean ensureOpen() {
        SQLiteDatabase sQLiteDatabase = this.database;
        if (sQLiteDatabase == null || !sQLiteDatabase.isOpen()) {
            openDatabase();
        }
        SQLiteDatabase sQLiteDatabase2 = this.database;
        return sQLiteDatabase2 != null && sQLiteDatabase2.isOpen();
    }

    public final void openDatabase() {
        try {
            if (this.contextRef.get() != null) {
                String parentPath = this.contextRef.get().getDatabasePath("A").getParent();
                // First run: the shipped copy is put into the databases folder.
                if (!new File(parentPath + "/Courses.db").exists()) {
                    Database.copyFromAssets(this.contextRef.get(), "Courses.db", new File(parentPath + "/Courses.db"));
                }
                if (new File(parentPath + "/Courses.db").exists()) {
                    this.database = SQLiteDatabase.openDatabase(parentPath + "/Courses.db", null, 17, new DatabaseErrorHandler() {
                        @Override // android.database.DatabaseErrorHandler
                        public void onCorruption(SQLiteDatabase dbObj) {
                            // Clearing the field makes the next ensureOpen run openDatabase again,
                            // which copies the asset back first if the file is gone.
                            dbObj.close();
                            CoursesDatabase.this.database = null;
                            if (Database.removeDatabase(CoursesDatabase.this.contextRef.get(), "Courses.db")) {
                                AppPreferences.setCoursesDatabaseExists(CoursesDatabase.this.contextRef.get(), false);
                                AppPreferences.setCoursesDatabaseVersion16(CoursesDatabase.this.contextRef.get());
                            }
                        }
                    });
                    SQLiteDatabase sQLiteDatabase = this.database;
                    // Write-ahead logging is turned on only after the integrity check passes. A
                    // failed check leaves the connection open without it.
                    if (sQLiteDatabase != null && sQLiteDatabase.isDatabaseIntegrityOk()) {
                        this.database.enableWriteAheadLogging();
                    }
                }
            }
        } catch (Exception er) {
            // Any failure here, including a failed asset copy, is only logged. If no connection
            // was assigned, ensureOpen then returns false.
            Logger.getInstance().error(er);
        }
    }

    public Cursor rawQuery(String query) {
        if (ensureOpen()) {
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
     * query and select both delegate to rawQuery and behave the same way.
     */
    public Cursor query(String query) {
        return rawQuery(query);
    }

    public Cursor select(String query) {
        return rawQuery(query);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onCreate(SQLiteDatabase db) {
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
