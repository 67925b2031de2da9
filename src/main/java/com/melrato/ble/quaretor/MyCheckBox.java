/*
 * A CheckBox that calls setupMyFont from each of its three constructors; that method's only
 * branch, skipped in the layout editor preview, holds no statements, so the view behaves as a
 * plain CheckBox.
 */
package com.melrato.ble.quaretor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class MyCheckBox extends CheckBox {
    public MyCheckBox(Context context) {
        super(context);
        setupMyFont(context);
    }

    public MyCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupMyFont(context);
    }

    public MyCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupMyFont(context);
    }

    private void setupMyFont(Context context) {
        if(!isInEditMode()){
        }

    }
}
