package app.search;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * Marks a matched part of a text: the given background colour behind it and the given text colour.
 */
public class HighlightSpan extends CharacterStyle implements UpdateAppearance {
    private final int backgroundColor;
    private final int textColor;

    public HighlightSpan(int backgroundColor, int textColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.bgColor = backgroundColor;
        paint.setColor(textColor);
    }
}
