package com.melrato.ble.quaretor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import nfc.api.GlobalVar;
import nfc.api.Log_Service;
import nfc.api.general_fun.file_stream;

/**
 * A lock's firmware page (argument "DID"). Opening it asks the server for the lock's latest
 * firmware (Firmware_Query), which downloads a newer one to /QuareTor/FW/<DID[0..4)>/ and reports
 * through DownloadOK. "Update the lock" first runs a BLE "Sync_Only_FW" session (and readies an NFC
 * tap with NowState "StartFW"); that session checks the file and the battery and answers through
 * ResetPower: 1 = the lock must be restarted first, 2 = reconnect with "FW_Update", which sends the
 * file to the lock.
 */
public class FW_UpdateForm extends Fragment {
    /** 0 = nothing downloaded yet, 1 = downloaded, 2 = the download failed, 3 = the lock has taken it. */
    public static int DownLoad_State = 0;
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    private static FW_UpdateForm nowPage;

    private String get_DID_Str = "";
    private FragmentActivity fa;
    private LinearLayout ll;
    private TextView tv_fw_lock, tv_fw_file, tv_fw_state;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fa = super.getActivity();
        ll = (LinearLayout) inflater.inflate(R.layout.b_fw_update, container, false);
        get_DID_Str = this.getArguments().getString("DID");
        tv_fw_lock = (TextView) ll.findViewById(R.id.tv_fw_lock);
        tv_fw_file = (TextView) ll.findViewById(R.id.tv_fw_file);
        tv_fw_state = (TextView) ll.findViewById(R.id.tv_fw_state);
        ll.findViewById(R.id.ConfirmBtn).setOnClickListener(onUpdateClick);

        DownLoad_State = 0;
        new Firmware_Query(get_DID_Str, fa).getFW_Version(get_DID_Str);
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
        ShowVersion();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (nowPage == this)
            nowPage = null;
    }

    private void InitialSet() {
        QuaretorMain_1.ll_head.setVisibility(View.GONE);
        ImageButton ib = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
        ib.setImageResource(R.drawable.a_back_n);
        ib.setVisibility(View.VISIBLE);
        ib.setOnClickListener(onBackPress);
        ll.findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
        ((TextView) ll.findViewById(R.id.titleText)).setText(R.string.pages_fw_title);
    }

    /** The lock's version and that of the file downloaded for it. */
    private void ShowVersion() {
        tv_fw_lock.setText(Infos.singleton().getFW_Version(get_DID_Str));
        String fileVer = file_stream.getVersion_File(GlobalVar.imagePhth + "FW/" + get_DID_Str.substring(0, 4),
                a_API_SetProperty.ModalTypeTable(get_DID_Str, "file"));
        if (fileVer.equals(""))
            tv_fw_file.setText(R.string.pages_fw_none);
        else
            tv_fw_file.setText(fileVer);
        if (DownLoad_State == 1)
            tv_fw_state.setText(R.string.pages_fw_downloaded);
        else if (DownLoad_State == 2)
            tv_fw_state.setText(R.string.pages_fw_download_failed);
        else if (DownLoad_State == 3)
            tv_fw_state.setText(R.string.LockFW_Done_cont);
        else
            tv_fw_state.setText("");
    }

    OnClickListener onUpdateClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // an NFC tap on this lock now runs the firmware upload
            GlobalVar.DID_Get_Str = get_DID_Str;
            MyApp.NowState = "StartFW";
            tv_fw_state.setText(R.string.pages_fw_started);
            if (QuaretorMain_1.EnableBlueTooth()) {
                new ClearGlobal_Var();
                PureControl.StartScan(get_DID_Str, "Sync_Only_FW");
            }
        }
    };
    OnClickListener onBackPress = new OnClickListener() {
        @Override
        public void onClick(View v) {
            fa.getSupportFragmentManager().popBackStack();
        }
    };

    /**
     * The firmware download ended: 1 = the file is in place, 2 = it failed; or the lock has
     * taken the file over BLE or NFC (3, MyHandler message 1); or the update was refused (the
     * state as it was, MyHandler messages 89, 90 and 95, or a tap on another lock).
     */
    public static void DownloadOK(int result) {
        DownLoad_State = result;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (nowPage != null)
                    nowPage.ShowVersion();
            }
        });
    }

    /**
     * The "Sync_Only_FW" session's answer. 1: the lock has to be restarted before its update;
     * the user is told so. 2: the update can go ahead: the link is dropped and the lock is
     * connected again with "FW_Update", which sends the firmware file.
     */
    public static void ResetPower(int state) {
        if (state == 1) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (nowPage != null)
                        MyHandler.ShowMsg(nowPage.getString(R.string.pages_fw_reset_title), nowPage.getString(R.string.pages_fw_reset_cont),
                                nowPage.getString(R.string.close), true, nowPage.fa);
                }
            });
        } else if (state == 2) {
            final String DID_Str = GlobalVar.OpenLock_DID;
            PureControl.getInstance(MyApp.mContext).OnDisconnectClick("FW_Update");
            Log_Service.mHandler_ScanBLE.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new ClearGlobal_Var();
                    PureControl.nowCount = 0;
                    PureControl.StartScan(DID_Str, "FW_Update");
                }
            }, 3000);
        }
    }
}
