package app.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.storage.UserDataDatabase;

/**
 * The user's hint stock, kept in the user-data table "hints" (easyHints, smartHints, crownHints):
 * read for the profile and the notification rules, raised by bought game packages and rewards.
 */
public class CountStats {

    /** {easy, smart, crown} hints; zeros when the table is empty. */
    public int[] getCounts(Context context) {
        int[] counts = new int[3];
        if (context == null) return counts;
        Cursor cursor = UserDataDatabase.getInstance(context).rawQuery("select easyHints, smartHints, crownHints from hints");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                counts[0] = cursor.getInt(0);
                counts[1] = cursor.getInt(1);
                counts[2] = cursor.getInt(2);
            }
            cursor.close();
        }
        return counts;
    }

    /** Adds easy and smart hints to the stock. */
    public void addGameCounts(Context context, int easy, int smart) {
        if (context == null) return;
        int[] counts = getCounts(context);
        ContentValues cv = new ContentValues();
        cv.put("easyHints", counts[0] + easy);
        cv.put("smartHints", counts[1] + smart);
        UserDataDatabase db = UserDataDatabase.getInstance(context);
        if (db.update("hints", cv, null, null) == 0) {
            db.insert("hints", null, cv);
        }
    }
}
