package com.melrato.ble.quaretor;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.a_DeleteableListInfo;

import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import quaretor.gps.GPSTracker;
import quaretor.param.GetParam;
import quaretor.param.Illuminate_Form;
import quaretor.param.ReLock_Delay_Form;
import quaretor.wifi.gateway.Gateway_List;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One lock's pages, opened from its row on the home page (argument "DID"): a large unlock button
 * (a BLE "Unlock" session, whose result the page shows when it ends), the relock delay
 * (parameter "0a", its value shown in the row), the keypad illumination (parameter "28"), its
 * auto-unlock (off, touch or place, shown in the row), the firmware (the lock's stored version
 * shown in the row) and the event log. Its gateway rows start the lock's BLE gateway sessions,
 * whose states it shows: Wi-Fi pairing ("Sync_Wifi", StartGW_Pair(1), timed out after 3 minutes
 * by timer_ClearPair), adding to a gateway ("AddMode"), the internet test ("Diagnose_Only") and
 * reading its result ("Diagnose_Read"). Below, the lock's clients; a client's row opens its page
 * (EditUserLockInfo).
 */
public class ParamActivity_1 extends Fragment {
    /** 0 = no Wi-Fi pairing, 1 = pairing, 2 = paired, 3 = timed out. */
    public static int GW_Pair_State = 0;
    /** The lock whose session set GW_Pair_State; only its page shows it. */
    public static String GW_Pair_DID = "";
    public static Handler handler_Timing_pair = new Handler(Looper.getMainLooper());
    public static Runnable timer_ClearPair = new Runnable() {
        @Override
        public void run() {
            StartGW_Pair(3);
        }
    };
    private static ParamActivity_1 nowPage;
    private static final int[] AUTO_NAMES = {R.string.pages_auto_off, R.string.pages_auto_touch, R.string.pages_auto_place};
    /** The lock whose unlock, started from its page, has not shown its result yet. */
    private static String Unlock_DID = "";

    private String get_DID_Str = "";
    private FragmentActivity fa;
    private LinearLayout ll;
    private TextView tv_param_relock, tv_gw_pair, tv_gw_add, tv_gw_diagnose, tv_unlock_result;
    private ListView lv_client;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fa = super.getActivity();
        ll = (LinearLayout) inflater.inflate(R.layout.b_param_list, container, false);
        get_DID_Str = this.getArguments().getString("DID");
        tv_param_relock = (TextView) ll.findViewById(R.id.tv_param_relock);
        tv_gw_pair = (TextView) ll.findViewById(R.id.tv_gw_pair);
        tv_gw_add = (TextView) ll.findViewById(R.id.tv_gw_add);
        tv_gw_diagnose = (TextView) ll.findViewById(R.id.tv_gw_diagnose);
        for (int id : new int[]{R.id.btn_gw_pair, R.id.btn_gw_add, R.id.btn_gw_diagnose, R.id.btn_gw_read})
            ll.findViewById(id).setOnClickListener(onGatewayClick);
        tv_unlock_result = (TextView) ll.findViewById(R.id.tv_unlock_result);
        ll.findViewById(R.id.btn_unlock).setOnClickListener(onUnlockClick);
        // the next NFC tap syncs the lock, as FW_UpdateForm readies one for its firmware
        ll.findViewById(R.id.btn_nfc_sync).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApp.NowState = "Sync";
            }
        });
        ll.findViewById(R.id.ll_param_relock).setOnClickListener(onRelockClick);
        ll.findViewById(R.id.ll_param_illuminate).setOnClickListener(onIlluminateClick);
        ll.findViewById(R.id.ll_param_fw).setOnClickListener(onFwClick);
        ll.findViewById(R.id.ll_param_auto).setOnClickListener(onAutoClick);
        ll.findViewById(R.id.ll_param_log).setOnClickListener(onLogClick);
        lv_client = (ListView) ll.findViewById(R.id.lv_client);
        lv_client.setOnItemClickListener(onClientClick);
        GetDB_Value();
        return ll;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (QuaretorMain_1.DID_Denounce(get_DID_Str)) {
            return;
        }
        nowPage = this;
        InitialSet();
        ShowGW_Pair(false);
        ShowClients();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (nowPage == this)
            nowPage = null;
    }

    private void GetDB_Value() {
        String value = new GetParam().GetValue(get_DID_Str, "0a");
        if (value != null && !value.equals(""))
            tv_param_relock.setText(Integer.toString((int) String_Byte.BytesToInt(String_Byte.HextoByteArray(value))));
        else
            tv_param_relock.setText("05");    // never set: the relock page's default (ReLock_Delay_Form)
        ((TextView) ll.findViewById(R.id.tv_param_fw)).setText(Infos.singleton().getFW_Version(get_DID_Str));
        int auto = Infos.singleton().getAutounlock_Check(get_DID_Str, "1") ? 1 : Infos.singleton().getAutounlock_Check(get_DID_Str, "0") ? 2 : 0;
        ((TextView) ll.findViewById(R.id.tv_param_auto)).setText(AUTO_NAMES[auto]);
    }

    /**
     * The lock's auto-unlock, off, touch (within the RSSI setting, -70 dBm when none is set) or
     * place (within 100 m of the phone's location now, unlocked at the next arrival), in the
     * tbDeviceList fields that getLock and the restore read; the lock is marked for the backup and
     * the app's auto-unlock state reloaded, as after a restore.
     */
    private void SetAuto(int auto) {
        Location here = auto == 2 ? new GPSTracker(fa).getLocation() : null;
        if (auto == 2 && here == null)
            return;
        ContentValues values = new ContentValues();
        values.put("AutoUnlock", new String[]{"", "1", "0"}[auto]);
        values.put("IsGPS_Unlock", auto == 2 ? "3" : "");
        values.put("Rssi_Distance", auto != 1 ? 0 : MyApp.SetRssiValue != 0 ? MyApp.SetRssiValue : -70);
        values.put("Locate_Distance", auto == 2 ? 100 : 0);
        values.put("Locate_X", here == null ? 0 : here.getLatitude());
        values.put("Locate_Y", here == null ? 0 : here.getLongitude());
        Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{get_DID_Str}, MyApp.mContext, false, values, "tbDeviceList");
        MakeDeviceChange(get_DID_Str);
        MyApp.getLock();
        MyApp.ResetData_GPS();
        GetDB_Value();
    }

    private void InitialSet() {
        QuaretorMain_1.ll_head.setVisibility(View.GONE);
        ImageButton ib = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
        ib.setImageResource(R.drawable.a_back_n);
        ib.setVisibility(View.VISIBLE);
        ib.setOnClickListener(onBackPress);
        ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
        ((TextView) ll.findViewById(R.id.titleText)).setText(Infos.singleton().getLockNameByDID(get_DID_Str));
    }

    /** The lock's clients (tbClientList): name, then kind. */
    private void ShowClients() {
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        Cursor c = Infos.singleton().W_db_Open("Run", "select FID_Str, UserName, IsCard from tbClientList where DID_Str= ? order by SN",
                new String[]{get_DID_Str}, MyApp.mContext, true, null, "");
        while (c.moveToNext()) {
            HashMap<String, String> row = new HashMap<String, String>();
            row.put("fid", c.getString(0));
            row.put("name", c.getString(1));
            row.put("type", EditUserLockInfo.TypeName(fa, c.isNull(2) ? "" : c.getString(2)));
            rows.add(row);
        }
        c.close();
        lv_client.setAdapter(new SimpleAdapter(fa, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "type"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    /** The gateway states: Wi-Fi pairing (GW_Pair_State), adding to a gateway and the internet test, until their timers clear them, each on its lock's page under its row. */
    private void ShowGW_Pair(boolean scroll) {
        Show(tv_gw_pair, GW_Pair_State == 0 || !GW_Pair_DID.equals(get_DID_Str) ? 0 : GW_Pair_State == 1 ? R.string.pages_gw_pairing : GW_Pair_State == 2 ? R.string.pages_gw_paired : R.string.pages_gw_timeout, scroll);
        Show(tv_gw_add, Gateway_List.Adding_State == 1 && Gateway_List.Adding_DID.equals(get_DID_Str) ? R.string.pages_gw_adding : 0, scroll);
        Show(tv_gw_diagnose, a_DeleteableListInfo.Diagnose_State == 0 || !a_DeleteableListInfo.Diagnose_DID.equals(get_DID_Str) ? 0 : a_DeleteableListInfo.Diagnose_State == 1 ? R.string.pages_gw_diagnosing : R.string.pages_gw_diagnosed, scroll);
    }

    /**
     * Shows a state line (0 hides it). With scroll (a session's change on the open page, not the
     * page's opening), a line that comes into sight or changes its text is scrolled into view.
     */
    private static void Show(final TextView tv, int text, boolean scroll) {
        boolean comes = scroll && text != 0 && (tv.getVisibility() != View.VISIBLE || !tv.getResources().getString(text).contentEquals(tv.getText()));
        if (text != 0)
            tv.setText(text);
        tv.setVisibility(text == 0 ? View.GONE : View.VISIBLE);
        if (comes)      // after the layout that this change asks for
            tv.post(new Runnable() {
                @Override
                public void run() {
                    tv.requestRectangleOnScreen(new Rect(0, 0, tv.getWidth(), tv.getHeight()), true);
                }
            });
    }

    private void OpenPage(Fragment f, String tag) {
        Bundle args = new Bundle();
        args.putString("DID", get_DID_Str);
        Fragment_Initial.Initial_FragParam(fa, f, args, true, tag);
    }

    OnClickListener onUnlockClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            tv_unlock_result.setVisibility(View.GONE);
            Unlock_DID = get_DID_Str;
            GlobalVar.OpenLock_DID = get_DID_Str;
            PureControl.getInstance(fa).OnLargeClick(v);
        }
    };
    /**
     * A gateway row: the BLE session its tag names ("Sync_Wifi", "AddMode", "Diagnose_Only",
     * "Diagnose_Read"). The internet test and the gateway's add are sent once the lock has taken
     * its parameters again.
     */
    OnClickListener onGatewayClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!QuaretorMain_1.EnableBlueTooth())
                return;
            if (v.getTag().equals("Diagnose_Only") || v.getTag().equals("AddMode")) {
                ContentValues cv = new ContentValues();
                cv.put("ParamSync", "1");
                Infos.singleton().W_db_Open("Update", "DID_Str= ? and Value is not null", new String[]{get_DID_Str}, MyApp.mContext, false, cv, "tbModalParam");
            }
            new ClearGlobal_Var();
            PureControl.StartScan(get_DID_Str, (String) v.getTag());
        }
    };
    OnClickListener onRelockClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            OpenPage(new ReLock_Delay_Form(), "ReLock_Delay_FormFragment");
        }
    };
    OnClickListener onIlluminateClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            OpenPage(new Illuminate_Form(), "Illuminate_FormFragment");
        }
    };
    OnClickListener onAutoClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String[] names = new String[AUTO_NAMES.length];
            for (int i = 0; i < names.length; i++)
                names[i] = getString(AUTO_NAMES[i]);
            new AlertDialog.Builder(fa).setTitle(R.string.pages_auto_row).setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SetAuto(which);
                }
            }).show();
        }
    };
    OnClickListener onFwClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            OpenPage(new FW_UpdateForm(), "FW_UpdateFormFragment");
        }
    };
    OnClickListener onLogClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle args = new Bundle();
            args.putString("DID", get_DID_Str);
            args.putInt("input_mode", MyApp.LogList_MODE_VIEW_LOG);
            Fragment_Initial.Initial_FragParam(fa, new LogList(), args, true, "LogListFragment");
        }
    };
    AdapterView.OnItemClickListener onClientClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bundle args = new Bundle();
            args.putString("DID", get_DID_Str);
            args.putString("FID_Str", ((HashMap<?, ?>) parent.getItemAtPosition(position)).get("fid").toString());
            Fragment_Initial.Initial_FragParam(fa, new EditUserLockInfo(), args, true, "EditUserLockInfoFragment");
        }
    };
    OnClickListener onBackPress = new OnClickListener() {
        @Override
        public void onClick(View v) {
            fa.getSupportFragmentManager().popBackStack();
        }
    };

    /**
     * A parameter of the lock was changed on the phone (and marked for sync): the lock is entered
     * once in tbTempBackup, the table of locks with local changes for the cloud backup.
     */
    public static void MakeDeviceChange(String DID) {
        Cursor cursor = Infos.singleton().W_db_Open("Run", "select DID_Str from tbTempBackup where DID_Str= ? ", new String[]{DID}, MyApp.mContext, true, null, "");
        boolean listed = cursor.getCount() > 0;
        cursor.close();
        if (!listed)
            Infos.singleton().W_db_Open("Create", "insert into tbTempBackup (DID_Str) values (?)", new String[]{DID}, MyApp.mContext, false, null, "");
    }

    /**
     * A BLE session sent MyHandler its close (2) or step-done (3) message, with the status it left
     * (GlobalVar.ErrorStatus, before the box consumes it). Once the "Unlock" session started from
     * the open page has ended, the page shows "unlocked" when the status is empty (an admin's
     * unlock) or Unlock_OK (a client's), else the status.
     */
    public static void UnlockResult(String Status) {
        if (nowPage == null || !Unlock_DID.equals(nowPage.get_DID_Str) || !GlobalVar.ble_Comm.equals("Unlock") || GlobalVar.goFlow)
            return;
        Unlock_DID = "";
        if (Status.equals("") || Status.equals("Unlock_OK"))
            nowPage.tv_unlock_result.setText(R.string.unlockui_unlocked);
        else
            nowPage.tv_unlock_result.setText(nowPage.getString(R.string.unlockui_not_unlocked, Status));
        nowPage.tv_unlock_result.setVisibility(View.VISIBLE);
    }

    /**
     * The lock's Wi-Fi pairing: 1 = started (the caller then posts timer_ClearPair 3 minutes
     * ahead), 2 = paired, 3 = timed out. Anything but 1 drops the pending time-out.
     */
    public static void StartGW_Pair(final int state) {
        GW_Pair_State = state;
        if (state != 1)
            handler_Timing_pair.removeCallbacks(timer_ClearPair);
        ShowGW();
    }

    /** The open page shows the gateway states again (they have changed). */
    public static void ShowGW() {
        handler_Timing_pair.post(new Runnable() {
            @Override
            public void run() {
                if (nowPage != null)
                    nowPage.ShowGW_Pair(true);
            }
        });
    }
}
