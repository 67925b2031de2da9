/*
 * Edits one device's stored parameter "28": a mode code plus a start and an end hour, kept as
 * three bytes in hex. onResume wires the views, then loads the stored hex through GetParam, splits
 * it into mode and hours and draws the selection with ShowUI. In "kic" mode press and proximity
 * are two checkboxes summed into KIC_Value; otherwise none, press and proximity are a single
 * choice. Hour picks come back from number_picker through NumberPickerHandler. Confirm packs the
 * three bytes, updates tbModalParam, flags the device as changed, starts a Wifi sync and pops the
 * fragment.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.wifi_prepare.Wifi_Sync;

import com.melrato.quaretor.showMsg.number_picker;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.ble.quaretor.MyButton;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.API_AllActivity;
import nfc.api.general_fun.Number_Check;
import nfc.api.general_fun.String_Byte;

public class Illuminate_Form extends Fragment {
    /**
     * Static, so every instance shares it and IsDID_Available checks the DID of whichever instance
     * last ran InitialSetting.
     */
    private static String get_DID_Str="";
    /**
     * Two-character hex mode code; onConfirm turns its first byte into the stored mode byte, so it
     * must be kept current before saving.
     */
    private String nowValue="00";
    private FragmentActivity fa;
    private RelativeLayout rl_illuminate_none,rl_illuminate_press,rl_illuminate_proximity;
    private ImageView img_none,img_press,img_proximity;
    private GetParam Property_Obj;
    private LinearLayout ll_start_hr,ll_end_hr,ll_time_set_title,ll;
    private EditText edt_original,edt_update;
    private TextView tv_start_hr,tv_end_hr;
    private MyButton ConfirmBtn;
    /**
     * IsStart tells NumberPickerHandler which hour TextView receives the picked number; the pick
     * listeners set it.
     */
    private boolean IsStart=true,IsPress,IsProximity;
    /**
     * Hours read from the stored bytes, used as the pickers' starting values.
     */
    private int start_int=0,end_int=0;
    private String codelock_kic="";
    private int KIC_Value=0;//0=none, 1=proximity, 2=press, 3=proximity+press

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fa = super.getActivity();
        ll = (LinearLayout)inflater.inflate(R.layout.b_illuminate, container, false);

        return ll;
    }
    @Override
    public void onResume(){
        super.onResume();
        Property_Obj= new GetParam();
        InitialSetting();

        // A true result from DID_Denounce ends setup here, after InitialSetting has already bound
        // the views and listeners but before any stored value is loaded.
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
        // The device id comes from the fragment arguments under the key "DID" and is reused as the
        // key for every read and write below.
        get_DID_Str=this.getArguments().getString("DID");
        codelock_kic=new ParamConvert(MyApp.mContext).IsCodeLock_KIC(
                get_DID_Str);

        rl_illuminate_none=(RelativeLayout) ll.findViewById(R.id.rl_illuminate_none);
        rl_illuminate_press=(RelativeLayout) ll.findViewById(R.id.rl_illuminate_press);
        rl_illuminate_proximity=(RelativeLayout) ll.findViewById(R.id.rl_illuminate_proximity);
        ll_start_hr = (LinearLayout) ll.findViewById(R.id.ll_start_hr);
        ll_end_hr = (LinearLayout) ll.findViewById(R.id.ll_end_hr);
        img_none=(ImageView) ll.findViewById(R.id.img_none);
        img_press=(ImageView) ll.findViewById(R.id.img_press);
        img_proximity=(ImageView) ll.findViewById(R.id.img_proximity);
        ll_time_set_title=(LinearLayout) ll.findViewById(R.id.ll_time_set_title);
        tv_start_hr=(TextView) ll.findViewById(R.id.tv_start_hr);
        tv_end_hr=(TextView) ll.findViewById(R.id.tv_end_hr);

        rl_illuminate_none.setOnClickListener(onNone);
        rl_illuminate_press.setOnClickListener(onPress);
        rl_illuminate_proximity.setOnClickListener(onProximity);
        ll_start_hr.setOnClickListener(onPickStartClick);
        ll_end_hr.setOnClickListener(onPickEndClick);
        ConfirmBtn=(MyButton) ll.findViewById(R.id.ConfirmBtn);
        ConfirmBtn.setOnClickListener(onConfirm);

        // In "kic" mode the none option and the hours section are hidden; onConfirm also forces
        // the hours to 0 and 24 there.
        if(codelock_kic.equals("kic")){
            rl_illuminate_none.setVisibility(View.GONE);
            ll_time_set_title.setVisibility(View.GONE);
            ll.findViewById(R.id.fram_belowNone).setVisibility(View.VISIBLE);
        }
    }
    private void GetDB_Value(){
        // The stored hex needs at least six characters: mode, start hour, end hour. For example
        // "020818" gives mode "02", start 0x08 = 8 and end 0x18 = 24.
        nowValue= Property_Obj.GetValue(get_DID_Str, "28");
        String start_hrString="00", end_hrString="24";

        if(nowValue!=null && !nowValue.equals("")){
            String start_str=nowValue.substring(2, 4);
            String end_str=nowValue.substring(4, 6);
            byte start_byte[]= String_Byte.HextoByteArray(start_str);
            byte end_byte[]= String_Byte.HextoByteArray(end_str);
            // Java bytes are signed, so a stored hour byte above 7f becomes a negative int here.
            start_int=start_byte[0];
            end_int=end_byte[0];
            start_hrString=Integer.toString(start_int);
            end_hrString=Integer.toString(end_int);
            // From here on nowValue holds only the two-character mode code.
            nowValue=nowValue.substring(0, 2);
            // KIC_Value changes only when Number_Check accepts the code; "03" gives 3, which
            // checks both boxes in "kic" mode.
            if(Number_Check.isNumeric(nowValue))
                KIC_Value=Integer.parseInt(nowValue);
            ShowUI(nowValue);
        }
        else{
            // With no stored value the screen shows mode "00" and keeps the default hours 00 and
            // 24.
            ShowUI("00");
        }

        tv_start_hr.setText(start_hrString);
        tv_end_hr.setText(end_hrString);
    }
    private void ShowUI(String select){
        // In this branch the select argument is ignored. Bit 1 of KIC_Value drives proximity and
        // bit 2 drives press, and nowValue is rebuilt from the sum.
        if(codelock_kic.equals("kic")){
            if(KIC_Value==1 || KIC_Value==3)
                IsProximity=true;
            else IsProximity=false;
            if(KIC_Value==2 || KIC_Value==3)
                IsPress=true;
            else IsPress=false;
            if(IsProximity)
                img_proximity.setImageResource(R.drawable.check_button_c);
            else img_proximity.setImageResource(R.drawable.check_button_n);
            if(IsPress)
                img_press.setImageResource(R.drawable.check_button_c);
            else img_press.setImageResource(R.drawable.check_button_n);

            // Prefixing "0" gives a valid two-digit hex code for the sums 0 to 3; for example 2
            // becomes "02".
            nowValue = "0"+Integer.toString(KIC_Value);
        }
        else{
            // Single-choice mode: every image is reset, then exactly one is checked. The hours
            // section shows only for "02" and "01".
            img_none.setImageResource(R.drawable.check_button_n);
            img_press.setImageResource(R.drawable.check_button_n);
            img_proximity.setImageResource(R.drawable.check_button_n);
            ll_time_set_title.setVisibility(View.GONE);

            if(select.equals("02")){
                img_press.setImageResource(R.drawable.check_button_c);
                ll_time_set_title.setVisibility(View.VISIBLE);
            }
            else if(select.equals("01")){
                img_proximity.setImageResource(R.drawable.check_button_c);
                ll_time_set_title.setVisibility(View.VISIBLE);
            }
            else{ img_none.setImageResource(R.drawable.check_button_c); }
        }
    }
    OnClickListener onConfirm=new OnClickListener(){
        @Override
        public void onClick(View v) {
            int temp_start_hr=0, temp_end_hr=0;
            // Both TextViews are filled only with numbers by this class, so parsing their text
            // gives the hours to store.
            temp_start_hr=Integer.parseInt(tv_start_hr.getText().toString());
            temp_end_hr=Integer.parseInt(tv_end_hr.getText().toString());
            if(codelock_kic.equals("kic")){
                temp_start_hr=0; temp_end_hr=24;
            }
            ContentValues values=new ContentValues();
            byte setValue[]=new byte[3];
            // For example nowValue "02", start 8 and end 24 give the bytes 02, 08 and 18.
            setValue[0]=String_Byte.HextoByteArray(nowValue)[0];
            setValue[1]=(byte) temp_start_hr;
            setValue[2]=(byte) temp_end_hr;
            String Value_Str= String_Byte.bytArrayToHex(setValue);
            values.put("Value", setValue);
            values.put("Value_Str", Value_Str);
            values.put("ParamSync","1");
            // Only the row for this DID with parameter ID "28" is updated, with the raw bytes,
            // their hex text and ParamSync set to "1".
            Infos.singleton().W_db_Open("Update", "DID_Str= ? and ParamID_Str= '28'", new String[]{get_DID_Str}, MyApp.mContext, false, values, "tbModalParam");
            ParamActivity_1.MakeDeviceChange(get_DID_Str);
            new Wifi_Sync().Wifi_SyncParam(get_DID_Str, "", MyApp.mContext);
            // The fragment is closed only after the database update, the change flag and the Wifi
            // sync call.
            fa.getSupportFragmentManager().popBackStack();
        }
    };
    OnClickListener onNone = new OnClickListener(){
        @Override
        public void onClick(View arg0) {
            nowValue="00";
            ShowUI(nowValue);
        }
    };
    OnClickListener onPress = new OnClickListener(){
        @Override
        public void onClick(View arg0) {
            if(codelock_kic.equals("kic")){
                // Adding or subtracting 2 in step with IsPress keeps KIC_Value between 0 and 3;
                // ShowUI then rebuilds nowValue from it.
                if(IsPress){ IsPress=false; KIC_Value-=2;}
                else { IsPress=true; KIC_Value+=2; }
                ShowUI(nowValue);
            }
            else{
                nowValue="02";
                ShowUI(nowValue);
            }
        }
    };
    OnClickListener onProximity = new OnClickListener(){
        @Override
        public void onClick(View arg0) {
            if(codelock_kic.equals("kic")){
                // Same as press, but the proximity flag is worth 1.
                if(IsProximity){ IsProximity=false; KIC_Value-=1;}
                else {IsProximity=true; KIC_Value+=1; }
                ShowUI(nowValue);
            }
            else{
                nowValue="01";
                ShowUI(nowValue);
            }
        }
    };
    OnClickListener onPickStartClick = new OnClickListener(){
        @Override
        public void onClick(View arg0) {
            // The picker opens at the stored start hour and gets 24 and 0, the same argument
            // positions where ReLock_Delay_Form passes its maximum and minimum.
            new number_picker(new NumberPickerHandler(), "1000", start_int, 24, 0,fa).show();
            IsStart=true;
        }
    };
    OnClickListener onPickEndClick  = new OnClickListener(){
        @Override
        public void onClick(View arg0) {
            new number_picker(new NumberPickerHandler(), "1000", end_int, 24, 0,fa).show();
            IsStart=false;
        }
    };
    class NumberPickerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Single digits are zero-padded, so 7 shows as "07"; onConfirm still parses this back
            // to 7.
            String value=Integer.toString(msg.getData().getInt(number_picker.setValue));
            if(value.length()==1){ value="0"+value; }
            if(IsStart)
                tv_start_hr.setText(value);
            else
                tv_end_hr.setText(value);
            super.handleMessage(msg);
        }
    }
    private void callPicker(String DIDstr){
        new number_picker(new NumberPickerHandler(), DIDstr, 0,fa).show();
    }
    private void InitialSet(){
        // The shared header in QuaretorMain_1 is hidden and this layout's own title bar is used.
        // Its save icon runs the same onConfirm as ConfirmBtn.
        QuaretorMain_1.ll_head.setVisibility(View.GONE);
        ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
        ImageButton rightBtn=(ImageButton) ll.findViewById(R.id.rightMenuBtn);
        ImageButton ib=(ImageButton) ll.findViewById(R.id.leftMenuBtn);
        ib.setImageResource(R.drawable.a_back_n);
        ib.setVisibility(View.VISIBLE);
        ib.setOnClickListener(onBackPress);

        TextView titleTextView=(TextView)ll.findViewById(R.id.titleText);
        titleTextView.setText(R.string.Illumination);

        if(nowValue==null || nowValue.equals("")){
            nowValue="00";
        }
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
    /**
     * Uses the static DID, so it checks the most recently opened device rather than a particular
     * instance.
     */
    public static void IsDID_Available(){
        QuaretorMain_1.DID_Denounce(get_DID_Str);
    }
}
