package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.norvotix.utils.AppUtils;

/**
 * The entitlement store: one table per user database, named by AppUtils.getLanguageDbName
 * ("b_languages_user_data" for the guest), with the purchase and access rows SubscriptionManager
 * mirrors from the cloud.
 */
public class Database2 extends Database {
    public static Database2 instance = null;
    public static String tableName = null;

    public Database2(Context context, String name, Integer version) {
        super(context, name, version);
    }

    public static synchronized Database2 getInstance(Context context) {
        if (instance == null) {
            instance = new Database2(context.getApplicationContext(), "Billing.db", 1);
        }
        String currentTable = AppUtils.getLanguageDbName(context);
        if (!currentTable.equalsIgnoreCase(tableName)) {
            tableName = currentTable;
            instance.createTable(instance.database, tableName);
        }
        return instance;
    }

    /**
     * Reopens the store after the user changed, so the next reads use the new user's table.
     */
    public static synchronized void reload(Context context) {
        if (instance != null) {
            instance.close();
            instance = null;
        }
        tableName = null;
        getInstance(context);
    }

    @Override // app.storage.Database
    public void onCreate(SQLiteDatabase db) {
        createTable(db, "b_languages_user_data");
    }

    public final void createTable(SQLiteDatabase db, String table) {
        if (db != null && db.isOpen()) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " ( id INTEGER primary key autoincrement, courseId INTEGER DEFAULT (0), productId TEXT, platform INTEGER DEFAULT (0), access INTEGER DEFAULT (0), period INTEGER DEFAULT (0), state INTEGER DEFAULT (0), uploaded INTEGER DEFAULT (0), renew INTEGER DEFAULT (0), autoResume INTEGER DEFAULT (0), productDetails TEXT)");
        }
    }
}
