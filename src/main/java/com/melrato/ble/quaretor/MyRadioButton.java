/*
 * A RadioButton that calls setupMyFont from each of its three constructors; that method's only
 * branch, skipped in the layout editor preview, holds no statements, so the view behaves as a
 * plain RadioButton.
 */
package com.melrato.ble.quaretor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class MyRadioButton extends RadioButton {
    public MyRadioButton(Context context) {
        super(context);
        setupMyFont(context);
    }

    public MyRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupMyFont(context);
    }

    public MyRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupMyFont(context);
    }

    private void setupMyFont(Context context) {
        if(!isInEditMode()){
        }

    }
}
