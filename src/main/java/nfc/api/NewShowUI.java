/*
 * Turns a lock operation result into dialog resource ids, and lock log event codes into display
 * text and sender names. StateShowUI_New branches on a state string and returns title and content
 * string-resource ids. Along the way it reads and rewrites shared flags on GlobalVar, MyApp and
 * BLE_UpdateData, so the result depends on what other code set before the call. PrintEvent maps a
 * numeric event code to localized log text. NoNameLog decides which sender name, if any, goes with
 * the same kind of code. All three methods are static and keep no state of their own.
 */
package nfc.api;

import android.content.Context;

import com.melrato.quaretor.data_handle.BLE_UpdateData;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;

/**
 * Holds no fields or instance state; every piece of shared state it touches lives in GlobalVar and
 * MyApp.
 */
public class NewShowUI {

    /**
     * Returns {title id, content id, second content id}, where 0 means no text for that slot; the
     * third slot stays 0 on every path. A null State throws NullPointerException at the first
     * equals. The chain is checked in order and the first match wins.
     */
    public static int[] StateShowUI_New (String State) {

        // Queues ErrorStatus as it was on entry, before any branch below or the step after the
        // chain overwrites it.
        GlobalVar.MsgID.add(GlobalVar.ErrorStatus);


        // Start at 0 so a branch that sets nothing yields an empty dialog.
        int PageTitle = 0;
        int ContentText = 0;
        int ContentText2 = 0;

        // Defaults the icon flag to "true". Failure branches switch it to "false", and ComError
        // sets it to "", so readers of OK_icon see three distinct values.
        GlobalVar.OK_icon = "true";
        if (State.equals("NFC_Disabled")) {
            PageTitle = 0;
            ContentText = 0;
        } else if (State.equals("Unlock_OK") || State.equals("LockNM_OK")) {

            // Access-granted text appears only when OpenLock_DID is empty; otherwise both ids stay
            // 0.
            if (GlobalVar.OpenLock_DID.equals("")) {
                PageTitle = R.string.Tran_access_granted_title;
                ContentText = R.string.Tran_access_granted_content_1;

            } else {
                PageTitle = 0;
                ContentText = 0;
            }
            // With at most 8 logs pending, a finished firmware fetch or a sync-only session
            // replaces the content id. This happens even when the title is 0. The firmware case
            // also resets Sync_GetFW, so its message shows once; for example, Total_Log_Qty 9
            // keeps the granted text and leaves the flag set.
            if (GlobalVar.Sync_GetFW && BLE_UpdateData.Total_Log_Qty <= 8) {
                ContentText = R.string.LockFW_Done_cont;
                GlobalVar.Sync_GetFW = false;
            } else if (GlobalVar.ble_Comm.equals("Sync_Only") && BLE_UpdateData.Total_Log_Qty <= 8) {
                ContentText = R.string.SyncDone;
            }

            // On the pairing page a successful unlock or lock also clears the pending restart
            // request.
            if (MyApp.NowPage.equals("PairingActivity")) {
                MyApp.State_ReStart = "";
            }
        } else if (State.equals("Unlock_Fail")) {
            PageTitle = R.string.Tran_access_denied_title;
            ContentText = R.string.Tran_access_denied_content_1;
            GlobalVar.OK_icon = "false";
            GlobalVar.SelectDeviceNM = "";
            MyApp.State_ReStart = "";
        } else if (State.equals("ComError")) {
            // During an automatic event the communication error is silent (ids 0), but the icon
            // and restart flags are still reset.
            if (!GlobalVar.RunAutoEvent) {
                PageTitle = R.string.Tran_operation_issue_title;
                ContentText = (R.string.Tran_operation_issue_content_1);
            } else {
                PageTitle = 0;
                ContentText = 0;
            }

            GlobalVar.OK_icon = "";
            MyApp.State_ReStart = "";
        } else if (State.equals("DeleteOK") || State.equals("FPIN_OK") ||
                State.equals("RemovePFIN")) {

            PageTitle = 0;
            ContentText = 0;
        } else if (State.equals("Delete_Client")) {
            MyApp.State_ReStart = "true";
            PageTitle = R.string.Tran_notClient_anymore_title;
            ContentText = R.string.Tran_access_denied_content_1;
            GlobalVar.OK_icon = "false";
            GlobalVar.SelectDeviceNM = "";
            GlobalVar.ErrorStatus ="";
        } else if (MyApp.NowState.equals("PRC_Push")) {
            PageTitle = 0;
            ContentText = 0;
            MyApp.NowState = "";
        } else if (State.equals("AddNewClient")) {
            PageTitle = 0;
            // Only content, no title, so the dialog shows the sync-only text alone.
            ContentText = R.string.SyncOnly_cont;
        } else if (State.equals("NO_TID")) {
            PageTitle = R.string.UI_RequireSync_title;
            ContentText = R.string.UI_NO_TID_cont1;


        } else if (State.equals("PRC_Admin_Removed")) {
            // Same texts and icon as Delete_Client, but leaves State_ReStart and SelectDeviceNM
            // untouched.
            PageTitle = R.string.Tran_notClient_anymore_title;
            ContentText = R.string.Tran_access_denied_content_1;
            GlobalVar.OK_icon = "false";
        } else if (State.equals("Wrong_Lock")) {
            PageTitle = 0;
            ContentText = 0;
            GlobalVar.OK_icon = "false";
            // Clears NowState like the PRC_Push branch, but also marks the icon as failed.
            MyApp.NowState = "";
        } else if (State.equals("Keep_Sync")) {
            PageTitle = 0;
            ContentText = 0;
            GlobalVar.ErrorStatus="";
        } else if (State.equals("Sync_Data") || State.equals("NoPairing")) {
            PageTitle = 0;
            ContentText = 0;
        } else if (State.equals("WrongDIN")) {
            PageTitle = R.string.Tran_WrongDIN_title;
            ContentText = R.string.Tran_WrongDIN_cont1;
            GlobalVar.OK_icon = "false";
            // Besides the wrong-DIN texts, asks the current page to close through MyApp.ClosePage.
            MyApp.ClosePage = "close";
            GlobalVar.ErrorStatus ="";
        } else if (State.equals("NotAdmin") || State.equals("IPA_ReAdd")) {
            PageTitle = 0;
            ContentText = 0;


        } else if (State.equals("NoPermission")) {
            GlobalVar.OK_icon = "false";
            GlobalVar.ErrorStatus ="";
            // Title and content use the same resource id, so both slots show the same text.
            PageTitle =  R.string.Tran_log_AccessDenial;
            ContentText = R.string.Tran_log_AccessDenial;
        } else if (State.equals("ErrorDevice") || State.equals("NotRegister") ||
                State.equals("OldClient") || State.equals("Password_Finish")) {

            PageTitle = 0;
            ContentText = 0;
        }  else if (State.equals("NoNFC")) {
            // NoNFC, UnsupportVersion and UnsupportBLE follow one pattern: their own title and
            // content, failed icon and cleared ErrorStatus.
            PageTitle = R.string.No_NFC_Warn_title;
            ContentText = R.string.No_NFC_Warn_cont;
            GlobalVar.OK_icon = "false";
            GlobalVar.ErrorStatus = "";
        } else if (State.equals("UnsupportVersion")) {
            PageTitle = R.string.Unsupport_Version_title;
            ContentText = R.string.Unsupport_Version_cont;
            GlobalVar.OK_icon = "false";
            GlobalVar.ErrorStatus = "";
        } else if (State.equals("UnsupportBLE")) {
            PageTitle = R.string.Unsupport_BLE_title;
            ContentText = R.string.Unsupport_BLE_cont;
            GlobalVar.OK_icon = "false";
            GlobalVar.ErrorStatus = "";
        } else {
            // unknown states (including Pairing_OK and IPA_OK) show nothing and mark the status as closed
            PageTitle = 0;
            ContentText = 0;
            // "Close" lasts past this method only for Pairing_OK and IPA_OK, because the check
            // below clears ErrorStatus for every other State.
            GlobalVar.ErrorStatus = "Close";
        }

        // Runs after every branch, so ErrorStatus ends as "" unless State is one of these two.
        if (!State.equals("Pairing_OK") && !State.equals("IPA_OK")) {
            GlobalVar.ErrorStatus = "";
        }

        // A leftover "Sync" state is cleared whatever branch ran.
        if (MyApp.NowState.equals("Sync")) {
            MyApp.NowState = "";
        }

        return new int[]{PageTitle, ContentText, ContentText2};

    }

    /**
     * Resolves text through mContext on each call. NetCodeFlag and Who affect only codes 60, 61
     * and 75. Who is dereferenced only in those cases, so a null Who throws there and nowhere
     * else.
     */
    public static String PrintEvent(int Event_Code, boolean NetCodeFlag, String Who, Context mContext) {

        // Any code without a case, for example 7 or 200, falls through the switch and returns this
        // empty string.
        String EventString = "";
        switch (Event_Code) {
            case 17:
                EventString = mContext.getResources().getString(R.string.pairing_fail);
                break;

            // These codes deliberately yield no text, the same result as an unlisted code.
            case 3:
            case 5:
            case 10:
            case 13:
            case 23:
            case 24:
            case 25:
            case 33:
            case 34:
                EventString = "";
                break;
            // Codes 18, 19, 22 and 66 all render the client authentication failure text.
            case 18:
                EventString = mContext.getResources().getString(R.string.Tran_log_Client_Auth_Fail);
                break;
            case 19:
                EventString = mContext.getResources().getString(R.string.Tran_log_Client_Auth_Fail);
                break;
            case 22:
                EventString = mContext.getResources().getString(R.string.Tran_log_Client_Auth_Fail);
                break;

            // Codes 1, 64 and 74 all share the unlock-door text.
            case 1:
                EventString = mContext.getResources().getString(R.string.Tran_log_Unlock_Door);
                break;

            case 20:
                EventString = "";
                break;

            case 21:
                EventString = "";
                break;


            case 6:
                EventString = mContext.getResources().getString(R.string.Tran_log_Card_Unlock_Door);
                break;
            case 26:
                EventString = mContext.getResources().getString(R.string.Tran_log_Unknown_Card);
                break;

           case 2:
               EventString = "";
               break;

            case 4:
                EventString = mContext.getResources().getString(R.string.Tran_log_IPA_Client_Added);

                break;
            // Codes 4, 98, 101 and 102 share the client-added text.
            case 98:
            case 101:
            case 102:
                EventString = mContext.getResources().getString(R.string.Tran_log_IPA_Client_Added);

                break;


            case 55:
                EventString = mContext.getResources().getString(R.string.Tran_log_Restore);
                break;
            case 54:
                EventString = mContext.getResources().getString(R.string.Tran_log_Suspend);
                break;
            case 57:
                EventString = mContext.getResources().getString(R.string.Tran_log_delete_all);
                break;

            case 27:
                EventString = mContext.getResources().getString(R.string.Tran_log_AccessDenial);
                break;
            case 28:
                EventString = mContext.getResources().getString(R.string.Tran_log_Lock_Door);
                break;
            case 29:
                EventString = mContext.getResources().getString(R.string.Tran_log_AUTH_1ST);
                break;
            case 30:
                EventString = mContext.getResources().getString(R.string.Tran_log_AUTH_LOGIN_NUMBER_EXPIRED);
                break;
            case 31:
                EventString = mContext.getResources().getString(R.string.Tran_log_UNLOCK_DOOR_JAM);
                break;
            case 32:
                EventString = mContext.getResources().getString(R.string.Tran_log_LOCK_DOOR_JAM);
                break;

            case 9:
                EventString = mContext.getResources().getString(R.string.Tran_log_Update_Door);
                break;
            case 35:
                EventString = mContext.getResources().getString(R.string.Tran_log_IPA_fail_WrongAdd_user);
                break;

            case 14:
                EventString = mContext.getResources().getString(R.string.Tran_log_DeleteNM);
                break;

            case 15:
                EventString = mContext.getResources().getString(R.string.Tran_log_Inherit);
                break;

            // Same delete text as code 14.
            case 56:
                EventString = mContext.getResources().getString(R.string.Tran_log_DeleteNM);
                break;
            case 53:
                EventString = mContext.getResources().getString(R.string.Tran_log_DeleteByLock);
                break;

            case 36:
                EventString = mContext.getResources().getString(R.string.Tran_log_OTA_Add);
                break;

            case 49:
                EventString = "";
                break;
            case 50:
                EventString = "";
                break;
            case 51:
                EventString = "";
                break;

            case 52:
                EventString = "";
                break;

            case 63:
                EventString = mContext.getResources().getString(R.string.Tran_log_FW_upgrade);
                break;



            case 16: // Receive Add Event for P2P
                EventString = mContext.getResources().getString(R.string.Tran_log_P2P_Add);
                break;

            // A literal, not a resource, so it is not translated. It is also the only code here
            // above 255.
            case 1000:
                EventString = "Reboot";
                break;
            case 11:
                EventString = mContext.getResources().getString(R.string.Tran_log_PairingOK);
                break;
            case 12:
                EventString = mContext.getResources().getString(R.string.Tran_log_P2P_Add);
                break;

            case 64:
                EventString = mContext.getResources().getString(R.string.Tran_log_Unlock_Door);
                break;

            case 65:
                EventString = mContext.getResources().getString(R.string.Tran_log_PassPord_IPA);
                break;

            // 32+34 is a constant expression equal to 66, so this case matches code 66.
            case 32+34:
                EventString = mContext.getResources().getString(R.string.Tran_log_Client_Auth_Fail); //0x22(34)
                break;

            // Evaluates to 67; renders the password-add failure text.
            case 32+35:
                EventString = mContext.getResources().getString(R.string.Tran_log_PassPord_IPA_Fail); //0x23(35)
                break;

            case 255: //0xFF
                EventString = mContext.getResources().getString(R.string.OTA_Tran_log_Delete);
                break;
            case 97:
                EventString = mContext.getResources().getString(R.string.remote_unlocking);
                break;
            case 99:
                EventString = mContext.getResources().getString(R.string.remote_delete);
                break;
            case 100:
                EventString = mContext.getResources().getString(R.string.Tran_log_REMOTE_LOCK_DOOR);
                break;
            // Code 254 gives no text, unlike 255 just above.
            case 254://0xFE
                EventString = "";


                break;

            // Codes 68 to 73 produce empty text, each in its own case.
            case 68:
                 EventString ="";
                break;

            case 69:
                EventString ="";
                break;

            case 70:
                EventString ="";
                break;

            case 71:
                EventString ="";
                break;

            case 72:
                EventString ="";
                break;

            case 73:
                EventString ="";
                break;
            case 74:
                EventString = mContext.getResources().getString(R.string.Tran_log_Unlock_Door);
                break;
            case 82:
                EventString= mContext.getResources().getString(R.string.Tran_log_Mechanical_Unlock);
                break;
            case 83:
                EventString= mContext.getResources().getString(R.string.Tran_log_Mechanical_lock);
                break;

            case 77:
                EventString = mContext.getResources().getString(R.string.Tran_log_GuescodeRegistered);
                break;
            case 78:
                EventString = mContext.getResources().getString(R.string.Tran_log_GuestcodeCleared);
                break;
            case 79:
                EventString = mContext.getResources().getString(R.string.Tran_log_GuestcodePrefixSset);
                break;
            case 80:
                EventString = "";
                break;

            case 112:
                EventString = mContext.getResources().getString(R.string.log_lockdown);
                break;
            // Codes 115 to 122 fill the sensor template with a number equal to code minus 114; for
            // example 118 inserts "4".
            case 115:
                EventString =  String.format(mContext.getString(R.string.log_rem_senser), "1");
                break;
            case 116:
                EventString =   String.format(mContext.getString(R.string.log_rem_senser), "2");
                break;
            case 117:
                EventString =   String.format(mContext.getString(R.string.log_rem_senser), "3");
                break;
            case 118:
                EventString =  String.format(mContext.getString(R.string.log_rem_senser), "4");
                break;

            case 119:
                EventString =   String.format(mContext.getString(R.string.log_rem_senser), "5");
                break;
            case 120:
                EventString =   String.format(mContext.getString(R.string.log_rem_senser), "6");
                break;
            case 121:
                EventString =   String.format(mContext.getString(R.string.log_rem_senser), "7");
                break;
            case 122:
                EventString =   String.format(mContext.getString(R.string.log_rem_senser), "8");
                break;
            // Codes 124 to 127 fill the release template with code minus 123, so 127 inserts "4".
            // Code 123 in between is a separate text.
            case 124:
                EventString = String.format(mContext.getString(R.string.log_rem_sense_release), "1");
                break;
            case 125:
                EventString = String.format(mContext.getString(R.string.log_rem_sense_release), "2");
                break;
            case 126:
                EventString = String.format(mContext.getString(R.string.log_rem_sense_release), "3");
                break;
            case 127:
                EventString = String.format(mContext.getString(R.string.log_rem_sense_release), "4");
                break;
            case 123:
                EventString = mContext.getResources().getString(R.string.log_cancel_lockdown);
                break;
            case 113:
                EventString = mContext.getResources().getString(R.string.codefree_on);
                break;
            case 114:
                EventString = mContext.getResources().getString(R.string.codefree_off);
                break;


            // Fills the unlock template with the NetCode word when NetCodeFlag is true, else the
            // VariCode word. If Who equals "kic", the result is replaced with the TAD_Code_Choose
            // word regardless of the flag.
            case 75:
                EventString = NetCodeFlag ? String.format(mContext.getString(R.string.Tran_log_NetCodeUnlock), mContext.getString(R.string.NetCode) ) : String.format(mContext.getString(R.string.Tran_log_NetCodeUnlock), mContext.getString(R.string.VariCode) );

                if (Who.equals("kic")) {
                    EventString = String.format(mContext.getString(R.string.Tran_log_NetCodeUnlock), mContext.getString(R.string.TAD_Code_Choose));
                }
                break;
            // Identical logic and template to code 75.
            case 60:
                EventString = NetCodeFlag ? String.format(mContext.getString(R.string.Tran_log_NetCodeUnlock), mContext.getString(R.string.NetCode) ) : String.format(mContext.getString(R.string.Tran_log_NetCodeUnlock), mContext.getString(R.string.VariCode) );

                if (Who.equals("kic")) {
                    EventString = String.format(mContext.getString(R.string.Tran_log_NetCodeUnlock), mContext.getString(R.string.TAD_Code_Choose));
                }
                break;
            // Same flag and Who selection as 60 and 75, but with the block template.
            case 61:
                EventString = NetCodeFlag ? String.format(mContext.getString(R.string.Tran_log_NetCodeBlock), mContext.getString(R.string.NetCode) ) : String.format(mContext.getString(R.string.Tran_log_NetCodeBlock), mContext.getString(R.string.VariCode) );

                if (Who.equals("kic")) {
                    EventString = String.format(mContext.getString(R.string.Tran_log_NetCodeBlock), mContext.getString(R.string.TAD_Code_Choose));
                }
                break;

            case 76:
                EventString = mContext.getResources().getString(R.string.Tran_log_GuestcodeUnlock);
                break;

            // Empty, like 80 above.
            case 81:
                EventString = "";
                break;

            case 84:
                EventString = mContext.getResources().getString(R.string.Tran_log_one_tap_lock);
                break;
            case 85:
                EventString = mContext.getResources().getString(R.string.Tran_log_REM_1_UNLOCK);
                break;
            case 86:
                EventString = mContext.getResources().getString(R.string.Tran_log_REM_2_FIRE_ALARM);
                break;
            case 87:
                EventString = mContext.getResources().getString(R.string.Tran_log_REM_2_FIRE_CANCEL);
                break;
            case 88:
                EventString = mContext.getResources().getString(R.string.Tran_log_TIMED_AUTO_LOCK);
                break;
            case 89:
                EventString = mContext.getResources().getString(R.string.Tran_log_UNLOCK_DOOR_LOW_BAT_SKIP_MOTOR);
                break;
            case 90:
                EventString = mContext.getResources().getString(R.string.Tran_log_LOCK_DOOR_LOW_BAT_SKIP_MOTOR);
                break;
            case 91:
                EventString = mContext.getResources().getString(R.string.Tran_log_ONE_BUTTON_LOCKING);
                break;
            case 92:
                EventString = mContext.getResources().getString(R.string.Tran_log_PASSWORD_GUESTCODE_DISABLE_PREFIX);
                break;
            case 93:
                EventString = mContext.getResources().getString(R.string.Tran_log_PASSWORD_DELETE_SUB_MASTER_CODE);
                break;
            case 94:
                EventString = mContext.getResources().getString(R.string.Tran_log_SET_MASTER_CODE);
                break;
            case 95:
                EventString = mContext.getResources().getString(R.string.Tran_log_SET_SUB_MASTER_CODE);
                break;

        }
        return EventString;
    }

    /**
     * Returns the name to show as the log's sender. Codes 74 and 64 get fixed English labels,
     * listed codes get "", and anything else gets SendDevice unchanged, including null.
     */
    public static String NoNameLog(byte MsgID, String SendDevice) {
        String DeviceName = SendDevice;

        // Fixed label, not a resource. In PrintEvent, code 74 and code 64 below both render as
        // unlock-door text.
        if (MsgID == 74) { // Master Code
            DeviceName = "Master Code";
        } else if (MsgID == 64) { // Sub-Master Code
            DeviceName = "Sub-Master Code";
        } else if (MsgID == 17 || MsgID == 30 || MsgID == 31 || MsgID == 32 ||
                MsgID == 18 || MsgID == 19 || MsgID == 22 || MsgID == 26
                || MsgID == 57
                || MsgID == 66 || MsgID == 67 || MsgID == 68
                || MsgID == 69 || MsgID == 70 || MsgID == 72
                || MsgID == 73 || MsgID == 75 || MsgID == 76
                || MsgID == 77 || MsgID == 78 || MsgID == 79
                || MsgID == 82 || MsgID == 83 || MsgID == 84
                || MsgID == 85 || MsgID == 86 || MsgID == 87
                || MsgID == 88 || MsgID == 89 || MsgID == 90
                || MsgID == 91 || MsgID == 92 || MsgID == 94
                || MsgID == 95 || MsgID == 112
                || MsgID == 115 || MsgID == 116 || MsgID == 117
                || MsgID == 118 || MsgID == 119 || MsgID == 120
                || MsgID == 121 || MsgID == 122 || MsgID == 123
                || MsgID == 124 || MsgID == 125 || MsgID == 126
                || MsgID == 127) {
            // For these codes the sender name is suppressed. A byte only holds -128 to 127, so
            // codes like 254 or 255 arrive negative and reach the final return with SendDevice.
            DeviceName = "";
        }
        // Returns the original reference when no branch replaced it.
        return DeviceName;
    }

}
