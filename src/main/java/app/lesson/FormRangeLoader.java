package app.lesson;

import android.content.Context;

import java.util.Locale;

import app.model.FormPosition;
import app.wordlists.ParentInfo;

/**
 * Works out where a rule's form (its letters) stands in a word. A rule name is the form followed by
 * its conditions, comma separated ("ch", "e,end", "a,begin", "o,stressed").
 */
public class FormRangeLoader {
    public Context context;

    public FormRangeLoader() {
    }

    public FormRangeLoader(Context context) {
        this.context = context;
    }

    /**
     * The form's letters in the word (case ignored), end exclusive; null when the word lacks them.
     */
    public FormPosition load(String form, String word) {
        if (form == null || word == null) return null;
        String letters = form.split(",")[0].trim();
        if (letters.isEmpty()) return null;
        String lowerWord = word.toLowerCase(Locale.ROOT);
        String lowerForm = letters.toLowerCase(Locale.ROOT);
        int start = form.contains("end") ? lowerWord.lastIndexOf(lowerForm) : lowerWord.indexOf(lowerForm);
        if (start < 0) return null;
        int[] range = new int[]{start, start + letters.length()};
        return new FormPosition(word, letters, range, range.clone());
    }

    public FormPosition loadPosition(String form, String word) {
        return load(form, word);
    }

    /**
     * 0 when the rule's form must open the word, else -1 (anywhere).
     */
    public int getRangeStart(String ruleName) {
        return ruleName != null && ruleName.contains("begin") ? 0 : -1;
    }

    /**
     * 1 when the rule's form must close the word, else -1 (anywhere).
     */
    public int getRangeEnd(String ruleName) {
        return ruleName != null && ruleName.contains("end") ? 1 : -1;
    }

    /**
     * The rule a form belongs to: the form's letters without the conditions.
     */
    public ParentInfo findParent(String ruleName) {
        if (ruleName == null || ruleName.trim().isEmpty()) return null;
        return new ParentInfo(ruleName.split(",")[0].trim());
    }
}
