/*
 * Reads and writes progress numbers, mainly in the levelProgress table of ProgressDatabase, whose
 * rows are keyed by course, app, level and type. Level rows use type "in", "ac" and "kn" for array
 * index 0, 1 and 2. The course-wide alphabet row uses app 1, level 0 and type "al". Both save
 * methods update first and insert only when no row matched, so repeated saves replace values
 * instead of adding rows.
 */
package app.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.storage.AlphabetDatabase;
import app.storage.Database;
import app.storage.ProgressDatabase;
import app.storage.UserDataDatabase;

public class ProgressStore {

    /**
     * Type 1 computes alphabet progress as the summed stored progress over the total item count of
     * its topics; type 2 asks ProgressCalculator2; type 3 reads the stored app-1 row; other types
     * give 0. Example: topics with 10 and 20 items and a stored sum of 15 give 0.5.
     */
    public float queryProgress(Context context, int languageId, int type) {
        float progress = 0;

        if (type == 1) {
            int topicId = 0, totalItems = 0;
            String topicIds = "";
            Database rDb = AlphabetDatabase.getInstance(context);
            Database wDb = UserDataDatabase.getInstance(context);
            // count() is grouped by parent id, so every topic's id and item total are read.
            Cursor cursor = rDb.rawQuery("Select ParentMediaID, count() from Media where ParentMediaID in (Select MediaId from Media where ParentMediaId in (Select MediaID from Media where LanguageID = " + languageId + " and TypeID = 5 and InfoN1 = 1)) group by ParentMediaID");

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        topicId = cursor.getInt(0);
                        totalItems += cursor.getInt(1);
                        // Builds the comma-separated topic id list for the IN clause of the next
                        // query.
                        topicIds += (topicIds.isEmpty() ? "" : ",") + topicId;
                        cursor.moveToNext();
                    }
                }

                cursor.close();
            }

            cursor = wDb.rawQuery("Select Sum(Progress) from progressAbc where languageID = " + languageId + " and TopicID in (" + topicIds + ")");

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // With no matching items totalItems is 0, and the progress stays 0.
                    progress = totalItems > 0 ? cursor.getFloat(0) / totalItems : 0;
                }

                cursor.close();
            }
        }

        // Type 1 is matched by neither branch of this if/else, so its computed value is kept.
        if (type == 2) {
            progress = new ProgressCalculator2().getProgress(context, languageId);
        } else if (type == 3) {
            Database db = ProgressDatabase.getInstance(context);
            // Only the first matching row is read; this is the row saveCourseProgress writes.
            Cursor cursor = db.rawQuery("Select progress from levelProgress where course = " + languageId + " and app = 1");

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    progress = cursor.getFloat(0);
                }

                cursor.close();
            }
        }

        return progress;
    }

    /**
     * Sums each type over all levels of the app, then divides all three sums by the number of "in"
     * rows. Example: two levels with in 0.2 and 0.4, ac 0.6 and 0.8, and kn 0 and 0.2 give (0.3,
     * 0.7, 0.1).
     */
    public float[] queryLevelTypeProgress(Context context, int languageId, int appTypeId) {
        float[] progress = new float[3];
        Database db = ProgressDatabase.getInstance(context);
        Cursor cursor = db.rawQuery("Select type,progress from levelProgress where course = " + languageId + " and app = " + appTypeId);

        int count = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    if (cursor.getString(0).equalsIgnoreCase("in")) {
                        progress[0] += cursor.getFloat(1);
                        count++;
                    }

                    if (cursor.getString(0).equalsIgnoreCase("ac")) {
                        progress[1] += cursor.getFloat(1);
                    }

                    if (cursor.getString(0).equalsIgnoreCase("kn")) {
                        progress[2] += cursor.getFloat(1);
                    }

                    cursor.moveToNext();
                }

                progress[0] /= count;
                progress[1] /= count;
                progress[2] /= count;
            }

            cursor.close();
        }

        return progress;
    }

    /**
     * Fills one level's three values by type. If a type appears in several rows the last row read
     * wins, and missing types stay 0.
     */
    public float[] queryLevelProgress(Context context, int languageId, int appTypeId, String levelId) {
        float[] progress = new float[3];
        Database db = ProgressDatabase.getInstance(context);
        Cursor cursor = db.rawQuery("Select type, progress from levelProgress where course = " + languageId + " and app = " + appTypeId + " and level = " + levelId);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    if (cursor.getString(0).equalsIgnoreCase("in")) {
                        progress[0] = cursor.getFloat(1);
                    }

                    if (cursor.getString(0).equalsIgnoreCase("ac")) {
                        progress[1] = cursor.getFloat(1);
                    }

                    if (cursor.getString(0).equalsIgnoreCase("kn")) {
                        progress[2] = cursor.getFloat(1);
                    }

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        return progress;
    }

    public void saveCourseProgress(Context context, int languageId, float progress) {
        Database db = ProgressDatabase.getInstance(context);

        if (db != null) {
            ContentValues cv = new ContentValues();
            cv.put("course", languageId);
            cv.put("app", 1);
            cv.put("level", 0);
            cv.put("type", "al");
            cv.put("progress", progress);

            // The where clause matches course and app only, so any app-1 row of the course is
            // overwritten, level and type included; the insert runs only when no row matched.
            int result = db.update("levelProgress", cv, "course=? AND app=? ", new String[]{String.valueOf(languageId), String.valueOf(1)});

            if (result == 0) {
                db.insert("levelProgress", null, cv);
            }
        }
    }

    public void saveLevelProgress(Context context, int languageId, int appTypeId, String levelId, float[] progress) {
        Database db = ProgressDatabase.getInstance(context);

        if (db != null) {
            String type;
            // One ContentValues is reused; each put replaces the previous value for its key, so
            // every pass writes a full row.
            ContentValues cv = new ContentValues();

            // Index 0 is "in", index 1 is "ac", and index 2 and any later index are "kn".
            for (int i = 0; i < progress.length; i++) {
                if (i == 0) {
                    type = "in";
                } else if (i == 1) {
                    type = "ac";
                } else {
                    type = "kn";
                }

                cv.put("course", languageId);
                cv.put("app", appTypeId);
                cv.put("level", levelId);
                cv.put("type", type);
                cv.put("progress", progress[i]);

                // Matches all four key columns, so each type of a level keeps its own row.
                int result = db.update("levelProgress", cv, "course=? AND app=? And level=? And type=? ", new String[]{String.valueOf(languageId), String.valueOf(appTypeId), levelId, type});

                if (result == 0) {
                    db.insert("levelProgress", null, cv);
                }
            }
        }
    }
}
