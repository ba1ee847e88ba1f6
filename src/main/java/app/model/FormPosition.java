package app.model;

import java.io.Serializable;

/**
 * A form (a letter or letter group of a rule) inside a word: the word text, where the form stands in
 * it and which part of the form is the rule's target. Ranges are {start, end} with end exclusive.
 */
public class FormPosition implements Serializable {
    public String text;
    public String form;
    public int[] formRange;
    public int[] wordRange;
    public int[] textRange;
    public int[] selectionRange;

    public FormPosition(String text, String form, int[] formRange, int[] wordRange) {
        this.text = text;
        this.form = form;
        this.formRange = formRange;
        this.wordRange = wordRange;
        this.textRange = new int[]{0, text.length()};
        this.selectionRange = formRange.clone();
    }

    public String getText() { return text; }

    public int[] getFormRange() { return formRange; }

    public int[] getWordRange() { return wordRange; }

    public int[] getTextRange() { return textRange; }

    public int[] getSelectionRange() { return selectionRange; }

    /**
     * Clamps the ranges to the text before they are measured for drawing.
     */
    public void prepare() {
        selectionRange[0] = Math.max(0, Math.min(selectionRange[0], text.length()));
        selectionRange[1] = Math.max(selectionRange[0], Math.min(selectionRange[1], text.length()));
    }

    public boolean hasWhitespace() { return form.contains(" "); }

    public boolean hasPlural() { return form.contains("(") || text.contains("("); }

    public boolean hasPairForm() { return form.contains("-"); }

    public boolean hasSlashForm() { return form.contains("/") || text.contains("/"); }

    /**
     * The word as HTML: the form in formHex, the rest in textHex; separatorHex colours nothing here
     * but the caller's separators share it.
     */
    public String toHtml(String formHex, String textHex, String separatorHex) {
        int start = Math.max(0, Math.min(formRange[0], text.length()));
        int end = Math.max(start, Math.min(formRange[1], text.length()));
        return "<font color=" + textHex + ">" + text.substring(0, start) + "</font>"
                + "<font color=" + formHex + "><b>" + text.substring(start, end) + "</b></font>"
                + "<font color=" + textHex + ">" + text.substring(end) + "</font>";
    }
}
