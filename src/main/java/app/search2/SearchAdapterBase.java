package app.search2;

import android.content.Context;
import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.utils.AppUtils;

/**
 * Base of the phrase result adapter: the highlighted detail lines of a row.
 */
public abstract class SearchAdapterBase extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The translation with the query highlighted, then the pronunciation in brackets when there is
     * one. The example (native text) is used when there is no translation.
     */
    public CharSequence formatDetailLine(String query, int color, int bgColor, String pronunciation,
                                         String translation, String example) {
        String text = translation != null && !translation.isEmpty() ? translation : (example != null ? example : "");
        CharSequence line = AppUtils.highlightMatch(query, color, bgColor, text, text);
        if (pronunciation != null && !pronunciation.isEmpty()) {
            line = TextUtils.concat(line, formatSuffix(" (" + pronunciation + ") ", query, color, bgColor));
        }
        return line;
    }

    /** A suffix text with the query highlighted. */
    public CharSequence formatSuffix(String suffix, String query, int color, int bgColor) {
        return AppUtils.highlightMatch(query, color, bgColor, suffix, suffix);
    }

    /** How many times the item (type 2 words, 3 phrases) was answered. */
    public String formatMarkLabel(Context context, int type, int id) {
        return String.valueOf(BaseSearchAdapter.countAnswers(context, type, id));
    }
}
