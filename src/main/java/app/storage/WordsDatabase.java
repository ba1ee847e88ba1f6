/*
 * Holds one lazily opened, process-wide handle to FEL_Words.db at version 34; closeInstance closes
 * and clears it so the next getInstance reopens it.
 */
package app.storage;

import android.content.Context;

public class WordsDatabase extends Database {
    public static WordsDatabase instance;

    public WordsDatabase(Context context, String dbName, Integer dbVersion) {
        // Keeps only the application context, never a shorter-lived one.
        super(context.getApplicationContext(), dbName, dbVersion);
    }

    public static void closeInstance(){
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    public static synchronized WordsDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new WordsDatabase(context.getApplicationContext(), "FEL_Words.db", 34);
        }
        return instance;
    }
}
