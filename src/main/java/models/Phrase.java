package models;

import android.content.Context;
import android.text.SpannableString;

import com.norvotix.utils.AppUtils;

import java.util.List;

/**
 * A phrase search result: the learnt and native texts (as read, accent-free, and with stop words
 * removed for searching), phoneme and transliteration.
 */
public class Phrase extends PhraseBase {

    private String translationNormalized, translationSearchable;
    private String nativeTranslation, nativeTranslationNormalized, nativeTranslationSearchable;
    private String transliteration, transliterationNormalized;

    public void setTranslationNormalized(String s) { translationNormalized = s; }
    public void setTranslationSearchable(String s) { translationSearchable = s; }
    public void setNativeTranslation(String s) { nativeTranslation = s; }
    public void setNativeTranslationNormalized(String s) { nativeTranslationNormalized = s; }
    public void setNativeTranslationSearchable(String s) { nativeTranslationSearchable = s; }
    public void setTransliteration(String s) { transliteration = s; }
    public void setTransliterationNormalized(String s) { transliterationNormalized = s; }

    public String getSearchableText() { return translationSearchable != null ? translationSearchable : (translation != null ? translation : ""); }

    /** The audio id: sound zips and playback are keyed by it. */
    public int getWordId() { return audioId; }
    public int getGroupId() { return phraseId; }
    public int getImage() { return imageId; }
    public String getPronunciation() { return transliteration; }
    public String getExample() { return nativeTranslation; }
    public String getPhonetic() { return phoneme; }
    public String getMatchText() { return transliteration; }
    public String getMatchHint() { return transliterationNormalized; }
    public int getStatus() { return informal; }

    /** The native text with the query highlighted. */
    public SpannableString formatLabel(Context context, String query, int color, int bgColor) {
        String text = nativeTranslation != null ? nativeTranslation : "";
        return AppUtils.highlightMatch(query, color, bgColor, text,
                nativeTranslationNormalized != null ? nativeTranslationNormalized : text);
    }

    /**
     * True when the query is found, ignoring case, in the learnt or native searchable text or the
     * transliteration; with checkAccentMarks the texts as written are searched, else their
     * accent-free forms. The stop words were already removed from the query and the texts.
     */
    public boolean matches(String query, boolean checkAccentMarks, boolean useSynonyms, List leading, List trailing) {
        String q = query.trim().toLowerCase();
        if (q.isEmpty()) return true;
        String[] texts = checkAccentMarks
                ? new String[]{translationSearchable, nativeTranslationSearchable, transliteration}
                : new String[]{translationNormalized, nativeTranslationNormalized, transliterationNormalized};
        for (String t : texts) {
            if (t != null && t.toLowerCase().contains(q)) return true;
        }
        return false;
    }
}
