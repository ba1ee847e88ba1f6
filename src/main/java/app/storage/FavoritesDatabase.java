/*
 * Manages Favorites.db, a local SQLite file with a fixed favorites table plus item tables created
 * on demand under names the caller supplies. A shared instance opens a writable connection in its
 * constructor. The row helpers check isUsable first and log or report errors instead of throwing,
 * returning null or 0 on failure. ensureTable, tableExists and dropTable query sqlite_master or
 * run DDL directly on the connection, without that check.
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

public class FavoritesDatabase extends SQLiteOpenHelper {
    public static FavoritesDatabase instance = null;
    public SQLiteDatabase database;

    public FavoritesDatabase(Context context) {
        super(context.getApplicationContext(), "Favorites.db", (SQLiteDatabase.CursorFactory) null, 1);
        this.database = getWritableDatabase();
    }

    public static FavoritesDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new FavoritesDatabase(context.getApplicationContext());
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
     * Gives the same answer as isUsable; both return false once close has cleared the field.
     */
    public boolean isOpen() {
        SQLiteDatabase sQLiteDatabase = this.database;
        return sQLiteDatabase != null && sQLiteDatabase.isOpen();
    }

    /**
     * Does nothing when the connection is unusable. Errors are logged, and the deleted row count
     * is dropped.
     */
    public void deleteRows(String table_name, String where, String[] args) {
        if (isUsable()) {
            try {
                this.database.delete(table_name, where, args);
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }
        }
    }

    /**
     * Returns the number of rows changed, or 0 when unusable or after a logged exception.
     */
    public int updateRows(String table, ContentValues updateValues, String whereClause, String[] whereArgs) {
        if (isUsable()) {
            try {
                return this.database.update(table, updateValues, whereClause, whereArgs);
            } catch (Exception e) {
                Logger.getInstance().error(e);
                return 0;
            }
        }
        return 0;
    }

    public Cursor rawQuery(String query) {
        if (isUsable()) {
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
     * select and runQuery both delegate to rawQuery unchanged.
     */
    public Cursor select(String query) {
        return rawQuery(query);
    }

    public Cursor runQuery(String query) {
        return rawQuery(query);
    }

    public void insertRow(String table, String nullColumnHack, ContentValues values) {
        if (isUsable()) {
            try {
                this.database.insert(table, nullColumnHack, values);
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }
        }
    }

    public final boolean isUsable() {
        SQLiteDatabase sQLiteDatabase = this.database;
        return sQLiteDatabase != null && sQLiteDatabase.isOpen();
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onCreate(SQLiteDatabase db) {
        // Only the favorites table is created with the file; item tables are added later through
        // ensureTable.
        createFavoritesTable(db);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public final void createFavoritesTable(SQLiteDatabase database) {
        if (database != null && database.isOpen()) {
            try {
                database.execSQL("CREATE TABLE IF NOT EXISTS favorites ( uid TEXT NOT NULL, course INTEGER DEFAULT (0), fid TEXT NOT NULL, orderID INTEGER DEFAULT (0), type INTEGER DEFAULT (0))");
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }
        }
    }

    /**
     * table_name is concatenated into the statement, so it must be a valid SQL identifier. Every
     * table built here gets the same eleven columns.
     */
    public final void createItemsTable(SQLiteDatabase database, String table_name) {
        if (database != null && database.isOpen()) {
            try {
                String query = "CREATE TABLE IF NOT EXISTS " + table_name + " ( itemID INTEGER DEFAULT (0), parentID INTEGER DEFAULT (0), courseID INTEGER DEFAULT (0), typeID INTEGER DEFAULT (0), name TEXT NOT NULL, orderID INTEGER DEFAULT (0), answered INTEGER DEFAULT (0), lastAnswer INTEGER DEFAULT (0), cycle INTEGER DEFAULT (0), timestamp INTEGER DEFAULT (0), sync INTEGER DEFAULT (0))";
                database.execSQL(query);
            } catch (Exception e) {
                Logger.getInstance().error(e);
            }
        }
    }

    /**
     * Looks the name up in sqlite_master with a bound argument and creates the table only when no
     * row comes back; a null name does nothing. It uses database directly, so it needs an open
     * connection.
     */
    public void ensureTable(String table_name) {
        boolean exists = false;
        if (table_name != null) {
            String query_checkTable = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
            Cursor cursor_check = this.database.rawQuery(query_checkTable, new String[]{table_name});
            if (cursor_check != null) {
                if (cursor_check.getCount() > 0) {
                    exists = true;
                }
                if (!exists) {
                    createItemsTable(this.database, table_name);
                }
                cursor_check.close();
            }
        }
    }

    /**
     * Returns false for a null name or when sqlite_master has no table of that name; a count above
     * 0 means the table exists.
     */
    public boolean tableExists(String table_name) {
        boolean exists = false;
        if (table_name != null) {
            String query_checkTable = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
            Cursor cursor_check = this.database.rawQuery(query_checkTable, new String[]{table_name});
            if (cursor_check != null) {
                if (cursor_check.getCount() > 0) {
                    exists = true;
                }
                cursor_check.close();
            }
        }
        return exists;
    }

    /**
     * The statement has no IF EXISTS, so execSQL throws when the table is absent. The name is
     * concatenated as in createItemsTable.
     */
    public void dropTable(String table_name) {
        if (table_name != null) {
            this.database.execSQL("DROP table " + table_name);
        }
    }
}
