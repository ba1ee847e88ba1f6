/*
 * Subclass of AppCompatEditText with only the code and XML constructors, adding no behaviour of
 * its own.
 */
package com.norvotix.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The answer field of the write-in games.
 */
public class SmartEditText extends AppCompatEditText {

    public SmartEditText(Context context) {
        super(context);
    }

    public SmartEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
