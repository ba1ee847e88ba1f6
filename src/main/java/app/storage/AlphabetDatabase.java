/*
 * Keeps one shared handle on a course-specific alphabet database file named after the current
 * course id. When that course's copy is missing or under 100 KB, it falls back to the file for id
 * 0. getInstance compares the course id with the static version and openedCourseId, and releases
 * and reopens the handle when they no longer agree. isValidCopy picks which file is used and
 * deletes undersized copies as a side effect.
 */
package app.storage;

import android.content.Context;

import java.io.File;

import app.billing.CompletedCourses;

public class AlphabetDatabase extends Database {
    public static AlphabetDatabase instance = null;
    /**
     * -1 until a course is opened; releaseInstance resets it to -1 so the next getInstance always
     * rebuilds the handle.
     */
    public static int version = -1;
    /**
     * Course id that was requested when the handle was last rebuilt. It is kept apart from version
     * because version becomes 0 under the fallback.
     */
    private static int openedCourseId = -1;

    public AlphabetDatabase(Context context, String db_name, Integer db_version) {
        super(context.getApplicationContext(), db_name, db_version);
    }

    /**
     * Returns true when context is null, so no fallback happens without a context. A missing file
     * reports length 0, takes the delete branch and then fails the exists check.
     */
    public static boolean isValidCopy(Context context, int copyVersion) {
        boolean isValid = true;
        if (context != null) {
            boolean sizeValid = true;
            String path = context.getDatabasePath("A").getParent() + "/FEL_Alphabet_Android_" + copyVersion + ".db";
            File dbFile = new File(path);
            try {
                // A copy smaller than 100 KB is treated as broken and removed
                if (dbFile.length() < 102400) {
                    dbFile.delete();
                    sizeValid = false;
                }
            } catch (Exception e) {
            }
            if (!dbFile.exists() || !sizeValid) {
                isValid = false;
            }
        }
        return isValid;
    }

    public static void releaseInstance() {
        version = -1;
        AlphabetDatabase alphabetDatabase = instance;
        if (alphabetDatabase != null) {
            alphabetDatabase.close();
            instance = null;
        }
    }

    public static synchronized AlphabetDatabase getInstance(Context context) {
        AlphabetDatabase alphabetDatabase;
        synchronized (AlphabetDatabase.class) {
            // The instance is rebuilt whenever the current course id differs from the opened
            // version, except while the version 0 fallback is open for a course still without a
            // valid copy.
            int currentVersion = new CompletedCourses(context).getCourseId();
            // Example: course 7 has no valid copy, so version becomes 0 and openedCourseId becomes
            // 7. On the next call, while course 7 is still invalid, this condition is false and
            // the version 0 handle stays open.
            if (version != currentVersion && !(version == 0 && openedCourseId == currentVersion && !isValidCopy(context, currentVersion))) {
                releaseInstance();
                openedCourseId = currentVersion;
                if (isValidCopy(context, currentVersion)) {
                    version = currentVersion;
                } else {
                    version = 0;
                    currentVersion = 0;
                }
            }
            if (instance == null) {
                // The schema version passed is always 5. The file name uses currentVersion, which
                // is 0 in the fallback case.
                instance = new AlphabetDatabase(context, "FEL_Alphabet_Android_" + currentVersion + ".db", 5);
            }
            alphabetDatabase = instance;
        }
        return alphabetDatabase;
    }
}
