package game.findpairs;

import android.content.Context;
import android.database.Cursor;

import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

import app.storage.UserDataDatabase;

/**
 * Picks the words of a find-pairs round: up to six words the learner knows in the current course,
 * each as a card {word, its translation in the interface language}. Fewer than three usable words
 * give no cards (null).
 */
public class WordLoader {

    public interface WordsListener {
        void onCardsReady(ArrayList cards);
    }

    public static final int PAIRS = 6;

    public final Context context;
    public WordsListener listener;

    public WordLoader(Context context) {
        this.context = context;
    }

    public void setListener(WordsListener listener) {
        this.listener = listener;
    }

    /** random: pick the known words at random rather than the latest learned. */
    public void buildCards(Context context, boolean random) {
        ArrayList<String[]> cards = new ArrayList<>();
        int course = AppUtils.getOrCreateStoredValue(context);
        int language = AppUtils.getLanguageId(context);
        Cursor c = UserDataDatabase.getInstance(context).getReadableDatabase().rawQuery(
                "Select p_WP_ID from progressWords where languageID = ? and isKnow = 1 order by "
                        + (random ? "random()" : "knowEd desc") + " limit ?",
                new String[]{String.valueOf(course), String.valueOf(PAIRS * 3)});
        if (c != null) {
            while (c.moveToNext() && cards.size() < PAIRS) {
                int wordId = c.getInt(0);
                String word = AppUtils.getWordTranslationText(context, course, wordId);
                String translation = AppUtils.getWordTranslationText(context, language, wordId);
                if (word != null && !word.isEmpty() && translation != null && !translation.isEmpty()) {
                    cards.add(new String[]{word, translation});
                }
            }
            c.close();
        }
        if (listener != null) {
            listener.onCardsReady(cards.size() >= 3 ? cards : null);
        }
    }
}
