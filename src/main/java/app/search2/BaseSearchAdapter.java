package app.search2;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.utils.AppUtils;

import java.text.DateFormat;
import java.util.Date;

import app.storage.UserDataDatabase;

/**
 * Base of the search result adapters: the query highlighting and the progress texts of a row.
 */
public abstract class BaseSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The translation with the query highlighted, found in the accent-free copy (matches) or in
     * the text as read (alternatives).
     */
    public CharSequence highlightTranslation(String query, int color, int bgColor, String translation,
                                             String matches, String alternatives) {
        String text = translation != null ? translation : "";
        String matched = matches != null && matches.length() == text.length() ? matches
                : (alternatives != null && alternatives.length() == text.length() ? alternatives : text);
        return AppUtils.highlightMatch(query, color, bgColor, text, matched);
    }

    /** The text with the query highlighted where it occurs. */
    public CharSequence highlightQuery(String text, String query, int color, int bgColor) {
        return AppUtils.highlightMatch(query, color, bgColor, text, text);
    }

    /** How many times the item (type 2 words, 3 phrases) was answered. */
    public String formatCounterText(Context context, int type, int id) {
        return String.valueOf(countAnswers(context, type, id));
    }

    /** Added, last and next review dates; the unset ones are left out. */
    public String formatDateText(Context context, long added, long last, long next) {
        DateFormat format = android.text.format.DateFormat.getDateFormat(context);
        StringBuilder sb = new StringBuilder();
        for (long time : new long[]{added, last, next}) {
            if (time > 0) {
                if (sb.length() > 0) sb.append(" · ");
                sb.append(format.format(new Date(time)));
            }
        }
        return sb.toString();
    }

    static int countAnswers(Context context, int type, int id) {
        int count = 0;
        Cursor cursor = UserDataDatabase.getInstance(context).rawQuery(
                "select answers from " + (type == 3 ? "progressPhrases" : "progressWords")
                        + " where p_WP_ID = " + id);
        if (cursor != null) {
            if (cursor.moveToFirst()) count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }
}
