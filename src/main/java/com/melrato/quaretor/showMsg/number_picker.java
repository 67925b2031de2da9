/*
 * Shows a single NumberPicker in a dialog and reports each value change to a caller's Handler.
 * Each report is a Message whose what comes from the type string and whose bundle holds the value
 * under the setValue key. The constructors store the type, initial value, range and interval, and
 * onCreate then runs setupUI or setupUI_Varicode depending on the isVaricode flag. The type string
 * chooses the range and, for some types, a label table. For some of those, the sent value is the
 * label's number instead of the picker index.
 */
package com.melrato.quaretor.showMsg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.NumberPicker;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;

public class number_picker extends Dialog {
    private NumberPicker picker_num;
    private String setDate = "";
    private Handler mMsg;
    /**
     * Constructors that do not set them leave a 0..0 range and an interval of 1; setupUI replaces
     * the maximum for each type.
     */
    private int MinValue = 0, MaxValue = 0, initial_value = 0, IntervalValue = 1;
    /**
     * Bundle key under which every change message carries its value.
     */
    public static String setValue = "setValue";
    private boolean IsVaricode;

    /**
     * Fixed-size label tables: setupUI_Varicode fills the day and hour tables, and setupUI
     * rebuilds the accumulated-day table for type 5.
     */
    private String[] displayedValues_day = new String[37],// (0~30) + (60,90,120,150,180,360)
            displayedValues_hour = new String[9],
            displayedValues_day_acc = new String[22];

    protected number_picker(Context context, int theme) {
        super(context, theme);
    }

    protected number_picker(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Interval only scales the number the formatter shows when no label table is set, for example
     * index 3 with interval 5 shows 15. The message still carries the unscaled index.
     */
    public number_picker(Handler Msg, String SetDate, int initial, int MaxVal, int MinVal, int Interval, Context context) {
        super(context, R.style.custom_dialog);

        setDate = SetDate;
        mMsg = Msg;
        initial_value = initial;
        MinValue = MinVal;
        MaxValue = MaxVal;
        IntervalValue = Interval;
    }

    /**
     * Same as the full constructor but keeps IntervalValue at 1.
     */
    public number_picker(Handler Msg, String SetDate, int initial, int MaxVal, int MinVal, Context context) {
        super(context, R.style.custom_dialog);

        setDate = SetDate;
        mMsg = Msg;
        initial_value = initial;
        MinValue = MinVal;
        MaxValue = MaxVal;
    }

    /**
     * Keeps the 0..0 range and interval 1, so only types that set their own maximum in setupUI
     * give a usable range.
     */
    public number_picker(Handler Msg, String SetDate, int initial, Context context) {
        super(context, R.style.custom_dialog);
        setDate = SetDate;
        mMsg = Msg;
        initial_value = initial;
    }

    /**
     * Passing isVaricode true makes onCreate build the picker through setupUI_Varicode.
     */
    public number_picker(Handler Msg, String SetDate, int initial, boolean isVaricode, Context context) {
        super(context, R.style.custom_dialog);
        setDate = SetDate;
        mMsg = Msg;
        initial_value = initial;
        IsVaricode = isVaricode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_number_picker);

        picker_num = (NumberPicker) findViewById(R.id.picker_num);
        picker_num.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        if (!IsVaricode)
            setupUI(setDate);
        else
            setupUI_Varicode(setDate);
    }

    /**
     * dateType is parsed with Integer.parseInt on every change, so it must be a plain integer
     * string, or a "free" type, whose messages keep what 0.
     */
    public void setupUI(final String dateType) {

        // For type 5 the index is turned into its label's number, for example index 0 sends 1 and
        // index 21 sends 28. Every other type sends the raw index.
        picker_num.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Bundle bundle = new Bundle();
                if (setDate.equals("5")) {  // 累計
                    int value = Integer.parseInt(displayedValues_day_acc[newVal]);
                    bundle.putInt(setValue, value);
                } else
                    bundle.putInt(setValue, newVal);
                Message msg = new Message();
                if (!dateType.contains("free"))
                    msg.what = Integer.parseInt(dateType);

                msg.setData(bundle);
                mMsg.sendMessage(msg);
            }
        });
        picker_num.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
            }
        });

        // Labels for type 6 with MaxValue 28: index 0 shows 2, index 26 shows 28, and index 27
        // shows the forever string.
        final String[] twentyEightChoices = {
                "2",
                "3",
                "4",
                "5",
                "6",
                "7",
                "8",
                "9",
                "10",
                "11",
                "12",
                "13",
                "14",
                "15",
                "16",
                "17",
                "18",
                "19",
                "20",
                "21",
                "22",
                "23",
                "24",
                "25",
                "26",
                "27",
                "28",
                MyApp.mContext.getResources().getString(R.string.TAD_Forever) //永久
        };
        // Labels for type 6 with MaxValue 4: indices 0..2 show 2..4 and index 3 shows the forever
        // string.
        final String[] fourChoices = {
                "2",
                "3",
                "4",
                MyApp.mContext.getResources().getString(R.string.TAD_Forever) //永久
        };
        // Picks the maximum index for each type. A "free" type reads it from the text after its
        // first four characters, for example "free10" gives 10.
        if (setDate.equals("1000")) { //一般(人頭)卡
            picker_num.setMaxValue(MaxValue);
        } else if (setDate.equals("24")) { //開放時間設定
            picker_num.setMaxValue(24);
        } else if (setDate.contains("free")) { //免費設定
            picker_num.setMaxValue(Integer.parseInt(setDate.substring(4)));
        } else if (setDate.equals("2")) { // (天) 5pcs + 永久
            picker_num.setMaxValue(7);
        } else if (setDate.equals("3")) { // (小時)
            picker_num.setMaxValue(12);
            // Type 3 also raises the minimum to 1, whatever MinValue the constructor received.
            MinValue = 1;
        } else if (setDate.equals("4")) { // （用久）
            picker_num.setMaxValue(23);
        } else if (setDate.equals("5")) { // (天  累計)
            // Builds labels 1..21 at indices 0..20 plus 28 at index 21, so the largest index is
            // 21.
            displayedValues_day_acc = new String[22];

            for (int j = 0; j < 21; j++)
                displayedValues_day_acc[j] = Integer.toString(j + 1);
            displayedValues_day_acc[21] = "28";  //最後一個是永久
            picker_num.setMaxValue(displayedValues_day_acc.length - 1);
            picker_num.setDisplayedValues(displayedValues_day_acc);
        } else if (setDate.equals("6")) { // (不循環天  累計)
            picker_num.setMaxValue(MaxValue);
        } else
            picker_num.setMaxValue(7);

        // The minimum and the starting value are applied after each branch has set its maximum.
        picker_num.setMinValue(MinValue);
        picker_num.setValue(initial_value);

        // For type 6 with MaxValue 4 or 28, a label table replaces the numeric display. The
        // maximum becomes MinValue plus the label count minus 1, so MinValue 0 and MaxValue 28
        // give indices 0..27. Other MaxValue values keep the numeric range.
        if (setDate.equals("6")) {
            if (MaxValue == 4) {
                picker_num.setDisplayedValues(fourChoices);
                picker_num.setMaxValue(MinValue + fourChoices.length - 1);
            } else if (MaxValue == 28) {
                picker_num.setDisplayedValues(twentyEightChoices);
                picker_num.setMaxValue(MinValue + twentyEightChoices.length - 1);
            }
        }

        // For type 6 the formatter looks the raw value up in a label array. Other types show value
        // times IntervalValue, for example 4 with interval 15 shows 60.
        picker_num.setFormatter(new NumberPicker.Formatter() {
            // this format function give the value according to its index
            @Override
            public String format(int value) {
                if (setDate.equals("6"))
                    return MaxValue == 4 ? fourChoices[value] : twentyEightChoices[value];
                else
                    return value * IntervalValue + "";
            }
        });
    }

    /**
     * Unlike setupUI, this always parses dateType into the message's what. For types 2 and 3 it
     * sends the label's number rather than the index, for example day index 33 sends 120 and hour
     * index 7 sends 10.
     */
    public void setupUI_Varicode(final String dateType) {
        picker_num.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Bundle bundle = new Bundle();
                if (IsVaricode) {
                    if (setDate.equals("2")) { // 天
                        int value = Integer.parseInt(displayedValues_day[newVal]);
                        bundle.putInt(setValue, value);
                    } else if (setDate.equals("3")) { // 小時
                        int value = Integer.parseInt(displayedValues_hour[newVal]);
                        bundle.putInt(setValue, value);
                    } else
                        bundle.putInt(setValue, newVal);

                } else
                    bundle.putInt(setValue, newVal);

                Message msg = new Message();
                msg.what = Integer.parseInt(dateType);
                msg.setData(bundle);
                mMsg.sendMessage(msg);
            }
        });
        picker_num.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
            }
        });

        // Days 0..30 fill indices 0..30 and the six longer spans fill 31..36, which uses all 37
        // slots.
        for (int j = 0; j < 31; j++)
            displayedValues_day[j] = Integer.toString(j);
        String[] displayedValues_day_temp = {"60", "90", "120", "150", "180", "360"};
        for (int j = 0; j < 6; j++)
            displayedValues_day[j + 31] = displayedValues_day_temp[j];

        // Hours 1..6 go to indices 0..5, then 8, 10 and 12 go to 6..8.
        for (int j = 0; j < 6; j++)
            displayedValues_hour[j] = Integer.toString(j + 1);
        String[] displayedValues_hour_temp = {"8", "10", "12"};
        for (int j = 0; j < 3; j++)
            displayedValues_hour[j + 6] = displayedValues_hour_temp[j];

        if (setDate.equals("2")) { //天
            picker_num.setMinValue(0);
            picker_num.setMaxValue(displayedValues_day.length - 1);
            picker_num.setDisplayedValues(displayedValues_day);
            // Converts initial_value from a day count to its label index, for example 90 becomes
            // 32. A count with no matching label keeps its number as the index.
            for (int j = 0; j < displayedValues_day.length; j++)
                if (displayedValues_day[j].equals(Integer.toString(initial_value))) {
                    initial_value = j;
                }
        } else if (setDate.equals("3")) { //小時
            // No minimum is set for hours, so the picker keeps its default minimum of 0 and index
            // 0 shows 1.
            picker_num.setMaxValue(displayedValues_hour.length - 1);
            picker_num.setDisplayedValues(displayedValues_hour);
            for (int j = 0; j < displayedValues_hour.length; j++)
                if (displayedValues_hour[j].equals(Integer.toString(initial_value))) {
                    initial_value = j;
                }

        } else if (setDate.equals("4")) { // （用久）
            picker_num.setMinValue(0);
            picker_num.setMaxValue(23);
        }

        // Applies the converted index; for type 4 and any other type, initial_value is used
        // unchanged.
        picker_num.setValue(initial_value);
    }

}
