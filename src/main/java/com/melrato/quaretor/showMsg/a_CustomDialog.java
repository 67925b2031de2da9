/*
 * Builds a centered message dialog from the message_box layout that back presses and outside
 * touches cannot close, and fills its title, message, note, icons, progress bar and one or two
 * buttons through setters. The view fields stay null until onCreate binds them, and Android runs
 * onCreate on the first show() or create(). Most setters therefore only work after that point.
 * Each button setter re-runs refreshButtonsLayout so the rounded backgrounds and the separator
 * match the buttons that are visible. A click on either button first dismisses the dialog, which
 * clears two PureControl monitor flags, then resets some shared state, and calls the caller's
 * listener last.
 */
package com.melrato.quaretor.showMsg;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.data_handle.BLE_UpdateData;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.MyTextView;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;

public class a_CustomDialog extends Dialog {

    /**
     * Public so callers can restyle or read these views directly; they stay null until onCreate
     * binds them.
     */
    public TextView  titleText, messageText, noteText;
    public Button positiveBtn, negativeBtn;
    private CheckBox noAskBtn;
    private ImageView messageIcon, img_granted,titleIcon,img_title_left;
    private MyTextView sub_msg;
    private View verticalSeperator;
    private Context mContext;
    /**
     * Set by the setPositiveButton and setBothButton overloads and run by onPositiveClick after
     * dismissal; when it stays null, a click only dismisses.
     */
    private onPositiveClickListener mPositiveListener;
    private onNegativeClickListener mNegativeListener;
    static int ProgressStatus = 0;
    private Thread dlg_thread;
    /**
     * Keeps the caller's cancelable flag and cancel listener at construction, but onCreate later
     * forces the dialog non-cancelable anyway.
     */
    protected a_CustomDialog(Context context, boolean cancelable,
                             DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }
    protected a_CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public a_CustomDialog(Context context) {
        super(context, R.style.MyDialog);
        mContext = context;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_box);

        titleText = (TextView) findViewById(R.id.titleText);
        messageText = (TextView) findViewById(R.id.messageText);
        noteText = (TextView) findViewById(R.id.noteText);

        positiveBtn = (Button) findViewById(R.id.positiveBtn);
        negativeBtn = (Button) findViewById(R.id.negativeBtn);
        noAskBtn = (CheckBox)findViewById(R.id.noAskBtn);
        messageIcon = (ImageView) findViewById(R.id.messageIcon);
        img_granted = (ImageView) findViewById(R.id.img_granted);

        verticalSeperator = findViewById(R.id.verticalSeperator);
        titleIcon=(ImageView) findViewById(R.id.img_logo);
        sub_msg=(MyTextView) findViewById(R.id.sub_messageText);
        negativeBtn.setOnClickListener(onNegativeClick);
        positiveBtn.setOnClickListener(onPositiveClick);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        getWindow().setAttributes(lp);

        this.setCancelable(false);

        this.setCanceledOnTouchOutside(false);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        PureControl.MsgMonitor = false;
        PureControl.goMonitor = false;
        PureControl.PrintState("a_CustomDialog, dismiss");
    }

    /**
     * Receives true only when the no-ask checkbox was both visible and checked at the moment of
     * the click.
     */
    public interface onPositiveClickListener {
        public void onClick(boolean isChecked);
    }

    public interface onNegativeClickListener {
        public void onClick();
    }

    /**
     * Looks titleText up again if it is still null, and ignores null or whitespace-only text, so
     * the title already shown is kept.
     */
    public void setTitleText(String text) {
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.titleText);
        }
        if (text != null && !text.trim().equals("")) {
            titleText.setText(text);
        }
    }

    public void setTitleText(int resId) {
        if (resId != 0) {
            titleText.setText(resId);
        } else {
            // 防呆，如果參數為0的話，則去 關閉 蓋照片異常提示的徵求保留
            MyHandler.CloseMsg();
        }
    }

    static Handler mHandlerTime = new Handler();

    /**
     * Texts shorter than 25 characters are centered horizontally: "Done" (4 characters) is
     * centered, while a 40-character sentence keeps the layout's gravity. Gravity is never reset,
     * so a later long text on the same dialog stays centered.
     */
    public void setMessageText(String text) {
        if (!text.trim().equals("")) {
            messageText.setText(text);
            messageText.setVisibility(View.VISIBLE);
            if (text.length() < 25)
                messageText.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            // 防呆，如果參數為空字串的話，則去 關閉 蓋照片異常提示的徵求保留
            MyHandler.CloseMsg();
        }
    }

    /**
     * Applies the same 25-character centering rule, measured on the resolved string rather than on
     * the id.
     */
    public void setMessageText(int resId) {
        messageText.setText(resId);
        messageText.setVisibility(View.VISIBLE);
        if (messageText.getText().toString().length()<25)
            messageText.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void SetMessageColor(int  theColor){
        messageText.setTextColor(theColor);
    }
    public void SetNoteColor(int theColor){
        noteText.setTextColor(theColor);
    }
    public void SetTitleColor(int theColor){
        titleText.setTextColor(theColor);
    }
    public void setNoteText(String text) {
        noteText.setText(text);
        noteText.setVisibility(View.VISIBLE);
    }

    public void setNoteText(int resId) {
        noteText.setText(resId);
        noteText.setVisibility(View.VISIBLE);
    }

    public void setSubMsgText(String SubMsg){
        sub_msg.setText(SubMsg);
    }

    /**
     * Only a visible checkbox can report "checked" to the positive listener, so hiding it makes
     * every positive click pass false.
     */
    public void setNoAskButton(int visibility) {
        noAskBtn.setVisibility(visibility);  // 0: VISIBLE, 8: GONE, 4:INVISIBLE
    }
    /**
     * Shows the positive button and leaves the negative button's visibility unchanged before the
     * backgrounds are recomputed.
     */
    public void setPositiveButton(String text, onPositiveClickListener listener) {
        mPositiveListener = listener;
        positiveBtn.setText(text);
        positiveBtn.setVisibility(View.VISIBLE);
        refreshButtonsLayout();
    }

    public void setPositiveButton(int resId, onPositiveClickListener listener) {
        mPositiveListener = listener;
        positiveBtn.setText(resId);
        positiveBtn.setVisibility(View.VISIBLE);
        refreshButtonsLayout();
    }

    /**
     * Also sets the negative button's visibility explicitly, and relabels it only when
     * negativeResId is non-zero, so 0 keeps its current label.
     */
    public void setPositiveButton(int resId, onPositiveClickListener listener, boolean isNegativeVisibility, int negativeResId) {
        mPositiveListener = listener;
        positiveBtn.setText(resId);
        if (!isNegativeVisibility)
            negativeBtn.setVisibility(View.GONE);
        else
            negativeBtn.setVisibility(View.VISIBLE);
        if(negativeResId != 0)
            negativeBtn.setText(negativeResId);

        positiveBtn.setVisibility(View.VISIBLE);
        refreshButtonsLayout();
    }

    /**
     * Installs both listeners and shows both buttons, so refreshButtonsLayout picks the split
     * left/right backgrounds and shows the separator.
     */
    public void setBothButton(int resPosiId, onPositiveClickListener listenerPosi, onNegativeClickListener listenerNeg, int resNegId){
        mPositiveListener = listenerPosi;
        mNegativeListener = listenerNeg;
        positiveBtn.setText(resPosiId);
        if(resNegId != 0)
            negativeBtn.setText(resNegId);
        positiveBtn.setVisibility(View.VISIBLE);
        negativeBtn.setVisibility(View.VISIBLE);

        refreshButtonsLayout();
    }

    /**
     * The null check turns calls made before onCreate into no-ops.
     */
    public void setNegativeButton(String text) {
        if (negativeBtn != null) {
            negativeBtn.setText(text);
            refreshButtonsLayout();
        }
    }

    public void setNegativeButton(int resId) {
        if (negativeBtn != null) {
            negativeBtn.setText(resId);
            refreshButtonsLayout();
        }
    }

    /**
     * Hides the negative action by blanking its label and removing its click listener and the
     * view_partition divider. The button keeps its visibility, so refreshButtonsLayout still
     * counts it as visible.
     */
    public void setNegativeButton_Gone() {
        if (negativeBtn != null) {
            negativeBtn.setText("");
            negativeBtn.setOnClickListener(null);
            findViewById(R.id.view_partition).setVisibility(View.GONE);
            refreshButtonsLayout();
        }
    }

    /**
     * Reverses setNegativeButton_Gone: restores the onNegativeClick handler, a close label and the
     * divider, and also hides the progress bar.
     */
    public void setNegativeButton_On() {
        if (negativeBtn != null) {
            negativeBtn.setOnClickListener(onNegativeClick);
            negativeBtn.setText(R.string.close);
            findViewById(R.id.view_partition).setVisibility(View.VISIBLE);
            ProBar=(ProgressBar) findViewById(R.id.ProBar);
            ProBar.setVisibility(View.GONE);
            refreshButtonsLayout();
        }
    }


    /**
     * Replaces the onNegativeClick field itself. A later setNegativeButton_On then re-attaches
     * this caller's listener instead of the handler that dismisses and resets state.
     */
    public void setNegativeButton(int resId, android.view.View.OnClickListener listener) {
        if (negativeBtn != null) {
            negativeBtn.setText(resId);
            onNegativeClick = listener;
            negativeBtn.setOnClickListener(onNegativeClick);
            refreshButtonsLayout();
        }
    }
    /**
     * Can hide the negative button but never shows it again; passing true leaves its current
     * visibility unchanged.
     */
    public void setNegativeButton(int resId, boolean isNegativeVisibility) {
        if (negativeBtn != null) {
            negativeBtn.setText(resId);
            if (!isNegativeVisibility)
                negativeBtn.setVisibility(View.GONE);
            refreshButtonsLayout();
        }
    }
    public void setMessageICon(int resId) {
        messageIcon.setImageResource(resId);
        messageIcon.setVisibility(View.VISIBLE);
    }

    public void setGrantedICon(int resId, boolean setGone2Visible) {
        img_granted.setImageResource(resId);
        if (setGone2Visible)
            img_granted.setVisibility(View.VISIBLE);
        else
            img_granted.setVisibility(View.GONE);
    }

    /**
     * Puts the same image in the left title slot as INVISIBLE rather than GONE, so that slot still
     * takes up its space in the title row.
     */
    public void setICon(int resId){
        titleIcon.setImageResource(resId);
        titleIcon.setVisibility(View.VISIBLE);

        img_title_left = (ImageView) findViewById(R.id.img_title_left);
        img_title_left.setImageResource(resId);
        img_title_left.setVisibility(View.INVISIBLE);
    }


    private ProgressBar ProBar;
    /**
     * Looks the bar up on each call instead of using a reference cached in onCreate.
     */
    public void setProgressBar(boolean status){
        ProBar=(ProgressBar) findViewById(R.id.ProBar);
        if (status) {
            ProBar.setVisibility(View.VISIBLE);
        }else {
            ProBar.setVisibility(View.GONE);
        }
    }

    View.OnClickListener onNegativeDoNothing = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Do nothing
        }
    };

    /**
     * Dismisses first, then clears the BLE command, scan and reconnect fields in GlobalVar and
     * MyApp. While a connection is still up, it marks an unpaired OpenLock_DID as IsPairing 1 in
     * tbDeviceList, and PureControl.AllClear clears error state. The caller's negative listener
     * runs last, after all of this shared state has been reset.
     */
    View.OnClickListener onNegativeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            a_CustomDialog.this.dismiss();

            if(dlg_thread!=null){
                dlg_thread.interrupt();
                file_stream.writeText_continue("Info", "log.txt", "onNegative: dlg_thread.interrupt()\n", true);
            }

            GlobalVar.ble_Comm="None";
            GlobalVar.ble_Comm_Scan="None";
            GlobalVar.Re_Connecting="";
            GlobalVar.EverRun=true;
            MyApp.BLE_Block=false;
            MyApp.ShowRemoteUI.clear();
            if(!GlobalVar.BLE_DisConnected) { //連線情況下要取消BLE連線
                // An empty OpenLock_DID skips the database update but still reaches AllClear.
                if (!GlobalVar.OpenLock_DID.equals("") && !Infos.singleton().IsPaired(GlobalVar.OpenLock_DID)) {
                    ContentValues values = new ContentValues();
                    values.put("IsPairing", "1");
                    Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{GlobalVar.OpenLock_DID}, MyApp.mContext, false, values, "tbDeviceList");
                }
                PureControl.getInstance(MyApp.mContext).AllClear("ShowMsg, cancel"); // 右上角x要一並清除所有錯誤狀態
            }

            if (mNegativeListener != null) {
                mNegativeListener.onClick();
            }
        }
    };
    /**
     * Resets BLE_UpdateData.Total_Log_Qty to 0 before the listener runs, so the listener already
     * sees the cleared count.
     */
    View.OnClickListener onPositiveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            a_CustomDialog.this.dismiss();

            if(dlg_thread!=null){
                dlg_thread.interrupt();
                file_stream.writeText_continue("Info", "log.txt", "onPositive: dlg_thread.interrupt()\n", true);
            }

            BLE_UpdateData.Total_Log_Qty=0;
            if (mPositiveListener != null) {
                boolean isChecked = false;
                if(noAskBtn.getVisibility()==View.VISIBLE && noAskBtn.isChecked())
                    isChecked = true;
                mPositiveListener.onClick(isChecked);
            }
        }
    };

    /**
     * Chooses backgrounds from the current visibility. With both buttons visible, the separator
     * shows and each button gets its bottom-left or bottom-right rounded half. With one visible,
     * that button gets the fully bottom-rounded background. The separator is never hidden here,
     * and nothing changes when neither button is visible.
     */
    private void refreshButtonsLayout() {
        boolean positiveVisibility = positiveBtn.getVisibility() == View.VISIBLE;
        boolean negativeVisibility = negativeBtn.getVisibility() == View.VISIBLE;

        if (positiveVisibility && negativeVisibility) {
            verticalSeperator.setVisibility(View.VISIBLE);
            positiveBtn
                    .setBackgroundResource(R.drawable.dialog_button_with_bottom_right_rounded_selector);
            negativeBtn
                    .setBackgroundResource(R.drawable.dialog_button_with_bottom_left_rounded_selector);
        } else {
            if (positiveVisibility) {
                positiveBtn
                        .setBackgroundResource(R.drawable.dialog_button_with_bottom_rounded_selector);
            } else if (negativeVisibility) {
                negativeBtn
                        .setBackgroundResource(R.drawable.dialog_button_with_bottom_rounded_selector);
            }
        }
    }
}
