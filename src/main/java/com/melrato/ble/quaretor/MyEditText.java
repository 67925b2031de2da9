/*
 * An EditText that calls setupMyFont from each of its three constructors; that method's only
 * branch, skipped in the layout editor preview, holds no statements, so the view behaves as a
 * plain EditText.
 */
package com.melrato.ble.quaretor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class MyEditText extends EditText {
    public MyEditText(Context context) {
        super(context);
        setupMyFont(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupMyFont(context);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupMyFont(context);
    }

    private void setupMyFont(Context context) {
        if(!isInEditMode()){
        }

    }
}
