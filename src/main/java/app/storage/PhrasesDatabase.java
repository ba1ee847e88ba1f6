/*
 * Provides one shared Database instance on the file FEL_Phrases.db at version 30; it is created on
 * first request and closed and forgotten by releaseInstance.
 */
package app.storage;

import android.content.Context;

public class PhrasesDatabase extends Database {

    public static PhrasesDatabase instance = null;

    public PhrasesDatabase(Context context, String name, Integer version) {
        super(context.getApplicationContext(), name,version);
    }

    public static void releaseInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }


    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized PhrasesDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new PhrasesDatabase(context.getApplicationContext(), "FEL_Phrases.db",30);
        }
        return instance;
    }

}
