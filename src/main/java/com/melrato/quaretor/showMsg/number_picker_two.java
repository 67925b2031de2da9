/*
 * Shows a dialog with two NumberPickers. Each runs from 0 to a maximum given by the caller and
 * starts at a value given by the caller. The constructor only stores the handlers, maxima and
 * start values. onCreate inflates the layout and finds the pickers, then calls setupUI, which
 * needs those views to exist already. Each change on a picker is posted to that picker's own
 * Handler as a Message: its what is that picker's maximum, and its Bundle holds the new value
 * under setValue1 or setValue2.
 */
package com.melrato.quaretor.showMsg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.NumberPicker;

import com.melrato.ble.quaretor.R;

public class number_picker_two extends Dialog {

	/**
	 * Bundle keys for the sent values, so a receiver reads the new value back with the same static
	 * string.
	 */
	public static String setValue1="setValue1";
	public static String setValue2="setValue2";
	private NumberPicker picker_num_1;
	private NumberPicker picker_num_2;
	
	private int initial_value_1=0;
	private int initial_value_2=0;


	private Handler mMsg_1;
	private Handler mMsg_2;
	private int setData_1;
	private int setData_2;


	protected number_picker_two(Context context, int themeResId) {
		super(context, themeResId);
	}

	protected number_picker_two(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/**
	 * Data_1 and Data_2 are both each picker's maximum and the Message.what sent on change:
	 * passing 23 gives a 0..23 picker whose messages carry what 23. Both handlers must be
	 * non-null, because every change is sent to them.
	 */
	public number_picker_two(Handler mHandler_1,Handler mHandler_2,
			int Data_1,int Data_2,int value_1,int value_2,Context context) {
		super(context, R.style.custom_dialog);
		this.setData_1=Data_1;
		this.setData_2=Data_2;
		this.mMsg_1=mHandler_1;
		this.mMsg_2=mHandler_2;
		this.initial_value_1=value_1;
		this.initial_value_2=value_2;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.a_number_picker_two);
		
		picker_num_1 = (NumberPicker) findViewById(R.id.picker_num_1);
		picker_num_2 = (NumberPicker) findViewById(R.id.picker_num_2);
		
		setupUI(setData_1,setData_2);
	}
	public void setupUI( final int Data_1, final int Data_2) {

		picker_num_1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				Bundle bundle = new Bundle();  
			    bundle.putInt(setValue1,newVal);  
			    Message msg = new Message(); 
			  	msg.what =Data_1;
			  	msg.setData(bundle);
			  	// Example: with Data_1 23, moving picker one to 5 sends what 23 with setValue1 = 5
			  	// to mMsg_1.
			  	mMsg_1.sendMessage(msg);
			}
		});
		picker_num_2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				Bundle bundle = new Bundle();  
			    bundle.putInt(setValue2,newVal);  
			    Message msg = new Message(); 
			  	msg.what =Data_2;
			  	msg.setData(bundle);
			  	mMsg_2.sendMessage(msg);
			}
		});
		// The maximum is set before setValue, so a start value such as 12 with maximum 23 is
		// applied inside the picker's range.
		picker_num_1.setMaxValue(setData_1);
		picker_num_1.setMinValue(0);
		picker_num_1.setValue(initial_value_1);
		
		picker_num_2.setMaxValue(setData_2);
		picker_num_2.setMinValue(0);
		picker_num_2.setValue(initial_value_2);
	}
}
