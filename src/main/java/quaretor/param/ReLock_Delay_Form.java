/*
 * Edits one device's stored parameter "0a", which this screen titles as the auto relock delay.
 * onResume binds the view and reads the per-model bounds, then loads the stored hex and shows it
 * as a decimal number. The picker is limited by those bounds and reports back through
 * NumberPickerHandler. Confirm saves one byte to tbModalParam, flags the device as changed, starts
 * a Wifi sync and closes the fragment.
 */
package quaretor.param;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.wifi_prepare.Wifi_Sync;

import com.melrato.quaretor.showMsg.number_picker;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.MyButton;
import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.API_AllActivity;
import nfc.api.general_fun.Number_Check;
import nfc.api.general_fun.String_Byte;

public class ReLock_Delay_Form extends Fragment {
    /**
     * Static and shared by all instances, so IsDID_Available uses the last DID that InitialSetting
     * read.
     */
    private static String get_DID_Str="";
    /**
     * After GetDB_Value, nowValue holds the delay as decimal text, while the database holds it as
     * hex.
     */
    private String nowValue="00",Last4_Str="";
    private FragmentActivity fa;
    private GetParam Property_Obj;
    private LinearLayout ll_relock_delay, ll;
    private TextView tv_lock_delay;
    private MyButton ConfirmBtn;
    /**
     * Per-model bounds given to the picker.
     */
    private int MaxValue, MinValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fa = super.getActivity();
        ll = (LinearLayout)inflater.inflate(R.layout.b_relock_delay, container, false);
        return ll;
    }
    @Override
    public void onResume(){
        super.onResume();
        Property_Obj= new GetParam();
        InitialSetting();

        // A true result from DID_Denounce stops setup before the stored value and the title bar
        // are loaded.
        if(QuaretorMain_1.DID_Denounce(get_DID_Str)){
            return;
        }

        GetDB_Value();
        InitialSet();
        new API_AllActivity(fa);
    }
    @Override
    public void onStop(){
        super.onStop();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }


    private void InitialSetting(){
        get_DID_Str=this.getArguments().getString("DID");
        tv_lock_delay=(TextView) ll.findViewById(R.id.tv_lock_delay);
        ll_relock_delay=(LinearLayout) ll.findViewById(R.id.ll_relock_delay);
        ll_relock_delay.setOnClickListener(onPickTimeClick);

        // The model index taken from the DID picks the matching entry in both the max list and the
        // min list.
        int Model_Index=new ParamConvert(fa).getIndexByDID(get_DID_Str);
        MaxValue = MyApp.getParam.auto_locking_delay_max.get(Model_Index);
        MinValue = MyApp.getParam.auto_locking_delay_min.get(Model_Index);

        ConfirmBtn=(MyButton) ll.findViewById(R.id.ConfirmBtn);
        ConfirmBtn.setOnClickListener(onConfirm);
    }
    private void GetDB_Value(){
        nowValue= Property_Obj.GetValue(get_DID_Str, "0a");
        if(nowValue!=null && !nowValue.equals("")){
            // The stored hex becomes bytes and then an int through BytesToInt, so the TextView
            // shows decimal digits.
            byte setValue[]= String_Byte.HextoByteArray(nowValue);
            nowValue= Integer.toString((int)String_Byte.BytesToInt(setValue));
            tv_lock_delay.setText(nowValue);
        }
        else{
            nowValue = "05";//預設為5
            tv_lock_delay.setText("05");
        }
    }
    OnClickListener onConfirm=new OnClickListener(){
        @Override
        public void onClick(View v) {
            int delay=5;//預設為5
            // Text that fails Number_Check is replaced by the default, so a bad entry never
            // reaches parseInt.
            if(Number_Check.isNumeric(tv_lock_delay.getText().toString()))
                delay=Integer.parseInt(tv_lock_delay.getText().toString());
            ContentValues values=new ContentValues();
            byte setValue[]= String_Byte.IntToBytes(delay);
            byte sendValue[]=new byte[1];
            // Only element 3 of the IntToBytes array is stored, so the saved parameter is always a
            // single byte.
            sendValue[0]=setValue[3];
            String Value_Str= String_Byte.bytArrayToHex(sendValue);
            values.put("Value", sendValue);
            values.put("Value_Str", Value_Str);
            values.put("ParamSync","1");
            // Updates only the row for this DID with parameter ID "0a".
            Infos.singleton().W_db_Open("Update", "DID_Str= ? and ParamID_Str= '0a'", new String[]{get_DID_Str}, MyApp.mContext, false, values, "tbModalParam");
            ParamActivity_1.MakeDeviceChange(get_DID_Str);
            new Wifi_Sync().Wifi_SyncParam(get_DID_Str, "", MyApp.mContext);

            fa.getSupportFragmentManager().popBackStack();
        }
    };
    private void callPicker(String DIDstr){
        // The picker starts at the value loaded in GetDB_Value, because picks update only the
        // TextView and not nowValue. Without a numeric value it starts at MinValue.
        if(Number_Check.isNumeric(nowValue))
            new number_picker(new NumberPickerHandler(), DIDstr, Integer.parseInt(nowValue), MaxValue, MinValue,fa).show();
        else new number_picker(new NumberPickerHandler(), DIDstr, MinValue, MaxValue, MinValue,fa).show();

    }
    OnClickListener onPickTimeClick  = new OnClickListener(){
        @Override
        public void onClick(View arg0) {
            callPicker("1000");
        }
    };
    class NumberPickerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            String value=Integer.toString(msg.getData().getInt(number_picker.setValue));
            // Single digits are zero-padded, so 5 shows as "05", which matches the default text.
            if(value.length()==1){ value="0"+value; }
            tv_lock_delay.setText(value);
            super.handleMessage(msg);
        }
    }
    private void InitialSet(){
        // The shared header is hidden in favour of this layout's own title bar, whose save icon
        // runs onConfirm.
        QuaretorMain_1.ll_head.setVisibility(View.GONE);
        ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
        ImageButton rightBtn=(ImageButton) ll.findViewById(R.id.rightMenuBtn);
        ImageButton ib=(ImageButton) ll.findViewById(R.id.leftMenuBtn);
        ib.setImageResource(R.drawable.a_back_n);
        ib.setVisibility(View.VISIBLE);
        ib.setOnClickListener(onBackPress);

        TextView titleTextView=(TextView)ll.findViewById(R.id.titleText);
        titleTextView.setText(R.string.Param_auto_relock_delay);

        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setImageResource(R.drawable.a_save_n);
        rightBtn.setOnClickListener(onConfirm);
    }
    OnClickListener onBackPress=new OnClickListener(){
        @Override
        public void onClick(View v) {
            fa.getSupportFragmentManager().popBackStack();
        }
    };
    public static void IsDID_Available(){
        QuaretorMain_1.DID_Denounce(get_DID_Str);
    }
}
