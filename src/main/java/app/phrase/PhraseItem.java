/*
 * Adds the texts of one search result to the id holder and answers two questions for the search
 * screen: which text to show and sort by, and whether a query matches. Display getters fall back
 * to an empty string when unset, and matching searches either the accent-free forms or the display
 * forms.
 */
package app.phrase;

import android.content.Context;
import android.text.SpannableString;

import com.norvotix.utils.AppUtils;

/**
 * A word search result: native and learnt texts (as read, accent-free for matching, and for
 * display), phoneme and transliteration.
 */
public class PhraseItem extends PhraseBase {

    private String nativeText, nativeNormalized, nativeDisplay;
    private String learnText, learnNormalized, learnDisplay;
    private String phoneme, transliteration, transliterationNormalized;
    private long addedDate, lastReviewDate, nextReviewDate;

    public void setNativeText(String s) { nativeText = s; }
    public void setNativeNormalized(String s) { nativeNormalized = s; }
    public void setNativeDisplay(String s) { nativeDisplay = s; }
    public void setLearnText(String s) { learnText = s; }
    public void setLearnNormalized(String s) { learnNormalized = s; }
    public void setLearnDisplay(String s) { learnDisplay = s; }
    public void setPhoneme(String s) { phoneme = s; }
    public void setTransliteration(String s) { transliteration = s; }
    public void setTransliterationNormalized(String s) { transliterationNormalized = s; }

    /** The word id, the key of favourites and progress. */
    public int getId() { return wordId; }
    public int getSoundId() { return audioId; }
    public int getImageId() { return imageId; }
    public int getGroupId() { return wordId; }

    /**
     * Primary is the native display form and secondary the learnt display form, each "" when
     * unset, so callers never get null from these two.
     */
    public String getPrimaryText() { return nativeDisplay == null ? "" : nativeDisplay; }
    public String getSecondaryText() { return learnDisplay == null ? "" : learnDisplay; }
    /**
     * Sorts by the lowercased primary text, so an unset native display sorts as "" ahead of every
     * non-empty text.
     */
    public String getSortText() { return getPrimaryText().toLowerCase(); }

    public String getTranslation() { return nativeDisplay; }
    public String getTranslationMatches() { return nativeNormalized; }
    public String getTranslationAlternatives() { return nativeText; }
    public String getRomanization() { return transliteration; }
    public String getRomanizationMatches() { return transliterationNormalized; }
    public String getTranscription() { return phoneme; }
    public long getAddedDate() { return addedDate; }
    public long getLastReviewDate() { return lastReviewDate; }
    public long getNextReviewDate() { return nextReviewDate; }

    /** The learnt text with the query highlighted. */
    public SpannableString getHighlightedPhrase(Context context, String query, int color, int bgColor) {
        // Shows learnDisplay, else learnText, else "". The accent-free learnNormalized is passed
        // as the text to match against when it is set, and the shown text otherwise.
        String text = learnDisplay != null ? learnDisplay : (learnText != null ? learnText : "");
        return AppUtils.highlightMatch(query, color, bgColor, text, learnNormalized != null ? learnNormalized : text);
    }

    /**
     * True when the query is found in the native, learnt or transliterated text, ignoring case;
     * with stripAccents the accent-free forms are searched.
     */
    public boolean matches(String query, boolean stripAccents) {
        // query must not be null. It is trimmed and lowercased once here, and each candidate is
        // lowercased before the contains test.
        String q = query.trim().toLowerCase();
        // A blank query such as "   " matches every item.
        if (q.isEmpty()) return true;
        String[] texts = stripAccents
                ? new String[]{nativeNormalized, learnNormalized, transliterationNormalized}
                : new String[]{nativeDisplay, learnDisplay, transliteration};
        for (String t : texts) {
            // Null forms are skipped. For example, " Cat " becomes "cat" and matches a
            // learnDisplay of "Black cat" when stripAccents is false.
            if (t != null && t.toLowerCase().contains(q)) return true;
        }
        return false;
    }
}
