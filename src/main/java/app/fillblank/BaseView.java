package app.fillblank;

import android.content.Context;
import android.database.Cursor;

import com.norvotix.utils.AppUtils;

import app.storage.Database;
import app.storage.PhrasesDatabase;

/**
 * Base of the game logic classes: the context and the course language they work in.
 */
public class BaseView {

    public Context context;
    public int languageId;

    public BaseView(Context context) {
        this.context = context;
        this.languageId = AppUtils.getOrCreateStoredValue(context);
    }

    /**
     * The texts of count random phrases of the course, each after a space (the same column as
     * TranslatePhrasesLogic.getRandomPhrasesForPlacementTest reads).
     */
    public String getPhraseText(int count) {
        String phraseTable = "Phrases_" + languageId;
        String query = "Select " + (AppUtils.hasNoPhraseSpaces(context, languageId) ? "PhraseSpace" : "LanguageTranslation")
                + " from " + phraseTable + ".PhraseTranslations where LanguageID = ? order by random() limit ?";
        Database db = PhrasesDatabase.getInstance(context);
        db.attachDatabase(context, phraseTable);
        Cursor cursor = db.database.rawQuery(query, new String[]{String.valueOf(languageId), String.valueOf(count)});
        String phrases = "";
        if (cursor != null) {
            while (cursor.moveToNext()) {
                phrases += " " + cursor.getString(0);
            }
            cursor.close();
        }
        return phrases;
    }
}
