package com.melrato.ble.quaretor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for use in layouts. Every constructor calls setupMyFont, which skips its block in the
 * layout editor preview.
 */
public class MyTextView extends TextView {
    public MyTextView(Context context) {
        super(context);
        setupMyFont(context);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupMyFont(context);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupMyFont(context);
    }

    private void setupMyFont(Context context) {
        if(!isInEditMode()){
        }

    }
}
