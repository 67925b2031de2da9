/*
 * A TextView that, on each measure pass, cuts text longer than 14 characters down to its first 14
 * plus "..." and measures again, so the view sizes itself to the shortened text. setupMyFont runs
 * from every constructor but does nothing, and refineTextSize shrinks the font to fit a given
 * width.
 */
package com.melrato.ble.quaretor;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class MySingleLineTextView extends TextView {
    public MySingleLineTextView(Context context) {
        super(context);    

        setupMyFont(context);
        
    }

    public MySingleLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupMyFont(context);

    }

    public MySingleLineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupMyFont(context);

    }

    private void setupMyFont(Context context) {
        if(!isInEditMode()){
        }

    }


    
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		String MyText = this.getText().toString();
		// A 20-character text becomes 14 characters plus "...", 17 in all, and is measured again.
		// A text already cut is left as it is, so later passes change nothing. The full text is
		// replaced and lost.
		if (MyText != null && !MyText.equals("") && MyText.length() > 14 && !MyText.equals(MyText.substring(0, 14) + "...")) {
			MyText = MyText.substring(0, 14) + "...";
			this.setText(MyText);
			// Without this second pass, the size recorded by the first call would still be that of
			// the longer text.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
    
    private void refineTextSize(float requiredTextWidth){
    	Paint textPaint = this.getPaint();
    	
    	float textWidth = textPaint.measureText(this.getText().toString());
    	
    	if(textWidth > requiredTextWidth){
    		// The size scales by the width ratio: 100 px wanted and 125 px measured at 20 px gives
    		// 20 * 100 / 125 = 16 px; text that already fits is left alone.
    		float newTextSize = requiredTextWidth * textPaint.getTextSize() / textWidth;
    		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
    	}
    }
}
