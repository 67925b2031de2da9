/*
 * Runs one NFC tap against a lock, reached through an IsoDep tag. MainFlow authenticates first,
 * then reads the reply bytes at offsets past GlobalVar.MimeType. From those bytes, the local
 * SQLite tables and the string status from API_DB_Check_Write.Check_Status, it picks one branch:
 * TID registration, IPA, OTA update, suspend, firmware start, or a log and data sync. Long syncs
 * go to background threads: Sub_Sync, then MsgQty or HandleLog, then Ack_Sub_Sync and FW_Update.
 * These threads share static fields: Response1 and the counters in this class, plus
 * GlobalVar.BlockSync and GlobalVar.ErrorStatus, which report the outcome to the caller and the UI
 * Handler.
 */
package nfc.api;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.os.Message;

import com.melrato.quaretor.data_handle.Auth_data;
import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.FW_UpdateForm;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.keybutler.ota.storage.Infos;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nfc.api.comm.nfc_communication;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

/*
API_Device_Oriented
All the API that manipulate with device with respect to client or admin
 */
public class API_Device_Oriented {

    /**
     * Shuts down whatever executor MainFlow last created, if there is one; it reads the static
     * field when it runs, not when it is built.
     */
    private static Runnable timer_Close_excutor = new Runnable() {
        public void run() {
            if (executor!=null){
                executor.shutdown();}
        }
    };
    /**
     * Replaced by a new cached thread pool on every MainFlow call; MainFlow itself shuts it down
     * only in its catch block.
     */
    private static ExecutorService executor;
    /**
     * Progress counters read from outside this class. Total_Log_Qty starts from two handshake
     * bytes and grows by twice the TID count. GetLogQty is raised by Sub_Sync and overwritten by
     * MsgQty. TapAgain is set to 0 or 100 on different sync endings.
     */
    public static int Total_Log_Qty,Show_Total_Log_Qty,GetLogQty,Show_GetLogQty,TapAgain;
    /**
     * Handshake response kept statically so that the Sub_Sync, MsgQty and Ack_Sub_Sync threads can
     * use it after MainFlow has returned; a new tap overwrites it.
     */
    private static byte[] Response1;
    /**
     * Set only when tbDeviceList has a row for the DID, so a DID with no row keeps the value left
     * by the previous MainFlow call; several branches also force it to false.
     */
    private static boolean IsAdmin;
    /**
     * Set to false once a firmware-start sync returns data, just before FW_Update is launched.
     */
    private static boolean nowSync_FW = true;
    /**
     * All state and behaviour are static, so this constructor ignores the context it receives.
     */
    public API_Device_Oriented(Context context){
    }
    /**
     * Returns the lock's DID bytes when the tap is processed, including many failure paths that
     * only set GlobalVar.ErrorStatus, and null when authentication is rejected or a firmware start
     * hits a different lock. Every exception is caught here: it is logged, the executor is shut
     * down, and ErrorStatus becomes ComError if it was still empty. Callers must therefore read
     * GlobalVar.ErrorStatus, not just the return value, to learn the result.
     */
    @SuppressLint("NewApi")
    public static byte[] MainFlow(final String StartMode,IsoDep myCard, final Handler mMsg,final boolean first_MainFlow,Context mContext,SQLiteDatabase W_db_input,API_DBHelper api_dbHelper) throws Exception {
        // Stays null into the first SendAuthenticate call; a DID is only passed in on the second
        // handshake, once the DID has been read from the first reply.
        byte[] ResponseDID = null;
        // Reset at the start of each tap so that counters and the selected device name from a
        // previous tap cannot leak into this one.
        GlobalVar.SelectDeviceNM = "";
        GetLogQty = 0;
        Show_GetLogQty = 0;
        Total_Log_Qty = 0;
        Show_Total_Log_Qty = 0;
        SQLiteDatabase W_db;
        // Opens the writable database through the helper when no open handle is supplied, so the
        // caller's database is reused only while it is still open.
        if (W_db_input==null ||!W_db_input.isOpen()){
            W_db = api_dbHelper.getInstance(mContext).getWritableDatabase();
        }else {
            W_db = W_db_input;
        }
        try {
            executor = Executors.newCachedThreadPool();
            // Single-byte codes that are compared with the reply byte at
            // GlobalVar.MimeType.length()+3, or with Response1[0]. Several share a value:
            // Sync_User and Sync_Reset are both 0x01, SIDUpdate and Callback are both 0x05, and
            // ExternRsp and IsMain are both 0x0C, so a test against either name of a pair matches
            // the same byte.
            byte[] Sync_Main = new byte[]{0x00};
            byte[] Sync_User = new byte[]{0x01};
            byte[] Sync_Reset = new byte[]{0x01};
            byte[] Sync_Access = new byte[]{0x0F};
            byte[] HChallhex = new byte[]{0x0E};
            byte[] SIDUpdate = new byte[]{0x05};
            byte[] DSCenter = new byte[]{0x02};
            byte[] ExceptionBoa = new byte[]{0x03};
            byte[] ExternRsp = new byte[]{0x0C};
            byte[] Callback = new byte[]{0x05};
            byte[] Lock_Policy = new byte[]{0x0D};
            byte[] IPA_Sync = new byte[]{0x10};
            byte[] WriteExtern = new byte[]{0x0A};
            byte[] InternReady = new byte[]{0x07};
            byte[] Sync_Lock = new byte[]{0x04};
            byte[] IsMain = new byte[]{0x0C};
            byte[] Mode = new byte[]{0x0B};
            byte[] MimeType_For_AuthHandshake;
            IdoDep_Interface.FirstTime = true;
            Total_Log_Qty = 0;

            // Protocol 8 and later authenticates through the BLE-side API, with
            // Auth_data.FirstTime set to mark the first of two handshakes. Older protocols use
            // API_Manage, and pass true only when the tap starts a firmware update.
            if (GlobalVar.DeviceProtocol >= 8) {
                Auth_data.FirstTime = true;
                MimeType_For_AuthHandshake = API_SyncData_fromBLE.SendAuthenticate(myCard, false, ResponseDID, mContext, true);
            } else if (!StartMode.equals("StartFW")) {
                MimeType_For_AuthHandshake = API_Manage.SendAuthenticate(myCard, false, ResponseDID, mContext);//authentication for clients
            } else {
                MimeType_For_AuthHandshake = API_Manage.SendAuthenticate(myCard, true, ResponseDID, mContext);
            }

            // The number of stored devices decides the reset handling below: one or none means the
            // phone cannot check the lock's DID against another entry and gives up.
            Cursor setting_Cursor = W_db.rawQuery("SELECT * FROM tbDeviceList",null);
            // Builds the lock's log count from the two bytes at offsets MimeType.length()+88 and
            // +89, zero-padded to four bytes; with a 10-character MimeType these are indices 98
            // and 99.
            Total_Log_Qty = (int)String_Byte.BytesToInt(new byte[]{(byte)0, (byte)0, MimeType_For_AuthHandshake[GlobalVar.MimeType.length()+7+81], MimeType_For_AuthHandshake[GlobalVar.MimeType.length()+7+82]});
            // A reset code in the reply while the phone knows at most one device ends the tap as
            // Unlock_Fail, and AuthAbort is given no DID.
            if (MimeType_For_AuthHandshake[GlobalVar.MimeType.length() + 3] == Sync_Reset[0] && setting_Cursor.getCount()<=1){
                GlobalVar.ErrorStatus = "Unlock_Fail";
                API_General_Fun.AuthAbort(false, null, -1, mContext);
                return null;
            }
            // With more than one stored device, the DID taken from the first reply must map to a
            // lock name in Infos; only then is a second handshake sent that carries that DID.
            if(MimeType_For_AuthHandshake[GlobalVar.MimeType.length()+3]==Sync_Reset[0] && setting_Cursor.getCount()>1){
                //get did from callback of auth1, decrypt it and compare with the did stored on phone to see whether the user is authorized or not.
                Response1 = IdoDep_Interface.AuthRespose(MimeType_For_AuthHandshake,"Response",false,mContext,false,true);
                ResponseDID = IdoDep_Interface.AuthRespose(MimeType_For_AuthHandshake,"DID",false,mContext,false,true);
                String LockName_from_db = Infos.singleton().getLockNameByDID(String_Byte.bytArrayToHex(ResponseDID));
                if(LockName_from_db!=null&&!LockName_from_db.equals("")){
                    if (GlobalVar.DeviceProtocol >= 8) {
                        Auth_data.FirstTime = false;
                        MimeType_For_AuthHandshake = API_SyncData_fromBLE.SendAuthenticate(myCard, false, ResponseDID, mContext, true);
                    } else if (StartMode.equals("StartFW")) {
                        MimeType_For_AuthHandshake = API_Manage.SendAuthenticate(myCard, true, ResponseDID, mContext);
                    } else {
                        MimeType_For_AuthHandshake = API_Manage.SendAuthenticate(myCard, false, ResponseDID, mContext);
                    }
                    // If the second handshake still answers with the reset code, the lock is
                    // treated as not authorized for this phone.
                    if (MimeType_For_AuthHandshake[GlobalVar.MimeType.length()+3]==Sync_Reset[0]){
                        GlobalVar.ErrorStatus = "Unlock_Fail";
                        API_General_Fun.AuthAbort(false, ResponseDID, -1, mContext);
                        return null;
                    }else {
                        // FirstTime is set around AuthRespose2 only, so later AuthRespose calls in
                        // this tap see it as false.
                        IdoDep_Interface.FirstTime = true;
                        Response1 = IdoDep_Interface.AuthRespose2(MimeType_For_AuthHandshake,ResponseDID,false,mContext);
                        IdoDep_Interface.FirstTime = false;
                    }
                } else {
                    GlobalVar.ErrorStatus = "Unlock_Fail";
                    API_General_Fun.AuthAbort(false, ResponseDID, -1, mContext);
                    return null;
                }
            } else {
                // Access and reset codes yield only the response bytes here; any other code also
                // reads the DID from the same reply.
                if(MimeType_For_AuthHandshake[GlobalVar.MimeType.length()+3]==Sync_Access[0]||MimeType_For_AuthHandshake[GlobalVar.MimeType.length()+3]==Sync_Reset[0]){
                    Response1 = IdoDep_Interface.AuthRespose(MimeType_For_AuthHandshake,"Response",false,mContext,false,true);
                }else {
                    Response1 = IdoDep_Interface.AuthRespose(MimeType_For_AuthHandshake,"Response",false,mContext,false,true);
                    ResponseDID = IdoDep_Interface.AuthRespose(MimeType_For_AuthHandshake,"DID",false,mContext,false,true);
                }
            }

            // Response of the first handshake, used for the IPA process
            byte[] IPA_Response = IdoDep_Interface.AuthRespose(MimeType_For_AuthHandshake,"Response",false,mContext,false,true);
            // Falls back to reading the DID from the current reply when the branch above did not
            // set one.
            if (setting_Cursor.getCount() <= 1 || ResponseDID == null) {
                ResponseDID = IdoDep_Interface.AuthRespose(MimeType_For_AuthHandshake,"DID",false,mContext,false,true);
            }

            if (setting_Cursor != null) {
                setting_Cursor.close();
            }

            String hexRID;
            // NowAction is the pending job recorded for this DID. Branches below compare it with
            // the values Client_Send_TID, ChangeNM_Sync, ChangeLock_Sync, Lock_User_Sync and
            // OTA_Update, and may overwrite it for the rest of the tap.
            String NowAction = API_DB_Check_Write.Check_Status(ResponseDID, mContext);//[tag: status.txt]
            hexRID = String_Byte.bytArrayToHex(ResponseDID); //Binary write to string of Hex [tag: dId.txt]
            //Get MimeType
            API_MimeTypeParse.ParseMimeType(GlobalVar.MimeType, hexRID, mContext);
            // Finds when this phone joined the lock as admin (SN 00 or 0000) and formats that
            // time; the string stays empty when there is no such row.
            Cursor mCursor1 = W_db.rawQuery("select JoinTime from tbClientList where DID_Str=? and (SN_Str='00' or SN_Str='0000')", new String[]{hexRID});
            mCursor1.moveToFirst();
            String Now_JoinTime = "";
            if (mCursor1.getCount() > 0) {
                Now_JoinTime = MyApp.mSDF.format(new Date(mCursor1.getLong(0)));
            }
            // Column index 28 of the admin device row holds the last synced log serial number; it
            // defaults to 0 when the row is missing.
            Cursor mCursor2 = W_db.rawQuery("SELECT * FROM tbDeviceList where DID_Str=? and (SN_Str=? or SN_Str= ?)", new String[]{hexRID, "00", "0000"});
            mCursor2.moveToFirst();
            int now_LogSN = 0;
            if (mCursor2.getCount() > 0) {
                now_LogSN = mCursor2.getInt(28);
            }
            mCursor2.close();

            file_stream.writeText_continue("Info", "log.txt", "get from DB now_LogSN : " + Integer.toString(now_LogSN) + "\n", true); //[tag: log.txt]

            // Only the first matching row's SN_Str is checked, and the values 00 and 0000 mark an
            // admin.
            Cursor mCursor3 = W_db.rawQuery("SELECT SN_Str FROM tbDeviceList where DID_Str=?", new String[]{hexRID});
            mCursor3.moveToFirst();
            if (mCursor3.getCount() > 0) {
                if (mCursor3.getString(0).equals("00") || mCursor3.getString(0).equals("0000")) {
                    IsAdmin = true;//this client is an admin
                } else {
                    IsAdmin = false;
                }
            }
            mCursor3.close();

            file_stream.writeText_continue("Info", "Input.txt", "NowAction : " + NowAction + "\n", true);//[tag: Input.txt]

            // A reply whose bytes after the code are 0x02 and 0x01, carrying the Mode code while
            // no TID hand-off is pending, aborts the tap; AuthAbort gets true as its first
            // argument.
            if ((MimeType_For_AuthHandshake[GlobalVar.MimeType.length()+4] == (byte) 0x02) && (MimeType_For_AuthHandshake[GlobalVar.MimeType.length()+5] == (byte) 0x01)) {
                if (MimeType_For_AuthHandshake[GlobalVar.MimeType.length()+3] == Mode[0] && !NowAction.equals("Client_Send_TID")) {
                    GlobalVar.ErrorStatus = "Unlock_Fail";
                    API_General_Fun.AuthAbort(true, ResponseDID, -1, mContext);
                    return null;
                }
            }
///////////////////////////////////////////TID part for PRC///////////////////////////////////////
            if (Response1[0] != Sync_Main[0] && Response1[0] != Sync_Reset[0]) {
                /*Callback from the device, the response is not authenticate process's Response*/
                if (MimeType_For_AuthHandshake[GlobalVar.MimeType.length()+4] == (byte) 0x02
                        && (MimeType_For_AuthHandshake[GlobalVar.MimeType.length()+5] == (byte) 0x01 || MimeType_For_AuthHandshake[GlobalVar.MimeType.length()+5] == (byte) 0x06)
                        && MimeType_For_AuthHandshake[GlobalVar.MimeType.length()+3] == HChallhex[0]) {
                    // Deleting the client here also makes the tap non-admin, so the admin sync
                    // branches further down are skipped.
                    GlobalVar.ErrorStatus = "Delete_Client";
                    API_General_Fun.DeleteClientLock(ResponseDID, false, -1, mContext, false);
                    IsAdmin = false;
                    NowAction = "Delete_Client";
                } else if (MimeType_For_AuthHandshake[GlobalVar.MimeType.length()+3] == ExternRsp[0]) {
                    IsAdmin = false;
                    MyApp.NowState = "Done";
                    // The IPA exchange with the handshake response decides the result; only "OK"
                    // marks IPA_Finish and requests a restart of the app state.
                    if (IPAProcess.Client_IPAPro(ResponseDID, IPA_Response, mContext).equals("OK")) {
                        GlobalVar.ErrorStatus = "IPA_Finish";
                        MyApp.State_ReStart = "true";
                        // A pending TID hand-off is dropped at this point: clearing Admin_Client
                        // in tbPRC_TID keeps the next tap from retrying it.
                        if (NowAction.equals("Client_Send_TID")) {
                            /*avoid next sync failed because old admin send tid for clients*/
                            NowAction = "";
                            ContentValues values = new ContentValues();
                            values.put("Admin_Client", "");
                            W_db.update("tbPRC_TID", values, "DID_Str=?", new String[]{hexRID});
                        }
                    }
                } else if (MimeType_For_AuthHandshake[GlobalVar.MimeType.length()+3] == Mode[0] && NowAction.equals("Client_Send_TID")) {
                    if (setting_Cursor.getCount() > 1 && GlobalVar.DeviceProtocol >= 8) {
                        Response1 = IdoDep_Interface.AuthRespose2(MimeType_For_AuthHandshake,ResponseDID,true,mContext);
                    } else {
                        Response1 = IdoDep_Interface.AuthRespose(MimeType_For_AuthHandshake, "Response", true, mContext, false, true);
                    }
                    String LoginName = Infos.singleton(mContext).getUserName();
                    // The login name and DID are sent to the PRC registration with the freshly
                    // read response, and its result becomes the tap status directly.
                    GlobalVar.ErrorStatus = API_PRCProcess.PRC_ClientRegister(Response1, LoginName, hexRID);
                    // Any result except the literal CommError counts as delivered, so Admin_Client
                    // is cleared and NowAction is emptied for the rest of the tap.
                    if (!GlobalVar.ErrorStatus.equals("CommError")) {
                        /*avoid next sync failed because admin send tid for clients*/
                        ContentValues values = new ContentValues();
                        values.put("Admin_Client", "");
                        W_db.update("tbPRC_TID", values, "DID_Str=?", new String[]{hexRID});
                        MyApp.State_ReStart = "true";
                        NowAction = "";
                    }
                } else if (MimeType_For_AuthHandshake[GlobalVar.MimeType.length()+3] == Sync_Lock[0] && !NowAction.equals("Client_Send_TID")) {
                    // Sync_Lock with no pending TID runs the client IPA exchange only.
                    if (IPAProcess.Client_IPAPro(ResponseDID, IPA_Response, mContext).equals("OK")) {
                        GlobalVar.ErrorStatus = "IPA_Finish";
                        MyApp.State_ReStart = "true";
                    }
                } else if (MimeType_For_AuthHandshake[GlobalVar.MimeType.length()+3] == Sync_Lock[0] && NowAction.equals("Client_Send_TID")) {
                    Response1 = IdoDep_Interface.AuthRespose(MimeType_For_AuthHandshake, "Response", true, mContext, false, true);
                    String LoginName = Infos.singleton(mContext).getUserName();
                    GlobalVar.ErrorStatus = API_PRCProcess.PRC_ClientRegister(Response1, LoginName, hexRID);
                    // With a pending TID, registration is tried first; the IPA exchange runs only
                    // after a Register_Fail result, because of the short-circuit in this
                    // condition.
                    if (GlobalVar.ErrorStatus.equals("Register_Fail") && IPAProcess.Client_IPAPro(ResponseDID, IPA_Response, mContext).equals("OK")) {
                        GlobalVar.ErrorStatus = "IPA_Finish";
                        MyApp.State_ReStart = "true";
                    }
                }
            } else {
                // A Response1 starting with 0x00 or 0x01 skips every callback case above.
                NowAction = "Unlock_Fail";
            }

            // set when the sync of this tap is already handled here
            boolean Sync_Done = false;
            // A non-admin with a pending name change sends the SIDUpdate finish code and marks the
            // sync as done, so the admin sync block below is skipped.
            if (!IsAdmin && NowAction.equals("ChangeNM_Sync")) {
                String LoginName = Infos.singleton(mContext).getUserName();
                API_General_Fun.AuthFinishCode(SIDUpdate, Response1, LoginName, ResponseDID, -1, MimeType_For_AuthHandshake, mContext, false);
                Sync_Done = true;
            } else if (!GlobalVar.ErrorStatus.equals("IPA_Finish") && (MimeType_For_AuthHandshake[GlobalVar.MimeType.length()+3] == Sync_Access[0] || MimeType_For_AuthHandshake[GlobalVar.MimeType.length()+3] == IsMain[0] ||GlobalVar.ErrorStatus.equals("Register_Fail"))) {
                if (IsAdmin) {
                    IsAdmin = false;
                    if (IPAProcess.Client_IPAPro(ResponseDID, IPA_Response, mContext).equals("OK")) {
                        MyApp.State_ReStart = "true";
                        GlobalVar.ErrorStatus = "IPA_Finish";
                    }
                } else {
                    GlobalVar.ErrorStatus = API_Manage.API_Client_IPA(ResponseDID,IPA_Response,mContext);
                    MyApp.State_ReStart = "true";
                    // An OTA job is considered consumed by this IPA path, so its UpdateFlag is
                    // cleared.
                    if (NowAction.equals("OTA_Update")) {
                        ContentValues values = new ContentValues();
                        values.put("UpdateFlag", "");
                        W_db.update("tbPRC_TID", values, "DID_Str=?", new String[]{hexRID});
                    }
                }
            } else if (NowAction.equals("OTA_Update")) {//update code
                // Runs the OTA exchange. The update payload is written as two NDEF pieces, then
                // the NDEF length is read, and byte 1 of that reply sizes the data read. The final
                // reply replaces MimeType_For_AuthHandshake, so later offset checks use this
                // reply.
                byte[] LockVersion =IdoDep_Interface.IsoDep_PRC_UpdateTap_CodeLock(Response1,hexRID,mContext);
                byte[] qbyte = IdoDep_Access.Wrap_NDEF(LockVersion);
                IdoDep_Access.TransceiveTag(GlobalVar.myCard, qbyte, "OTA_Update_Write", "write");
                //for second
                byte[] wrapperData_2nd = IdoDep_Access.Wrap_NDEF_2nd(LockVersion);
                IdoDep_Access.TransceiveTag(GlobalVar.myCard, wrapperData_2nd, "OTA_Update_Write", "");
                //length
                byte[] len = IdoDep_Access.Read_NDEF_Len();
                byte[] inst_2 = IdoDep_Access.TransceiveTag(GlobalVar.myCard, len, "OTA_Update_Read", "");
                byte[] inst_3 = IdoDep_Access.Read_NDEF_Data(new byte[]{inst_2[1]});
                MimeType_For_AuthHandshake = IdoDep_Access.TransceiveTag(GlobalVar.myCard, inst_3, "OTA_Update_Read", "");
                // The UpdateFlag is cleared only when the status is still empty or Unlock_OK; any
                // other status turns into ComError and leaves the flag for the next tap.
                if(GlobalVar.ErrorStatus.equals("Unlock_OK") || GlobalVar.ErrorStatus.equals("")){
                    ContentValues values = new ContentValues();
                    values.put("UpdateFlag", "");
                    W_db.update("tbPRC_TID", values, "DID_Str=?", new String[]{hexRID});
                    ParamActivity_1.MakeDeviceChange(hexRID);
                    MyApp.State_ReStart = "true";
                    GlobalVar.ErrorStatus = "Unlock_OK";
                    NowAction = "";
                }else {GlobalVar.ErrorStatus = "ComError";}
            } else if (API_DB_Check_Write.Check_ClientSuspend(hexRID) != null) {
                // Same two-write, length-read, data-read exchange as the OTA branch, this time
                // carrying the client suspend data returned by Check_ClientSuspend.
                byte[] LockVersion =IdoDep_Interface.Suspend_Client(Response1, hexRID, API_DB_Check_Write.Check_ClientSuspend(hexRID), false);
                byte[] qbyte = IdoDep_Access.Wrap_NDEF(LockVersion);
                IdoDep_Access.TransceiveTag(GlobalVar.myCard, qbyte, "Suspend_Write", "write");
                //for second
                byte[] wrapperData_2nd = IdoDep_Access.Wrap_NDEF_2nd(LockVersion);
                IdoDep_Access.TransceiveTag(GlobalVar.myCard, wrapperData_2nd, "Suspend_Write", "");
                //length
                byte[] len = IdoDep_Access.Read_NDEF_Len();
                byte[] inst_2 = IdoDep_Access.TransceiveTag(GlobalVar.myCard, len, "Suspend_Read", "");
                byte[] inst_3 = IdoDep_Access.Read_NDEF_Data(new byte[]{inst_2[1]});
                MimeType_For_AuthHandshake = IdoDep_Access.TransceiveTag(GlobalVar.myCard, inst_3, "Suspend_Read", "");
                ContentValues values = new ContentValues();
                // Byte 28 of the final reply decides the outcome. Both 0x00 and 0x06 clear
                // SuspendSync in tbClientList; 0x06 reports NoPermission and 0x00 reports
                // Unlock_OK. Any other value, or no reply, leaves the status as it was.
                if (MimeType_For_AuthHandshake != null && MimeType_For_AuthHandshake[28] == 0x00 || MimeType_For_AuthHandshake != null && MimeType_For_AuthHandshake[28] == 0x06) {
                    values.put("SuspendSync", "0");
                    Infos.singleton().W_db_Open("Update","DID_Str= ? ",new String[]{hexRID}, MyApp.mContext, false, values,"tbClientList");
                    if (MimeType_For_AuthHandshake != null && MimeType_For_AuthHandshake[28] == 0x06) {
                        GlobalVar.ErrorStatus = "NoPermission";
                    } else {
                        GlobalVar.ErrorStatus = "Unlock_OK";
                    }
                }
            } else if (StartMode.equals("")) {
                // An empty StartMode is the normal admin tap; a non-admin gets NotAdmin and no
                // sync.
                if (!IsAdmin) {
                    GlobalVar.ErrorStatus = "NotAdmin";
                } else if (first_MainFlow) {
                    try {
                        // On a first tap, a client that still has a TID is deleted before syncing
                        // with Sync_User.
                        if (API_PRC_Prepare.Has_TID(hexRID, mContext)) {
                            API_SyncData.DeleteOneClient(hexRID, mContext);
                        }
                        Cursor access_cur = W_db.rawQuery("SELECT * FROM tbAccessRight ", null);
                        mCursor3.getCount();
                        access_cur.moveToFirst();
                        for (int i = 0; i < access_cur.getCount(); i++) {
                            access_cur.getString(4);
                            access_cur.moveToNext();
                        }
                        byte[] Sync_Data = API_SyncData_fromBLE.Sync_Device(Response1, new byte[]{}, ResponseDID, "Normal", "", Sync_User, new byte[]{(byte) 0x06}, now_LogSN,mContext,true,false);
                        file_stream.writeText_continue("Info", "log.txt", "After Delete Sync \n", true);
                        Cursor access_cur2 = W_db.rawQuery("SELECT * FROM tbAccessRight ", null);
                        int access_qty = access_cur2.getCount();
                        access_cur2.moveToFirst();
                        for (int i = 0; i < access_cur2.getCount(); i++) {
                            access_cur2.getString(1);
                            access_cur2.getString(2);
                            access_cur2.getString(4);
                            access_cur2.moveToNext();
                        }
                        access_cur2.close();
                        if (Sync_Data != null) {
                            // The second Sync_Response1 call runs only if the first one did not
                            // set Unlock_Fail. The status is then cleared before Sync_Ack and set
                            // to Unlock_OK afterwards.
                            Sync_Response.Sync_Response1(Sync_Data, ResponseDID, false);
                            if (!GlobalVar.ErrorStatus.equals("Unlock_Fail")) {
                                Sync_Response.Sync_Response1(Sync_Data, ResponseDID, false);
                                GlobalVar.ErrorStatus = "";
                                API_SyncData.Sync_Ack(Response1, new byte[]{0x00}, 0);
                                GlobalVar.ErrorStatus = "Unlock_OK";
                                MyApp.NowState = "";
                            } else {
                                GlobalVar.ErrorStatus = "ComError";
                            }
                        } else {
                            if (GlobalVar.ErrorStatus.equals("Unlock_Fail")) {
                                GlobalVar.ErrorStatus = "ComError";
                            } else {
                                GlobalVar.ErrorStatus = "ComError";
                            }
                        }
                        // Clearing PIN_IPA and setting Sync_Done keep the admin sync block below
                        // from running a second sync in this tap.
                        MyApp.PIN_IPA = "";//Clear PIN from IPA Authentication//
                        Sync_Done = true;
                        file_stream.writeText_continue("Info", "log.txt", "" + access_qty + "\n", true);
                    } catch (Exception e) {
                        new LogException(e, "MainFlow");
                    }
                } else {
                    try {
                        // A later tap in the same session sends the two-byte code 0x05 0x04 with
                        // Sync_Device instead of an empty code.
                        byte[] Async_code = {(byte) 0x05, (byte) 0x04};
                        byte[] Sync_Data = API_SyncData_fromBLE.Sync_Device(Response1, Async_code, ResponseDID, "Normal", "", Sync_User, new byte[]{(byte) 0x06}, now_LogSN,mContext,true,false);
                        if (Sync_Data != null) {
                            Sync_Response.Sync_Response1(Sync_Data, ResponseDID, false);
                            if (!GlobalVar.ErrorStatus.equals("Unlock_Fail")) {
                                Sync_Response.Sync_Response1(Sync_Data, ResponseDID, false);
                                GlobalVar.ErrorStatus = "";
                                API_SyncData.Sync_Ack(Response1, new byte[]{0x00}, 0);
                                GlobalVar.ErrorStatus = "Unlock_OK";
                                MyApp.NowState = "";
                            } else {
                                GlobalVar.ErrorStatus = "ComError";
                            }
                        } else{
                            if (GlobalVar.ErrorStatus.equals("Unlock_Fail")){
                                GlobalVar.ErrorStatus = "ComError";
                            }else {
                                GlobalVar.ErrorStatus = "ComError";}
                        }
                        MyApp.PIN_IPA = "";//Clear PIN from IPA Authentication//
                        Sync_Done = true;
                    } catch (Exception e) {
                        new LogException(e, "MainFlow");
                    }
                }
                // the user's new name waits for the lock (UR_NM_Sync), as in the sync below
                if (IsAdmin && (NowAction.equals("ChangeNM_Sync") || NowAction.equals("Lock_User_Sync")))
                    API_ClientUserNM_Sync.Admin_ChangeNM(Infos.singleton(mContext).getUserName().getBytes(), hexRID, mContext);
            } else if (StartMode.equals("Admin_End")) {
                // Admin_End only clears the app state; no sync is done and ErrorStatus stays as it
                // was.
                MyApp.NowState = "";
            } else if (MyApp.NowState.equals("") && GlobalVar.ErrorStatus.equals("")) {
                if (MimeType_For_AuthHandshake[GlobalVar.MimeType.length()+3] == Callback[0]){
                    GlobalVar.ErrorStatus = "Bypass";
                } else if (MimeType_For_AuthHandshake[GlobalVar.MimeType.length()+3] == WriteExtern[0]){
                    GlobalVar.ErrorStatus = "";
                } else if (MimeType_For_AuthHandshake[GlobalVar.MimeType.length()+3] == InternReady[0]){
                    GlobalVar.ErrorStatus = "Channel_Mode";
                }
                // On validation, the finish code is sent, the TID hand-off marker is cleared, and
                // the method returns early, skipping the ComError fallback at the end.
                if (GlobalVar.ValidateFlag) {
                    String LoginName = Infos.singleton(mContext).getUserName();
                    API_General_Fun.AuthFinishCode(Sync_Main, Response1, LoginName, ResponseDID, -1, MimeType_For_AuthHandshake, mContext, false);
                    MyApp.State_ReStart = "true";
                    /*avoid next sync failed because old admin send tid for clients*/
                    ContentValues values = new ContentValues();
                    values.put("Admin_Client", "");
                    W_db.update("tbPRC_TID", values, "DID_Str=?", new String[]{hexRID});
                    return ResponseDID;
                } else {
                    // A failed validation marks the client for deletion instead of finishing the
                    // handshake.
                    GlobalVar.ErrorStatus = "Delete_Client";
                    file_stream.writeText_continue("Info", "log.txt", "! GlobalVar.ValidateFlag,\n", true);//[tag: log.txt]
                }
            } else if (MimeType_For_AuthHandshake[GlobalVar.MimeType.length()+3] == Callback[0]) {
                GlobalVar.ErrorStatus = "Bypass";
            }

            // One-byte buffer passed to Sub_Sync, which writes each reply's continuation flag into
            // it.
            byte[] Data = new byte[1];
            // The admin sync runs only outside auto pairing, when no earlier branch set Sync_Done,
            // and while NowState is non-empty and is none of SetPIN, PIN_Validate or RemovePIN.
            if (IsAdmin && !MyApp.NowState.equals("Auto_Paring")) {
                if (!Sync_Done && !MyApp.NowState.equals("SetPIN") && !MyApp.NowState.equals("PIN_Validate")
                        && !MyApp.NowState.equals("RemovePIN") && !MyApp.NowState.equals("")) {
                    // A DSCenter reply ends the pending state and clears the IPA PIN without
                    // syncing.
                    if (MimeType_For_AuthHandshake[GlobalVar.MimeType.length()+3] == DSCenter[0] && !MyApp.NowState.equals("")) {
                        MyApp.NowState = "";
                        MyApp.PIN_IPA = "";
                    } else if (StartMode.equals("StartFW") && !GlobalVar.BlockSync) {
                        // Firmware may only be sent to the lock the user chose: a different DID
                        // ends the tap with null after telling FW_UpdateForm the download state.
                        if (!GlobalVar.DID_Get_Str.equals(hexRID)) {
                            GlobalVar.ErrorStatus = "Wrong_FW_Lock";
                            MyApp.NowState = "";
                            FW_UpdateForm.DownloadOK(FW_UpdateForm.DownLoad_State);
                            return null;
                        }
                        // This branch runs only when StartMode is StartFW, so the code sent is
                        // always 0x05.
                        byte[] FW_Sync_Code = StartMode.equals("StartFW") ? new byte[]{0x05} : new byte[]{0x00};
                        byte[] Sync_Data = API_SyncData_fromBLE.Sync_Device(Response1, new byte[]{}, ResponseDID, "Normal", "", FW_Sync_Code, new byte[]{118}, now_LogSN, mContext, false, false);
                        file_stream.writeText_continue("Info", "StartFW.txt", "After GetSyncData, \n", true);
                        // Once sync data arrives, the reply's log serial address is stored, the
                        // tag is closed, and the upload continues on FW_Update's thread; the
                        // method returns at once.
                        if (Sync_Data != null) {
                            nowSync_FW = false;
                            GlobalVar.Device_Response_LogSN = Sync_Response.Get_SN_Addr(Sync_Data);
                            GlobalVar.myCard.close();
                            FW_Update(ResponseDID, mMsg);
                            return ResponseDID;
                        }
                    } else if (!GlobalVar.BlockSync) {
                        // BlockSync is set before the sync, so that another tap cannot start one
                        // while this sync and its threads run. It is cleared on failure, at the
                        // end of the short path, in HandleLog, or at the end of Sub_Sync.
                        GlobalVar.BlockSync = true;
                        int new_LogSN_Addr = 0;
                        for (int synclop = 0; synclop < 100; synclop++) {
                            synclop = 1001; // only one pass
                            try {
                                LogShow.Log_Show("", "Before Sync_Device:" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
                                byte[] Sync_Data = API_SyncData_fromBLE.Sync_Device(Response1, new byte[]{0x05, 0x0E}, ResponseDID, "Normal", "", new byte[]{0x00}, new byte[]{118}, now_LogSN, mContext, false, false);
                                LogShow.Log_Show("", "After Sync_Device:" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
                                // Since synclop is already past the bound, continue leaves the
                                // loop here without handling the data.
                                if (MyApp.NowState.equals("StartFW")) {
                                    continue;
                                }
                                // No data means the tag exchange failed: BlockSync is released,
                                // the tag is closed, and ComError is reported if nothing more
                                // specific is set.
                                if (Sync_Data == null) {
                                    GlobalVar.BlockSync = false;
                                    GlobalVar.myCard.close();
                                    if (GlobalVar.ErrorStatus.equals("")) {
                                        GlobalVar.ErrorStatus = "ComError";
                                    }
                                    continue;
                                }
                                if (GlobalVar.ErrorStatus.equals("")) {
                                    GlobalVar.ErrorStatus = "Unlock_OK";
                                }
                                ArrayList<byte[]> ListTID_Property;
                                // Pending parameter changes are pushed to the lock before its TID
                                // properties are read. A failure while pushing counts as zero
                                // TIDs.
                                if (API_DB_Check_Write.Check_Param(hexRID, mContext)) {
                                    try {
                                        API_SetProperty.SetProperty(hexRID, mContext);
                                        ListTID_Property = API_SetProperty.GetProperty(hexRID, false, "", mContext);
                                    } catch (Exception e) {
                                        new LogException(e, "MainFlow");
                                        ListTID_Property = null;
                                    }
                                } else {
                                    ListTID_Property = API_SetProperty.GetProperty(hexRID, false, "", mContext);
                                }
                                LogShow.Log_Show("", "After Get Property:" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())));
                                // The first list entry holds the TID count, decoded with
                                // BytesToInt.
                                int TID_qty = (ListTID_Property == null ? 0 : (int) String_Byte.BytesToInt(ListTID_Property.get(0)));
                                W_db.rawQuery("SELECT * FROM tbPRC_TID where DID_Str= ?", new String[]{hexRID}).getCount();
                                Cursor client_cur = W_db.rawQuery("SELECT * FROM tbClientList where DID_Str= ? and (SN_Str<> '00' and SN_STr<>'0000')", new String[]{hexRID});
                                client_cur.getCount();
                                client_cur.close();
                                // A non-zero byte at OffSet+18 means the lock reports no log
                                // count. Otherwise the byte at OffSet+19 gives the count, and the
                                // reply also gives the new log serial address.
                                if (Sync_Data[GlobalVar.OffSet + 18] != 0) {
                                    GetLogQty = 0;
                                } else {
                                    new_LogSN_Addr = Sync_Response.Get_SN_Addr(Sync_Data);
                                    GetLogQty = String_Byte.convertByteToInt(new byte[]{(byte) 0, Sync_Data[GlobalVar.OffSet + 19]});
                                }
                                // Each TID adds two log entries to the handshake count. For
                                // example, 3 TIDs and a handshake count of 4 give 10, which takes
                                // the path that shows progress.
                                Total_Log_Qty = TID_qty * 2 + Total_Log_Qty;
                                String LoginName = Infos.singleton(mContext).getUserName();
                                // A pending name change is sent as the login name, the selected
                                // device name, or both, depending on NowAction.
                                if (NowAction.equals("ChangeNM_Sync")) {
                                    API_ClientUserNM_Sync.Admin_ChangeNM(LoginName.getBytes(), hexRID, mContext);
                                } else if (NowAction.equals("ChangeLock_Sync")) {
                                    API_ClientUserNM_Sync.Admin_ChangeLockNM(GlobalVar.SelectDeviceNM.getBytes(), hexRID, mContext);
                                } else if (NowAction.equals("Lock_User_Sync")) {
                                    API_ClientUserNM_Sync.Admin_ChangeNM(LoginName.getBytes(), hexRID, mContext);
                                    API_ClientUserNM_Sync.Admin_ChangeLockNM(GlobalVar.SelectDeviceNM.getBytes(), hexRID, mContext);
                                }
                                // Access and suspend changes are treated as delivered by this
                                // sync, so both marks are reset.
                                API_DB_Check_Write.SetDB_Mark("tbClientList", "AccessSync", "0", hexRID, mContext);
                                API_DB_Check_Write.SetDB_Mark("tbClientList", "SuspendSync", "0", hexRID, mContext);
                                try {
                                    // With more than 8 expected logs, the UI gets message 4 and
                                    // state IsShown, and all reading moves to the Sub_Sync thread.
                                    // Otherwise this reply is handled here, then Sub_Sync still
                                    // runs for the rest.
                                    if (Total_Log_Qty > 8) { //over than 8, show
                                        MyApp.NowState = "IsShown";
                                        Message msg = new Message();
                                        msg.what = 4;
                                        mMsg.sendMessage(msg);
                                        Sub_Sync(myCard, Data, IPA_Sync, first_MainFlow, Sync_Data, TID_qty, Now_JoinTime, ResponseDID, mMsg, now_LogSN, mContext);
                                        TapAgain = 0;
                                    } else {
                                        // The first reply is handled locally between two plain
                                        // NDEF length reads, and its serial address is saved as
                                        // the admin row's LogSN before Sub_Sync continues.
                                        IdoDep_Access.TransceiveTag(myCard, IdoDep_Access.Read_NDEF_Len(), "Pure_Read", "");
                                        Sync_Response.Sync_Response1(Sync_Data, ResponseDID, false);
                                        ContentValues values = new ContentValues();
                                        values.put("LogSN", Integer.toString(new_LogSN_Addr));
                                        W_db.update("tbDeviceList", values, "DID_Str=? and (SN_Str='00' or SN_Str='0000') ", new String[]{hexRID});
                                        IdoDep_Access.TransceiveTag(myCard, IdoDep_Access.Read_NDEF_Len(), "Pure_Read", "");
                                        file_stream.writeText_continue("Info", "log.txt", "set DB Device_response_LogSN: " + Integer.toString(new_LogSN_Addr) + "\n", true);//[tag: log.txt]
                                        // Sub_Sync reads the TIDs too (MsgQty) when the lock holds some
                                        Sub_Sync(myCard, Data, IPA_Sync, first_MainFlow, Sync_Data, TID_qty, Now_JoinTime, ResponseDID, mMsg, now_LogSN, mContext);
                                        if (GlobalVar.ErrorStatus.equals("")) {
                                            GlobalVar.ErrorStatus = "Unlock_OK";
                                        }
                                        GlobalVar.BlockSync = false;
                                    }
                                } catch (Exception e) {
                                    new LogException(e, "MainFlow");
                                    file_stream.writeText_continue("Info", "Error.txt", "TID_qty Error: " + e.toString() + "\n", true);
                                    GlobalVar.BlockSync = false;
                                }
                                // Reached after both the long and short paths, so the delete-sync
                                // mark is cleared even when the inner block logged an exception.
                                API_DB_Check_Write.SetDB_Mark("tbDeviceList", "NeedDel_Sync", "0", hexRID, mContext);
                            } catch (Exception e) {
                                new LogException(e, "MainFlow");
                                GlobalVar.BlockSync = false;
                            }
                        }
                    }
                }
                // Any admin tap outside auto pairing asks for an app state restart, whichever
                // inner case ran.
                MyApp.State_ReStart = "true";
            }
            // An empty status at this point means no branch reported a result, and that is shown
            // as ComError.
            if (GlobalVar.ErrorStatus.equals("")) {
                GlobalVar.ErrorStatus = "ComError";
            }
            file_stream.writeText_continue("Info", "log.txt", "return DID ,\n", true);//[tag: log.txt]
            return ResponseDID;
        }
        catch(Exception ex){
            new LogException(ex, "MainFlow");
            executor.shutdown();
            MyApp.State_ReStart = "true";
            // The IPA admin and firmware states survive an exception, so that flow can continue on
            // the next tap. Every other state is cleared.
            if (!MyApp.NowState.equals("IPA_Admin_Start") && !MyApp.NowState.equals("StartFW")) {
                MyApp.NowState = "";
            }
            if (GlobalVar.ErrorStatus.equals("")) {
                GlobalVar.ErrorStatus = "ComError";
            }
        }
        return ResponseDID;
    }
    /**
     * Fetches sync replies on a new thread, up to 1000 times, and stores each one in TempSync
     * after the first reply passed in. After each reply it saves the reply's log serial address as
     * the admin row's LogSN, and it keeps going while the reply's 0x10 flag matches
     * Continu_Sync_Code. When the data ends, it reads TID properties and passes the collected
     * replies to MsgQty or HandleLog. A null reply instead sends the ack, closes the tag and
     * processes what was collected.
     */
    private static void Sub_Sync(final IsoDep myCard, final byte[] Data, final byte[] Continu_Sync_Code, final boolean IsPRC, final byte[] Sync_Code, final int Device_response_TID_qty, final String JoinTime, final  byte[] ResponseDID, final  Handler mMsg, final  int now_DB_SN,final  Context mContext) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String hexRID= String_Byte.bytArrayToHex(ResponseDID);
                int Old_LogSN_Addr = now_DB_SN, new_LogSN_Addr = 0;
                ContentValues values = new ContentValues();
                // TempSync[0] holds the reply MainFlow already received, and loop pass n stores
                // into slot n+1. HandleLog stops at the first empty slot.
                final byte[][] TempSync = new byte[200][];
                TempSync[0] = Sync_Code;
                SQLiteDatabase W_db;
                W_db = API_DBHelper.getInstance(mContext).getWritableDatabase();
                byte[] SyncData = null;
                for (int synclop = 0; synclop < 1000; synclop++) {
                    try {
                        LogShow.Log_Show("","Before Sub Sync:" + MyApp.mSDF_min
                                        .format(new Date(System.currentTimeMillis())));
                        // The first request passes 0 as the log serial address; later requests
                        // pass the address taken from the previous reply.
                        SyncData = API_SyncData_fromBLE.Sync_Device(Response1, new byte[]{}, ResponseDID, "Normal", "", new byte[]{0x00}, new byte[]{118}/*Sync Data + Async Data*/, new_LogSN_Addr, mContext, false, false);
                        file_stream.writeText_continue("Info", "flow.txt", "sync_under_1000 \n", true);
                        LogShow.Log_Show("","After Sub Sync:" + MyApp.mSDF_min
                                .format(new Date(System.currentTimeMillis())));
                        if (SyncData != null) {
                            if(SyncData[GlobalVar.OffSet + 18]==(byte)0x00){
                                new_LogSN_Addr = Sync_Response.Get_SN_Addr(SyncData);
                                // Only replies with a zero byte at OffSet+18 add their count byte
                                // to GetLogQty, which is clamped at 0. A non-zero byte resets
                                // GetLogQty to 0.
                                GetLogQty += String_Byte.convertByteToInt(new byte[]{(byte) 0, SyncData[GlobalVar.OffSet + 19]});
                                if (GetLogQty < 0) {
                                    GetLogQty = 0;
                                }
                            }else{
                                GetLogQty = 0;
                            }
                            TempSync[synclop + 1] = SyncData;
                            values.put("LogSN", Integer.toString(new_LogSN_Addr));
                            W_db.update("tbDeviceList", values, "DID_Str=? and (SN_Str='00' or SN_Str='0000') ", new String[]{hexRID});
                            Data[0] = SyncData[GlobalVar.MimeType.length()+3];
                            // The two masks leave only bit 0x10, because 0x10 lies inside 0x3f. A
                            // code byte of 0x35 gives 0x10, which equals IPA_Sync and fetches
                            // again; 0x25 gives 0x00 and ends the fetching.
                            Data[0] = (byte) (Data[0] & 0x3f);
                            Data[0] = (byte) (Data[0] & 0x10);
                            file_stream.writeText_continue("Info", "flow.txt", "before Continu_Sync_Code\n", true);
                            if (Data[0] == Continu_Sync_Code[0]) {
                                file_stream.writeText_continue("Info", "flow.txt", "", true);
                                continue;
                            }
                            // no more data to sync, leave the loop after this pass
                            synclop = 1001;
                            // On the last reply the TID properties are read again and applied, and
                            // the delete-sync mark is cleared.
                            ArrayList<byte[]> ListTID_Property = API_SetProperty.GetProperty(hexRID, false, "", mContext);
                            if (ListTID_Property != null) API_PRCProcess.GetTID_Property(ListTID_Property, hexRID);
                            API_DB_Check_Write.SetDB_Mark("tbDeviceList", "NeedDel_Sync", "0", hexRID, mContext);
                            file_stream.writeText_continue("Info", "flow.txt", "", true);
                            if (IsPRC) {/*get the Device Log Qty, than do the Get Log Step*/
                                W_db.rawQuery("SELECT * FROM tbPRC_TID where DID_Str= ?", new String[]{hexRID}).getCount();
                                Cursor client_cur = W_db.rawQuery("SELECT * FROM tbClientList where DID_Str= ? and (SN_Str <>'00' and SN_Str<>'0000') ", new String[]{hexRID});
                                client_cur.getCount();
                                client_cur.close();
                                // When the lock reported TIDs, MsgQty reads them before handling
                                // the logs. Otherwise the collected replies are handled at once.
                                if(Device_response_TID_qty>0) {
                                    MsgQty(myCard, TempSync, JoinTime, ResponseDID, mMsg, Old_LogSN_Addr, now_DB_SN,mContext);
                                } else {
                                    HandleLog(TempSync, JoinTime, ResponseDID, mMsg, GlobalVar.OffSet, mContext);
                                }
                                // Adds the number of log serials covered by this run to the
                                // progress count.
                                GetLogQty += new_LogSN_Addr - Old_LogSN_Addr;
                                file_stream.writeText_continue("Info", "flow.txt", "", true);
                            } else {
                                HandleLog(TempSync, JoinTime, ResponseDID, mMsg, GlobalVar.OffSet, mContext);
                            }
                            GlobalVar.LogSN_Current = -1;
                        } else {
                            // leave the loop after this pass
                            synclop = 1001;
                            // A null reply ends the run: the ack goes out on its own thread, the
                            // tag is closed, TapAgain becomes 100, and the replies collected so
                            // far are still handled.
                            Ack_Sub_Sync(myCard);
                            file_stream.writeText_continue("Info", "flow.txt", "after ack_sync\n", true);
                            GlobalVar.BlockSync = false;
                            GlobalVar.myCard.close();
                            TapAgain = 100;
                            HandleLog(TempSync, JoinTime, ResponseDID, mMsg, GlobalVar.OffSet,mContext);
                            if (GlobalVar.ErrorStatus.equals("")) {
                                GlobalVar.ErrorStatus = "ComError";
                            }
                        }
                    } catch (Exception e) {
                        new LogException(e, "Sub_Sync");
                        GlobalVar.BlockSync = false;
                    }
                }
                // With no TIDs, the block timer is posted to the main screen handler after 5000 ms
                // and a new read is started.
                if (Device_response_TID_qty == 0) {
                    QuaretorMain_1.handler.postDelayed(nfc_communication.timerRun_Sync_Block, 5000);
                    nfc_communication.GoRead();
                    file_stream.writeText_continue("Info", "flow.txt", "run GoRead()\n", true);
                }
                file_stream.writeText_continue("Info", "flow.txt", "outside 1000\n", true);
                file_stream.writeText_continue("Info", "Timer.txt", "Sync read\n", true);
                // a TID read started above (MsgQty) ends the sync itself, with its HandleLog
                if (!IsPRC || Device_response_TID_qty == 0)
                    GlobalVar.BlockSync=false;
            }
        }).start();
    }

    /**
     * Sends message 3 to the given Handler when run.
     */
    public static class CloseRunnable implements Runnable {
        private Handler mMsg;
        public CloseRunnable(Handler Msg){
            this.mMsg=Msg;
        }
        public void run() {
            Message msg = new Message();
            msg.what = 3;
            mMsg.sendMessage(msg);
        }
    }

    public static class SynDemo {
        public synchronized void GoThread(byte[] SyncData){
        }
    }
    /**
     * On its own thread, asks the lock for TIDs up to 100 times, and stops early when the reply is
     * "GetAll" or empty. After each request it recomputes GetLogQty from the table counts, then
     * hands the collected sync replies to HandleLog. When called from Sub_Sync both integer
     * arguments hold the same serial, so with 3 TIDs, 2 clients and serial 4 the count is
     * 10-4-4=2; a negative result is clamped to 0.
     */
    private static void MsgQty(final IsoDep myCard,final byte[][] TempSync, final String JoinTime, final byte[] ResponseDID, final Handler mMsg,final int Original_db_Log_Qty, final int now_DB_SN,final Context mContext) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase W_db;
                W_db = API_DBHelper.getInstance(mContext).getWritableDatabase();
                try {
                    String TID_S = "";
                    String hexRID = String_Byte.bytArrayToHex(ResponseDID);
                    for (int attempt=0;attempt<100;attempt++) {
                        TID_S = API_PRCProcess.PRC_GetTID(Response1, hexRID, myCard, ResponseDID);
                        Cursor mCursor_PRC_TID = W_db.rawQuery("SELECT * FROM tbPRC_TID where DID_Str= ?", new String[]{hexRID});
                        int TID_qty = mCursor_PRC_TID.getCount();
                        mCursor_PRC_TID.close();
                        Cursor client_cur = W_db.rawQuery("SELECT * FROM tbClientList where DID_Str= ? and (SN_Str <> '00' and SN_Str<> '0000')", new String[]{hexRID});
                        int client_qty = client_cur.getCount();
                        client_cur.close();
                        GetLogQty = 2 * (TID_qty + client_qty) - Original_db_Log_Qty + (0 - now_DB_SN);
                        if (GetLogQty < 0) {
                            GetLogQty = 0;
                        }
                        if (TID_S.equals("GetAll") || TID_S.equals("")) {
                            file_stream.writeText_continue("Info", "log.txt", "", true);//[tag: log.txt]
                            break;
                        }
                    }
                    HandleLog(TempSync, JoinTime, ResponseDID, mMsg, GlobalVar.OffSet,mContext);
                }
                catch(Exception ex)
                {
                    new LogException(ex, "MsgQty");
                }
                // W_db is the app's shared database, which stays open
            }
        }).start();
    }
    /**
     * Sends the sync ack on a separate thread, so that Sub_Sync's loop does not wait for the tag
     * exchange; failures are only logged.
     */
    private static void Ack_Sub_Sync(final IsoDep myCard){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    API_SyncData.Sync_Ack(Response1, new byte[]{0x00}, 0);
                }
                catch(Exception ex)
                {
                    new LogException(ex, "Ack_Sub_Sync");
                }
            }
        }).start();
    }
////////////////////////////FW Update from Device_Action Class/////////////////////////////////////
    private static void FW_Update(final byte[] ResponseDID, final Handler mMsg){
        // Uploads firmware on a new thread. The file path is built from imagePhth, FW/, the first
        // four hex characters of the DID, and the model type, so DID 1A2B3C4D gives FW/1A2B/
        // followed by the model file. Message 0x01 and the StartFW state follow only when
        // ErrorStatus is still empty and the upload returned a non-empty string.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String hexRID= String_Byte.bytArrayToHex(ResponseDID);
                    file_stream.writeText_continue("Info", "StartFW.txt", "Before UploadFirmWare\n" , true);
                    GlobalVar.ErrorStatus = "";
                    String ModelTy = a_API_SetProperty.ModalTypeTable(hexRID,"file");
                    String done = DownLoadFile.UploadFirmWare(GlobalVar.imagePhth + "FW/" + hexRID.substring(0,4)+"/"+ModelTy, mMsg);
                    file_stream.writeText_continue("Info", "StartFW.txt", "After UploadFirmWare\n" , true);
                    // an upload that ended done ("") is done, even when the tap's result box has cleared its status meanwhile
                    if(GlobalVar.ErrorStatus.equals("") && !"".equals(done)) {
                        MyApp.NowState = "StartFW";
                        Message msg = new Message();
                        msg.what = 0x01;
                        mMsg.sendMessage(msg);
                    }
                } catch (IOException e) {
                    new LogException(e, "FW_Update");
                } catch (InterruptedException e) {
                    new LogException(e, "FW_Update");
                }
            }
        }).start();
    }

    /**
     * Passes each stored sync reply to Sync_Response1 in slot order, stopping at the first null
     * slot or after 200 slots. It logs each reply's count byte and hex dump first, and a failing
     * reply is logged without stopping the rest. The lock on the class keeps the Sub_Sync and
     * MsgQty threads from handling logs at the same time. BlockSync is always released at the end,
     * even when earlier code left it set.
     */
    public static void HandleLog(final byte[][] TempSync, final String JoinTime, final byte[] ResponseDID , final Handler mMsg, final int offset, final Context mContext) {
        synchronized (API_Device_Oriented.class) {
            int i = 0;
            while (i < 200) {
                if (TempSync[i] != null) {
                    file_stream.writeText_continue("Info", "logSN.txt", i + "\n", true);//[tag: log.txt]
                    file_stream.writeText_continue("Info", "logSN.txt", "LogQty: " + Integer.toString(String_Byte.convertByteToInt(new byte[]{(byte) 0, TempSync[i][GlobalVar.OffSet + 19]})) + "\n", true);
                    file_stream.writeText_continue("Info", "TempSync.txt", i + ", SyncData: " + String_Byte.bytArrayToHex_Split(TempSync[i]) + "\n", true);//[tag: log.txt]
                    try {
                        Sync_Response.Sync_Response1(TempSync[i], ResponseDID, false);
                    } catch (Exception e) {
                        new LogException(e, "HandleLog");
                        file_stream.writeText_continue("Info", "LogSN.txt", "Exception : " + e.toString() + "\n", true);
                    }
                } else break;
                i++;
            }
            GlobalVar.BlockSync = false;
        }

    }
}
