package com.norvotix.widgets.textview;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

/**
 * The app's text view: takes HTML text, can shrink its text to fit (an auto-size range in sp) and
 * can set its vertical spacing in dp.
 */
public class TextViewCustom extends AppCompatTextView {

    private static final int MIN_TEXT_SIZE_SP = 8;

    /** The text size the layout gave, in px. */
    private final float layoutTextSize;

    public TextViewCustom(Context context) {
        super(context);
        layoutTextSize = getTextSize();
    }

    public TextViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutTextSize = getTextSize();
    }

    public void setTextHtml(String html) {
        setText(html == null ? "" : Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
    }

    /** Text sizes in sp the text may take to fit the view, from min to max. */
    public void setAutoSizeRange(int minSp, int maxSp) {
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, minSp, maxSp, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    /** Readies a label for a new title: one line, shrinking from the layout's size to fit. */
    public void prepareText() {
        setMaxLines(1);
        int maxSp = Math.max(MIN_TEXT_SIZE_SP + 1, Math.round(layoutTextSize / getResources().getDisplayMetrics().scaledDensity));
        setAutoSizeRange(MIN_TEXT_SIZE_SP, maxSp);
    }

    /** Top and bottom padding in dp. */
    public void updateSpacing(int topDp, int bottomDp) {
        float density = getResources().getDisplayMetrics().density;
        setPadding(getPaddingLeft(), Math.round(topDp * density), getPaddingRight(), Math.round(bottomDp * density));
    }
}
