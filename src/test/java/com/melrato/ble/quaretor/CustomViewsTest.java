/*
 * Robolectric tests of the app's custom views. One checks that MySingleLineTextView, measured
 * without bounds, cuts a 20-letter text to 14 letters plus "..." and takes the width a plain
 * TextView needs for that cut text. It also checks that the view keeps the cut text on a second
 * measure and asks for no layout after a bounded pass. The other test builds each custom widget
 * with the application context and checks that none is in edit mode.
 */
package com.melrato.ble.quaretor;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    @Test
    public void singleLineTextCutsLongTextWhenMeasured() {
        MySingleLineTextView v = new MySingleLineTextView(RuntimeEnvironment.getApplication());
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT for both sides.
        v.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
        v.setText("ABCDEFGHIJKLMNOPQRST");
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals("ABCDEFGHIJKLMN...", v.getText().toString());
        // measured for the cut text
        TextView cut = new TextView(RuntimeEnvironment.getApplication());
        cut.setText("ABCDEFGHIJKLMN...");
        cut.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(cut.getMeasuredWidth(), v.getMeasuredWidth());
        // A second measure must leave the already cut text as it is, not cut it again.
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals("ABCDEFGHIJKLMN...", v.getText().toString());
        // laid out, a later pass asks for no new layout
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
        assertFalse(v.isLayoutRequested());
    }

    @Test
    public void customViewsAreCreated() {
        Context c = RuntimeEnvironment.getApplication();
        View[] views = {new MyButton(c), new MyButtonMB(c), new MyCheckBox(c), new MyCheckedTextView(c),
                new MyEditText(c), new MyEditTextMB(c), new MyRadioButton(c), new MyRadioButtonMB(c)};
        for (View v : views) assertFalse(v.isInEditMode());
    }
}
