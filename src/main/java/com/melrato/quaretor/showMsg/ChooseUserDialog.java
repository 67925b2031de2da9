/*
 * Shows a centred, non-cancelable dialog listing the kinds of client that can be added, each row
 * shown only when Infos reports that type as supported. Tapping a row or the default negative
 * button dismisses the dialog and posts a Message to the handler given to the public constructor.
 * The what codes are 1 phone, 2 card, 3 password, 4 negative, 5 net code, 6 VariCode and 7
 * TadCode. The positive button instead dismisses the dialog, interrupts dlg_thread when set,
 * resets BLE_UpdateData.Total_Log_Qty and reports the no-ask checkbox state to its listener. Views
 * are bound in onCreate, so the title and positive-button setters need the dialog to have been
 * created first.
 */
package com.melrato.quaretor.showMsg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrato.quaretor.data_handle.BLE_UpdateData;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.file_stream;

/**
 * 選擇使用者類型的對話框
 */
public class ChooseUserDialog extends Dialog {
    /**
     * Context used for the Infos support checks in onCreate; only the public constructor sets it.
     */
    private Context mContext;

    /**
     * 消息
     */
    private Handler mMsg;

    /**
     * 標題
     */
    private TextView titleText;

    private LinearLayout ll_phone_choose;
    private LinearLayout ll_password_choose;
    private LinearLayout ll_card_choose;

    /**
     * 規劃線
     */
    private View verticalSeperator;
    private CheckBox noAskBtn;
    /**
     * 頭部圖標
     */
    private ImageView titleIcon;

    /**
     * 確認按鍵
     */
    private Button positiveBtn;
    /**
     * 取消按鍵
     */
    private Button negativeBtn;
    /**
     * Set by the setPositiveButton overloads. When it is null, the positive button still dismisses
     * and resets the log count but reports nothing.
     */
    private onPositiveClickListener mPositiveListener;
    /**
     * Interrupted and logged when the positive button is pressed or onDismiss is called; null
     * means there is nothing to stop.
     */
    private Thread dlg_thread;

    /**
     * Default negative action posting what=4; setNegativeButton(int, OnClickListener) replaces it.
     */
    View.OnClickListener onNegativeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GetMsgCode(4);
        }
    };
    /**
     * Order is dismiss, stop dlg_thread, zero the log count, then call the listener. noAsk is true
     * only when the checkbox exists, is visible and is checked.
     */
    View.OnClickListener onPositiveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();

            if(dlg_thread!= null){
                dlg_thread.interrupt();
                file_stream.writeText_continue("Info", "log.txt", "onPositive: dlg_thread.interrupt()\n", true);
            }
            BLE_UpdateData.Total_Log_Qty=0;

            if (mPositiveListener != null) {
                boolean noAsk = noAskBtn != null && noAskBtn.getVisibility() == View.VISIBLE && noAskBtn.isChecked();
                mPositiveListener.onClick(noAsk);
            }
        }
    };

    /**
     * Callback for the positive button; checkedAsk carries the no-ask checkbox state.
     */
    public interface onPositiveClickListener {
        void onClick(boolean checkedAsk);
    }

    /**
     * Unlike the public constructor, these protected constructors set neither the handler that
     * GetMsgCode posts to nor the context used in onCreate.
     */
    protected ChooseUserDialog(Context context, boolean cancelable,
                               DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);

    }

    protected ChooseUserDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Applies R.style.MyDialog. messageHandler receives every what code posted by GetMsgCode.
     */
    public ChooseUserDialog(Handler messageHandler ,Context context) {
        super(context, R.style.MyDialog);
        this.mContext = context;
        this.mMsg = messageHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_dialog_choose_user);
        titleText = (TextView) findViewById(R.id.titleText);
        verticalSeperator = findViewById(R.id.verticalSeperator);
        titleIcon = (ImageView) findViewById(R.id.img_logo);
        positiveBtn = (Button) findViewById(R.id.positiveBtn);
        negativeBtn = (Button) findViewById(R.id.negativeBtn);

        //BLE_Phone BLEConnect
        boolean Support_Phone = Infos.singleton(mContext).SupportClientType(MyApp.getParam.IsBLE, "");

        //Pass_NFC Client
        boolean Support_Client_Code = Infos.singleton(mContext).SupportClientType(MyApp.getParam.IsCode, "Code");
        boolean Support_Client_OuterCode = Infos.singleton(mContext).SupportClientType(MyApp.getParam.IsNetCode, "NetCode");
        boolean Support_Client_NFC_Card = Infos.singleton(mContext).SupportClientType(MyApp.getParam.IsNFC_Card, "Card");
        boolean Support_Client_NFC_Phone = Infos.singleton(mContext).SupportClientType(MyApp.getParam.IsNFC_Phone, "");

        // Copies the NetCode flag into the shared IsVariCode before the check. The VariCode row's
        // visibility therefore follows the NetCode setting, and the global param stays changed for
        // the rest of the app.
        MyApp.getParam.IsVariCode=MyApp.getParam.IsNetCode;
        boolean Support_Client_VariCode = Infos.singleton(mContext).SupportClientType(MyApp.getParam.IsVariCode, "VariCode");
        // Each unsupported type hides both its row and its divider view; click listeners are still
        // attached to hidden rows below.
        if(!Support_Phone){
            findViewById(R.id.ll_phone_choose).setVisibility(View.GONE);
            findViewById(R.id.view_partition_phone).setVisibility(View.GONE);
        }
        if(!Support_Client_Code){
            findViewById(R.id.ll_password_choose).setVisibility(View.GONE);
            findViewById(R.id.view_partition_code).setVisibility(View.GONE);
        }
        if(!Support_Client_NFC_Card){
            findViewById(R.id.ll_card_choose).setVisibility(View.GONE);
            findViewById(R.id.view_partition_card).setVisibility(View.GONE);
        }
        if(!Support_Client_OuterCode){
            findViewById(R.id.ll_netcode_choose).setVisibility(View.GONE);
            findViewById(R.id.view_partition_netcode).setVisibility(View.GONE);
        }
        if(!Support_Client_VariCode){
            findViewById(R.id.ll_varicode_choose).setVisibility(View.GONE);
            findViewById(R.id.view_partition_varicode).setVisibility(View.GONE);
        }
        if(!Support_Client_NFC_Phone){
            findViewById(R.id.ll_tadcode_choose).setVisibility(View.GONE);
            findViewById(R.id.view_partition_tadcode).setVisibility(View.GONE);
        }

        (findViewById(R.id.ll_phone_choose)).setOnClickListener(onPhoneClick);
        (findViewById(R.id.ll_card_choose)).setOnClickListener(onCardClick);
        (findViewById(R.id.ll_password_choose)).setOnClickListener(onPasswordClick);
        (findViewById(R.id.ll_netcode_choose)).setOnClickListener(onNetCodeClick);
        (findViewById(R.id.ll_varicode_choose)).setOnClickListener(onVaricodeClick);
        (findViewById(R.id.ll_tadcode_choose)).setOnClickListener(onTadCodeClick);

        // onNegativeClick is registered here, so a replacement supplied later only takes effect
        // through setNegativeButton(int, listener), which registers it again.
        negativeBtn.setOnClickListener(onNegativeClick);
        positiveBtn.setOnClickListener(onPositiveClick);

        // 置中顯示，點選空白處無效
        WindowManager.LayoutParams vLayoutParams = getWindow().getAttributes();
        vLayoutParams.gravity = Gravity.CENTER;
        getWindow().setAttributes(vLayoutParams);
        // Cancelable false stops the back key, and setCanceledOnTouchOutside stops outside taps,
        // so only the buttons and rows close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Takes a ChooseUserDialog parameter, so it overrides no Dialog or listener callback and runs
     * only when called directly.
     */
    public void onDismiss(ChooseUserDialog dialog) {
        if(dlg_thread!= null){
            dlg_thread.interrupt();
            file_stream.writeText_continue("Info", "log.txt", "onDismiss: dlg_thread.interrupt()\n", true);
        }
    }

    /**
     * 按鍵（手機）
     */
    View.OnClickListener onPhoneClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GetMsgCode(1);

        }
    };
    /**
     * 按鍵（卡號）
     */
    View.OnClickListener onCardClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GetMsgCode(2);
        }
    };
    /**
     * 按鍵（密碼）
     */
    View.OnClickListener onPasswordClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GetMsgCode(3);
        }
    };



    /**
     * 按鍵（網路密碼）
     */
    View.OnClickListener onNetCodeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GetMsgCode(5);
        }
    };

    /**
     * 按鍵（VariCode）
     */
    View.OnClickListener onVaricodeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GetMsgCode(6);
        }
    };
    /**
     * 按鍵（TadCode）
     */
    View.OnClickListener onTadCodeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GetMsgCode(7);
        }
    };


    /**
     * Dismisses before posting, so the handler receives the message with the dialog already
     * closing. mMsg must be non-null.
     */
    private void GetMsgCode(int msgid ){
        dismiss();
        Message msgAp = new Message();
        msgAp.what = msgid;
        mMsg.sendMessage(msgAp);
    }

    /**
     * 設定主題文字
     *
     * @param text
     */
    public void setTitleText(String text) {
        // titleText is bound in onCreate, so this needs the dialog to have been created.
        titleText.setText(text);
    }

    /**
     * 設定主題文字
     *
     * @param resid
     */
    public void setTitleText(int resid) {
        titleText.setText(resid);
    }
    /**
     * 設定確認按鍵
     *
     * @param text
     */
    public void setPositiveButton(String text,onPositiveClickListener vOnPositiveListener) {
        // Stores the listener that onPositiveClick calls, shows the button and updates the button
        // backgrounds.
        mPositiveListener = vOnPositiveListener;
        positiveBtn.setText(text);
        positiveBtn.setVisibility(View.VISIBLE);
        refreshButtonsLayout();
    }
    public void setPositiveButton(int resid,onPositiveClickListener vOnPositiveListener) {
        mPositiveListener = vOnPositiveListener;
        positiveBtn.setText(resid);
        positiveBtn.setVisibility(View.VISIBLE);
        refreshButtonsLayout();
    }
    /**
     * vCancelEnable false hides the negative button and true shows it. NegativeMsgRes 0 keeps the
     * current negative text.
     */
    public void setPositiveButton(int resid,onPositiveClickListener vOnPositiveListener,boolean vCancelEnable,int NegativeMsgRes) {
        mPositiveListener = vOnPositiveListener;
        positiveBtn.setText(resid);
        if (!vCancelEnable){
            negativeBtn.setVisibility(View.GONE);
        }else {
            negativeBtn.setVisibility(View.VISIBLE);
        }
        if (NegativeMsgRes!=0){
            negativeBtn.setText(NegativeMsgRes);
        }
        positiveBtn.setVisibility(View.VISIBLE);
        refreshButtonsLayout();
    }
    /**
     * 設定取消按鍵
     *
     * @param text
     */
    public void setNegativeButton(String text) {
        // The null check makes this a no-op before onCreate, unlike the positive setters, which
        // touch positiveBtn unguarded.
        if(null != negativeBtn) {
            negativeBtn.setText(text);
            refreshButtonsLayout();
        }
    }
    /**
     * 設定取消按鍵
     *
     * @param resid
     */
    public void setNegativeButton(int resid) {
        if(null != negativeBtn) {
            negativeBtn.setText(resid);
            refreshButtonsLayout();
        }
    }
    public void setNegativeButton(int resid,View.OnClickListener view) {
        if(null != negativeBtn) {
            negativeBtn.setText(resid);
            // Replaces the default action that posts what=4, so this button no longer sends that
            // message to the handler.
            onNegativeClick = view;
            negativeBtn.setOnClickListener(onNegativeClick);
            refreshButtonsLayout();
        }
    }
    public void setNegativeButton(int resid,boolean CancelEnable) {
        if(null != negativeBtn) {
            negativeBtn.setText(resid);
            // Only hides the button; passing true leaves its current visibility unchanged.
            if (!CancelEnable){
                negativeBtn.setVisibility(View.GONE);
            }
            refreshButtonsLayout();
        }
    }

    public void DisableLeftICon(){
        // img_title_left is looked up on each call, so the content view from onCreate must already
        // be set.
        findViewById(R.id.img_title_left).setVisibility(View.GONE);
    }
    /**
     * 設定頭部圖標
     *
     * @param resid
     */
    public void setICon(int resid) {
        titleIcon.setImageResource(resid);
        titleIcon.setVisibility(View.VISIBLE);
    }

    /**
     * 刷新按鍵佈局
     */
    private void refreshButtonsLayout() {
        // Picks backgrounds by which buttons are visible. With both visible, the separator is
        // shown and the buttons get left and right rounded corners; a single visible button gets a
        // fully bottom-rounded background. This method only ever shows the separator, never hides
        // it.
        boolean isShowPositive = (positiveBtn.getVisibility() == View.VISIBLE);
        boolean isShowNegative = (negativeBtn.getVisibility() == View.VISIBLE);
        // 按鍵間距線顯示隱藏（兩按鍵都顯示的時候才會顯示）
        if(isShowPositive && isShowNegative) {
            verticalSeperator.setVisibility(View.VISIBLE);
            positiveBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_right_rounded_selector);
            negativeBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_left_rounded_selector);
        }
        else if(isShowPositive) {
            positiveBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_rounded_selector);
        }
        else if(isShowNegative) {
            negativeBtn.setBackgroundResource(R.drawable.dialog_button_with_bottom_rounded_selector);
        }
    }
}
