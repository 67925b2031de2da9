package com.melrato.quaretor.tabpage;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.controller.EventListController;
import com.melrato.keybutler.ota.controller.RegisterValidateController_1;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.showMsg.MyHandler;

import java.util.ArrayList;
import java.util.HashMap;

import nfc.api.GlobalVar;
import nfc.api.comm.nfc_communication;

/**
 * The launcher and the host of every page. Its own page is the home page: the header ll_head
 * over the list of the locks in MyApp.LockMac; until the phone has a signed-in account, the
 * account page (RegisterValidateController_1) covers it. Other pages are Fragments that
 * Fragment_Initial puts into the page frame over it; when the last one is popped, the home page
 * shows again.
 */
public class QuaretorMain_1 extends FragmentActivity {

    // set to MyHandler.getInstance() by every sender
    public static Handler mMsg;
    public static Handler handler = new Handler(Looper.getMainLooper());
    public static View ll_head;
    public static String NowPage = "";
    public static String StatusPage = "";

    private static QuaretorMain_1 fa;
    private ListView lv_lock;
    private TextView tv_no_lock;

    private BroadcastReceiver ListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // a lock was added or removed
            MyApp.getLock();
            RefreshList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quaretor_main);
        fa = this;
        mMsg = new MyHandler(this, null, "", "");
        ll_head = findViewById(R.id.ll_head);
        lv_lock = (ListView) findViewById(R.id.lv_lock);
        // a lock's row opens its pages (relock delay, illumination, firmware, event log)
        lv_lock.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                Bundle args = new Bundle();
                args.putString("DID", MyApp.LockMac.DID_Str.get(position));
                Fragment_Initial.Initial_FragParam(QuaretorMain_1.this, new com.melrato.ble.quaretor.ParamActivity_1(), args, true, "ParamActivity_1Fragment");
            }
        });
        tv_no_lock = (TextView) findViewById(R.id.tv_no_lock);
        findViewById(R.id.btn_events).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment_Initial.Initial_FragParam(QuaretorMain_1.this, new EventListController(), new Bundle(), true, "EventListFragment");
            }
        });
        // the add-lock page (pairs a lock over BLE)
        findViewById(R.id.btn_add_lock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment_Initial.Initial_FragParam(QuaretorMain_1.this, new a_ALDeviceSetup(), new Bundle(), true, "a_ALDeviceSetupFragment");
            }
        });
        // the add-client page
        findViewById(R.id.btn_add_client).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment_Initial.Initial_FragParam(QuaretorMain_1.this, new nfc.ota.ChooseClient_Activity(), new Bundle(), true, "ChooseClient_ActivityFragment");
            }
        });

        IntentFilter filter = new IntentFilter(MyApp.ListFileter);
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(ListReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(ListReceiver, filter);

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                    ShowHome();
            }
        });

        GetTag(getIntent());
        // the locks may have changed since MyApp loaded them
        MyApp.getLock();
        ShowHome();
        // no signed-in account on this phone yet: the account page first
        if (!Infos.singleton().getLogin().equals("1"))
            Fragment_Initial.Initial_FragParam(this, new RegisterValidateController_1(), new Bundle(), false, "RegisterValidateFragment");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GetTag(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApp.IsFront = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApp.IsFront = false;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(ListReceiver);
        if (fa == this)
            fa = null;
        super.onDestroy();
    }

    /**
     * A tapped NFC tag is kept for the NFC code.
     */
    private void GetTag(Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;
        if (intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED) || intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)
                || intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
            Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                GlobalVar.tag = tag;
                GlobalVar.myCard = IsoDep.get(tag);
                nfc_communication.ReadTag(this);
            }
        }
    }

    public void ShowHome() {
        findViewById(R.id.main_frame).setVisibility(View.GONE);
        ll_head.setVisibility(View.VISIBLE);
        MyApp.ListPage = "HomeLock";
        RefreshList();
    }

    /**
     * Shows the locks of MyApp.LockMac on the home page: name, then DID.
     */
    public static void RefreshList() {
        if (fa == null)
            return;
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < MyApp.LockMac.DID_Str.size(); i++) {
            HashMap<String, String> row = new HashMap<String, String>();
            row.put("name", i < MyApp.LockMac.LockNM.size() ? MyApp.LockMac.LockNM.get(i) : "");
            row.put("did", MyApp.LockMac.DID_Str.get(i));
            rows.add(row);
        }
        fa.lv_lock.setAdapter(new SimpleAdapter(fa, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "did"}, new int[]{android.R.id.text1, android.R.id.text2}));
        fa.tv_no_lock.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * True when the lock is gone (no longer in tbDeviceList): then it says so and goes back to
     * the home page.
     */
    public static boolean DID_Denounce(String DID) {
        boolean gone = true;
        if (DID != null) {
            Cursor cursor = Infos.singleton().W_db_Open("Run", "select DID_Str from tbDeviceList where DID_Str= ? ", new String[]{DID}, MyApp.mContext, true, null, "");
            gone = cursor.getCount() == 0;
            cursor.close();
        }
        if (gone && fa != null) {
            MyHandler.ShowMsg(fa.getString(R.string.Tran_notClient_anymore_title), fa.getString(R.string.Msg_LockGone_cont),
                    fa.getString(R.string.close), true, fa);
            FragmentManager fm = fa.getSupportFragmentManager();
            if (!fm.isStateSaved())
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        return gone;
    }

    /**
     * While the temporary leash is on, a lock takes at most MyApp.temp_leash_OTA_limit clients.
     * True (after saying so when showDialog) when the lock has reached it.
     */
    public static boolean ShowLeash(String DID, boolean showDialog, FragmentActivity fa) {
        if (!MyApp.temp_leash)
            return false;
        Cursor cursor = Infos.singleton().W_db_Open("Run", "select FID_Str from tbClientList where DID_Str= ? ", new String[]{DID}, MyApp.mContext, true, null, "");
        int clients = cursor.getCount();
        cursor.close();
        if (clients < MyApp.temp_leash_OTA_limit)
            return false;
        if (showDialog)
            MyHandler.ShowMsg(fa.getString(R.string.Msg_Leash_title), fa.getString(R.string.Msg_Leash_cont), fa.getString(R.string.close), true, fa);
        return true;
    }

    /**
     * True when Bluetooth is on; otherwise asks the user to turn it on and gives false.
     */
    public static boolean EnableBlueTooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return false;
        if (adapter.isEnabled())
            return true;
        if (fa != null)
            fa.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        return false;
    }
}
