package com.melrato.ble.quaretor;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    @Test
    public void singleLineTextCutsLongTextWhenMeasured() {
        MySingleLineTextView v = new MySingleLineTextView(RuntimeEnvironment.getApplication());
        v.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
        v.setText("ABCDEFGHIJKLMNOPQRST");
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals("ABCDEFGHIJKLMN...", v.getText().toString());
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals("ABCDEFGHIJKLMN...", v.getText().toString());
    }

    @Test
    public void customViewsAreCreated() {
        Context c = RuntimeEnvironment.getApplication();
        View[] views = {new MyButton(c), new MyButtonMB(c), new MyCheckBox(c), new MyCheckedTextView(c),
                new MyEditText(c), new MyEditTextMB(c), new MyRadioButton(c), new MyRadioButtonMB(c)};
        for (View v : views) assertFalse(v.isInEditMode());
    }
}
