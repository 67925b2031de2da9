package com.melrato.quaretor.showMsg;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melrato.ble.quaretor.FW_UpdateForm;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.ble.quaretor.R;

import nfc.api.GlobalVar;
import nfc.api.NewShowUI;

/**
 * The app's one message box. A main-looper Handler singleton: the BLE, NFC, Wi-Fi and restore
 * code send it a message number from any thread, and it shows (or closes) the box on the page
 * it was last bound to.
 */
public class MyHandler extends Handler {
    private static MyHandler instance;
    private static FragmentActivity fa;
    private static Dialog dlg;
    // restore progress in percent, shown for messages 91 and 92
    private static int Percent = 0;
    // the box shown is one with no button (a progress bar)
    private static boolean Progress = false;

    /**
     * Makes this the singleton and binds it to fa (the other arguments are not used).
     */
    public MyHandler(FragmentActivity fa, Object data, String title, String msg) {
        super(Looper.getMainLooper());
        if (fa != null)
            MyHandler.fa = fa;
        instance = this;
    }

    public static synchronized MyHandler getInstance() {
        if (instance == null)
            new MyHandler(null, null, "", "");
        return instance;
    }

    public static MyHandler getInstance(int percent, Context c) {
        Percent = percent;
        return getInstance();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:     // the lock has taken its new firmware (BLE or NFC); with StartFW the upload did not end: tap again
                if (MyApp.NowState.equals("StartFW"))
                    break;
                FW_UpdateForm.DownloadOK(3);
                Show(R.string.pages_fw_title, R.string.LockFW_Done_cont);
                break;
            case 2:     // BLE session closed
            case 3:     // unlock or sync step done
                ParamActivity_1.UnlockResult(GlobalVar.ErrorStatus);
                ShowState(GlobalVar.ErrorStatus, fa);
                break;
            case 10:    // client added over BLE
            case 78:    // restore reached its last step
                CloseMsg();
                break;
            case 9:     // the lock answered with an error
            case 49:    // BLE failure during a command
                Show(R.string.Tran_operation_issue_title, R.string.Tran_operation_issue_content_1);
                break;
            case 42:
                ShowProgress(R.string.Msg_FW_Updating_title, "");
                break;
            case 43:
                Show(R.string.Unsupport_Version_title, R.string.Unsupport_Version_cont);
                break;
            case 61:
                Show(R.string.Msg_NoGatewayKey_title, R.string.Msg_NoGatewayKey_cont);
                break;
            case 89:    // the firmware update refused (so are 90 and 95): the firmware page no longer says it is updating
                FW_UpdateForm.DownloadOK(FW_UpdateForm.DownLoad_State);
                Show(R.string.Msg_LowBattery_title, R.string.Msg_LowBattery_cont);
                break;
            case 90:
                FW_UpdateForm.DownloadOK(FW_UpdateForm.DownLoad_State);
                Show(R.string.Msg_FW_NotReady_title, R.string.Msg_FW_NotReady_cont);
                break;
            case 91:
            case 92:
                ShowProgress(R.string.Msg_Restore_title, Percent + "%");
                break;
            case 95:
                FW_UpdateForm.DownloadOK(FW_UpdateForm.DownLoad_State);
                Show(R.string.Msg_FW_NoFile_title, R.string.Msg_FW_NoFile_cont);
                break;
            case 96:
                Show(R.string.Msg_Cards50_title, R.string.Msg_Cards50_cont);
                break;
        }
    }

    /**
     * Shows title and msg. A closable box has one button labelled third; one that is not
     * closable shows a progress bar until CloseMsg.
     */
    public static void ShowMsg(String title, String msg, String third, boolean closable, FragmentActivity fa) {
        MyHandler.fa = fa;
        Show(title, msg, closable ? third : null, !closable);
    }

    /**
     * Shows the title and text that NewShowUI gives for a session's status (which it consumes).
     * When it gives none, a progress box is closed and a box with a result is left.
     */
    public static void ShowState(String Status, FragmentActivity fa) {
        int[] ui = NewShowUI.StateShowUI_New(Status);
        if (ui[0] == 0 && ui[1] == 0) {
            if (Progress)
                CloseMsg();
            return;
        }
        if (fa == null)
            return;
        ShowMsg(ui[0] == 0 ? "" : fa.getString(ui[0]), ui[1] == 0 ? "" : fa.getString(ui[1]), fa.getString(R.string.close), true, fa);
    }

    /**
     * Closes the box; may be called from any thread.
     */
    public static void CloseMsg() {
        final Dialog shown = dlg;
        getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (shown != null && shown.isShowing())
                    shown.dismiss();
                if (dlg == shown)
                    dlg = null;
            }
        });
    }

    private static void Show(int title, int msg) {
        if (fa != null)
            Show(fa.getString(title), fa.getString(msg), fa.getString(R.string.close), false);
    }

    private static void ShowProgress(int title, String msg) {
        if (fa != null)
            Show(fa.getString(title), msg, null, true);
    }

    private static void Show(String title, String msg, String button, boolean progress) {
        if (fa == null || fa.isFinishing())
            return;
        if (dlg != null && dlg.isShowing())
            dlg.dismiss();
        dlg = new Dialog(fa, R.style.MyDialog);
        Progress = button == null;
        dlg.setContentView(R.layout.message_box);
        dlg.setCancelable(false);

        ((TextView) dlg.findViewById(R.id.titleText)).setText(title);
        TextView messageText = (TextView) dlg.findViewById(R.id.messageText);
        messageText.setText(msg);
        messageText.setVisibility(msg.equals("") ? View.GONE : View.VISIBLE);
        dlg.findViewById(R.id.ProBar).setVisibility(progress ? View.VISIBLE : View.GONE);

        Button negativeBtn = (Button) dlg.findViewById(R.id.negativeBtn);
        if (button != null) {
            negativeBtn.setText(button);
            negativeBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_rounded_selector);
            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CloseMsg();
                }
            });
        } else {
            negativeBtn.setVisibility(View.GONE);
            dlg.findViewById(R.id.view_partition).setVisibility(View.GONE);
        }
        dlg.show();
    }
}
