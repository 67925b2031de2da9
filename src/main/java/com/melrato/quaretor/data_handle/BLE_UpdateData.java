/*
 * Reassembles lock notifications that arrive over a BLE characteristic into whole frames and runs
 * a session with the lock as a state machine keyed on GlobalVar.ActMode. UpdateBLE_Status is the
 * entry point: an auth frame (ActMode Auth or StartFW) fills the static Response1, ResponseDID,
 * DID_Str and IsAdmin, and the later steps read them to build their replies. These steps cover
 * sync, properties, TIDs, passwords, cards, client register or suspend, renames and firmware
 * transfer. Each step stores the next outgoing frame in GlobalVar.Transfer_byte and sets a new
 * ActMode; an empty ActMode ends the session and usually closes the link. Progress and errors
 * reach the UI as Message codes sent to the MyHandler singleton.
 */
package com.melrato.quaretor.data_handle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.Message;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.wifi_prepare.Wifi_Sync;
import quaretor.wifi.gateway.Gateway_List;
import quaretor.wifi.http.http_request;

import ble_test.Main_Test;

import com.melrato.quaretor.BluetoothLeService;
import com.melrato.quaretor.ByteWrape;
import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.ParseAdvertise;
import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.adjustProtocol.SyncData;
import com.melrato.quaretor.adjustProtocol.SyncData_007;
import com.melrato.quaretor.adjustProtocol.SyncData_08;
import com.melrato.quaretor.adjustProtocol.Sync_Flow;
import com.melrato.quaretor.adjustProtocol.adjust_protocol;
import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.data_handle.ble_protocal.ble_auth_after;
import com.melrato.quaretor.data_handle.ble_protocal.ble_known_card;
import com.melrato.quaretor.data_handle.ble_protocal.ble_pairing;
import com.melrato.quaretor.data_handle.ble_protocal.client_flow;
import com.melrato.quaretor.full_sync.Param_FullSync;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.a_DeleteableListInfo;
import com.melrato.ble.quaretor.FW_UpdateForm;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateLock;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import nfc.api.API_DB_Check_Write;
import nfc.api.API_General_Fun;
import nfc.api.GlobalVar;
import nfc.api.IdoDep_Interface;
import nfc.api.Log_Service;
import nfc.api.Sync_Response;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.api.notification.NotificationMM;

/**
 * All state is static, so one session at a time runs through this class; the fields below carry
 * values from one notification frame to the next within a session.
 */
public class BLE_UpdateData
{
    /**
     * Filled from the auth frame through IdoDep_Interface.AuthRespose: Response1 is the response
     * part and ResponseDID the device id bytes. Later steps pass both to the frame builders and to
     * the client status lookups.
     */
    private static byte[] ResponseDID,Response1;
    /**
     * Hex form of ResponseDID and the key for every database query and file path built here,
     * including getDB_LogSN and getDB_TID, which read this field instead of taking an id
     * parameter.
     */
    private static String DID_Str="";
    /**
     * Compared with the byte at MimeType.length()+3 of a converted auth frame to choose between
     * the client TID branches.
     */
    private static byte[] IsTID={0x0B};
    /**
     * Held from a Register_Client reply until the Register_Finish reply, which needs both; it is
     * cleared after use.
     */
    private static byte[] tempRegisterData=null;
    /**
     * The converted Sync_1 reply. It is kept because GetTID_Qty and CheckIfSync read its status
     * bytes in later steps of the same session.
     */
    public static byte[] tempSyncData=null;
    /**
     * Set in the Sync_GetTID_DataIn step and read in the following GetTID_Done step, so the result
     * stored there comes from the previous frame.
     */
    private static byte[] tempGetTID_Result=null;
    /**
     * Device_response_LogSN is the lock's log serial, DeviceLeft_Log_Qty the count the auth frame
     * reports, and LogQty the count in one sync reply. Original_db_Log_Qty is twice the TID row
     * count taken at auth and serves as the baseline for later growth.
     */
    private static int Device_response_LogSN,DeviceLeft_Log_Qty,LogQty,Original_db_Log_Qty;
    /**
     * Totals for the progress display. stepGetLogQty adds up LogQty across Sync_1 replies and is
     * clamped at 0 if the sum wraps negative.
     */
    public static int Total_Log_Qty,GetLogQty,stepGetLogQty=0;
    private static boolean IsAdmin=false;
    /**
     * ClientQty is the byte at OffSet+18 of the sync reply. Zero leads to the log bookkeeping and
     * the pending-write checks; any other value leads to another Continue_Sync request.
     */
    public static int ClientQty=0,TapAgain;
    /**
     * Firmware file size in 192-byte packets, rounded up.
     */
    public static int PackageQty=0;
    /**
     * Packet index named in the lock's last firmware reply.
     */
    public static int NextSN_int=0;
    /**
     * Payload length taken from byte 1 of the first chunk. A frame is complete when the buffer
     * holds exactly data_length + 2 bytes.
     */
    private static int data_length;
    /**
     * The complete frame being handled. Reads of indices 2 to 4 rely on the earlier check that the
     * frame has at least 5 bytes.
     */
    private static byte[] nowGetByte;
    /**
     * Property results from GetProperty_Result; GetTID_Qty reads only the first entry.
     */
    private static ArrayList<byte[]> TID_qty;
    /**
     * Continue_AR_Update lets an auth frame without the usual status bytes proceed, and after a
     * Suspend_Client reply it triggers the OTA access update. goUpdateMsg chooses between
     * refreshing and closing the message dialog at the end of each frame.
     */
    public static boolean Continue_AR_Update = false, goUpdateMsg=true;
    /**
     * Reset at each call of UpdateBLE_Status, so SyncData_08.SetMoliDB runs at most once per
     * notification when a firmware transfer completes.
     */
    private static boolean BlockMoliDB=false;
    /**
     * Cleared once the Sync_Only time limit in CheckIfSync is exceeded; after that, CheckIfSync no
     * longer continues syncing until the auth step sets it again.
     */
    private static boolean goSync=true;
    /**
     * True until CheckIfSync first sees the sync flag in a session. At that point the time is
     * stored in getTime_goSync and the 10-second limit is measured from it.
     */
    private static boolean RecordTime=true;
    private static long getTime_goSync;
    /**
     * Posted with a 5-second delay by CheckIfSync to drop the link after the time-limit message.
     */
    private static Runnable task_close = new Runnable() {
        @Override
        public void run() {
            PureControl.getInstance(MyApp.mContext).OnDisconnectClick("Exception");
        }
    };

    /**
     * Handles one characteristic notification. Chunks are appended to GlobalVar.Get_byte until a
     * whole frame is present. The frame is then matched against fixed status patterns and
     * dispatched on GlobalVar.ActMode; the chosen branch parses it, updates the database and
     * queues the next frame in Transfer_byte. Finally the buffer is cleared, and either the
     * service is re-armed for the next reply or the connection is closed. Nothing happens while
     * GlobalVar.goFlow is false.
     */
    public static void UpdateBLE_Status(final BluetoothGattCharacteristic characteristic, final BluetoothGatt bluetoothGatt, final String ble_Comm, final String commTag,
                                        BluetoothAdapter bluetoothAdapter, String pairingTag,
                                        Context context, ParseAdvertise.Advertise_Str advertise_str,
                                        BluetoothLeService mBluetoothLeService) {
        // Read once, so every step below sees the same chunk bytes.
        final byte[] inputData = characteristic.getValue();
        BlockMoliDB=false;
        LogShow.Log_Show("Auth Check", "UpdateBLE_Status Start");
        file_stream.writeText_continue("Info", "log.txt", "write GlobalVar.MonitorCount: " + Integer.toString(GlobalVar.MonitorCount) + "\n", true);
        // ClearReturnStatus sets goFlow to false, which turns every following notification into a
        // no-op until goFlow is set again.
        if (GlobalVar.goFlow) {
            byte[] tempByte;
            // A partial frame is waiting, so the old buffer and then the new chunk are copied into
            // a fresh array of their combined length. For example, 20 buffered bytes plus a 6-byte
            // chunk give a 26-byte buffer.
            if (GlobalVar.Get_byte != null) {
                tempByte = GlobalVar.Get_byte;
                GlobalVar.Get_byte = new byte[(tempByte.length + inputData.length)];

                for (int i = 0; i < (tempByte.length + inputData.length); i++) {
                    if (i < tempByte.length)
                        GlobalVar.Get_byte[i] = tempByte[i];
                    else
                        GlobalVar.Get_byte[i] = inputData[i - tempByte.length];
                }
            } else {
                // The first chunk must carry at least the two header bytes, because byte 1 gives
                // the payload length. A shorter chunk is dropped without starting a frame.
                if (inputData == null || inputData.length < 2)
                    return;
                GlobalVar.Get_byte = inputData;
                // For example, a second byte of 0x14 gives data_length 20, so the frame is
                // complete at 22 bytes.
                data_length = (int) String_Byte.BytesToInt(new byte[]{0, 0, 0, inputData[1]});
            }
            file_stream.writeText_continue("Info", "ble_Qty.txt", "GlobalVar.ActMode: " + GlobalVar.ActMode + "\n", true);
            // In this mode every chunk, partial or not, goes straight to PairingFinish with the
            // whole buffer so far, and nothing below runs.
            if (GlobalVar.ActMode.equals("PairingFinish")) {
                new ble_pairing().PairingFinish(DID_Str, GlobalVar.Get_byte, context);
                return;
            }
            // While syncing, each chunk sends UI message 3 without closing the link;
            // CloseConnect_Msg sends it only for an admin or a Client_Sync command. A FW_Update
            // command skips this.
            if (GlobalVar.ActMode.equals("Sync_1")) {
                try {
                    if(!GlobalVar.ble_Comm.equals("FW_Update"))
                        CloseConnect_Msg(3, false, context);
                } catch (Exception e) {
                    new LogException(e);
                }
            }

            // Only an exact length match completes the frame. Until then the method returns with
            // the chunk kept in the buffer.
            if (GlobalVar.Get_byte.length == (data_length + 2)) {
                // The header and the bytes at indices 2 to 4 must exist for the checks below, so a
                // shorter frame is treated as a link error.
                if (GlobalVar.Get_byte.length < 5) {
                    GlobalVar.Get_byte = null;
                    BLE_Exception();
                    return;
                }
                GlobalVar.ble_Done=true;

                // A new command queued during this session takes precedence: the link is dropped
                // before this frame is processed.
                if (GlobalVar.New_ble_Comm != null && !GlobalVar.New_ble_Comm.equals("")) {
                    PureControl.getInstance(context).OnDisconnectClick("BLE_Update Extra_Sync");
                    return;
                }

                LogShow.Log_Show("Auth Check", "Before nowCount: " );
                // A complete reply arrived, so the monitoring counters start again from zero.
                PureControl.nowCount = 0;
                GlobalVar.MonitorCount = 0;
                nowGetByte = GlobalVar.Get_byte;
                // Closes the unlock timing begun in unlock_start and logs the elapsed
                // milliseconds.
                GlobalVar.unlock_end = System.currentTimeMillis();
                file_stream.writeText_continue("Info1", "unlock_time.txt", "Unlock time: " + Long.toString(GlobalVar.unlock_end - GlobalVar.unlock_start) + "\n", true);
                // An empty command means the test screen drives the link. The reply is reported
                // and the next test connection is scheduled after ConnectCycleValue seconds, with
                // no protocol handling.
                if (GlobalVar.ble_Comm.equals("")) {
                    Main_Test.RefreshUI_BLE_Test rrUI = new Main_Test.RefreshUI_BLE_Test("GetResponse", true);
                    Main_Test.mHandler_Status_BLE_Test.post(rrUI);
                    Main_Test.mHandler_KeepConnect_BLE_Test.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PureControl BLE_Control = new PureControl(MyApp.mContext);
                            BLE_Control.OnBLE_Test();
                        }
                    }, Main_Test.ConnectCycleValue * 1000);
                    return;
                }

                // Status patterns in bytes 2 to 4, and for some also bytes 0 and 1, are checked
                // before ActMode. Each matched pattern below, except the one with byte 2 = 0x06,
                // ends handling of this frame.
                if (nowGetByte[2] == 0x00 && nowGetByte[3] == 0x02 && nowGetByte[4] == 0x10) {
                    GlobalVar.Continue_Link = false;
                    return;
                }

                GlobalVar.Continue_OtherLink = true;
                // For this pattern the frame is handed to OnLargeClick and nothing else runs.
                if (nowGetByte[2] == 0x01 && nowGetByte[3] == 0x02 && nowGetByte[4] == 0x03) {
                    PureControl BLE_Control = new PureControl(context);
                    BLE_Control.OnLargeClick(null);
                    return;
                } else if (nowGetByte[0] == (byte) 0xA2 && nowGetByte[1] == 0x03 && nowGetByte[2] == 0x0E) {

                    new ble_auth_after().Denounced(ResponseDID, context);
                    return;
                } else if (nowGetByte[0] == (byte) 0xA2 && nowGetByte[1] == 0x03 && nowGetByte[2] == 0x02 && GlobalVar.GoScan < 2) {
                    // Captured before the disconnect so that the delayed rescan reuses the current
                    // command.
                    final String nowCom = GlobalVar.ble_Comm;

                    PureControl.getInstance(context).OnDisconnectClick("Wtong Protocol");
                    Log_Service.mHandler_ScanBLE.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new ClearGlobal_Var();
                            PureControl.nowCount = 0;
                            GlobalVar.GoScan++;
                            GlobalVar.ManualLock = true;
                            // API level 21 and later use AutoScan_21; earlier versions use
                            // AutoScan.
                            if (Build.VERSION.SDK_INT >= 21)
                                new AutoScan_21(true, GlobalVar.OpenLock_DID, nowCom);
                            else
                                new AutoScan(true, GlobalVar.OpenLock_DID, nowCom);
                        }
                    }, 3000);
                    return;
                } else if (nowGetByte[2] == 0x06 && nowGetByte[3] != 5 && nowGetByte[4] != 0x06) {
                    Show_Msg(9);
                    if (nowGetByte[3] == 0x02 && nowGetByte[4] == 0x02) {
                        AutoNotify(true);
                        GlobalVar.ManualLock = false;
                        String_Byte.bytArrayToHex_Split(nowGetByte);
                        Auth_data.AuthFinish_Parsing(nowGetByte, new byte[]{0}, DID_Str, context);
                        ClearReturnStatus();
                    }
                }

                // From here the frame goes through the ActMode dispatch, and IncreaseSN is reset
                // to zero.
                goUpdateMsg=true;
                file_stream.writeText_continue("Info", "ble_write.txt", "get all data: \n", true);
                GlobalVar.IncreaseSN = 0;
                file_stream.writeText_continue("Info", "IncreaseSN.txt", "GetAll Data:" + Integer.toString(GlobalVar.IncreaseSN) + "\n", true);
                // Pairing returns the device id string that later steps use as DID_Str.
                if (GlobalVar.ActMode.equals("Pairing")) {
                    DID_Str = new ble_pairing().PairingFlow(ble_Comm, pairingTag, advertise_str, context, nowGetByte);
                } else if (!GlobalVar.ActMode.equals("Auth") && !GlobalVar.ActMode.equals("StartFW")) {
                    // Any GPS unlock is finished first, so that AutoNotify below finds its flag at
                    // 2 and shows the GPS notification.
                    if (GlobalVar.ActMode.equals("AuthFinish")) {
                        SetGPS_Flag(true);
                        try {
                            // Only bytes 3,4 = 02,02 or 02,01 are handled. With 02,02 and byte 2
                            // not 0x01 a lock notification is raised; with byte 2 = 0x01 the
                            // client is denounced instead.
                            if ((nowGetByte[3] == 0x02) && (nowGetByte[4] == 0x02 || nowGetByte[4] == 0x01)) {
                                if (nowGetByte[4] == 0x02&&nowGetByte[2]!=0x01)
                                    AutoNotify(false);

                                if (nowGetByte[3] == 0x02&&nowGetByte[4] == 0x02&&nowGetByte[2]==0x01) {
                                    new ble_auth_after().Denounced_Client(context);
                                    return;
                                } else {
                                    // An admin gets no parsing here. Its AdminSync flag is set and
                                    // a silent background sync of the same lock is posted for 2
                                    // seconds later, but only when the lock is in the LockMac
                                    // list.
                                    if (IsAdmin) {
                                        GlobalVar.ble_Done = true;
                                        GlobalVar.Sync_silent = DID_Str;
                                        int pos = MyApp.LockMac.DID_Str.indexOf(DID_Str);
                                        if (pos > -1) {
                                            MyApp.LockMac.AdminSync.set(pos, 1);
                                            Log_Service.mHandler_ClientSync.postDelayed(new AdminSync(DID_Str), 2000);
                                        }
                                    } else {
                                        Auth_data.AuthFinish_Parsing(nowGetByte, new byte[]{0}, DID_Str, context);
                                    }
                                }
                            }
                            // Reached after either branch except Denounced_Client, so the session
                            // closes at the end of this call unless a later step sets a mode.
                            GlobalVar.ActMode = "";
                        } catch (Exception ec) {
                            BLE_Exception();
                            new LogException(ec);
                        }
                    } else if (GlobalVar.ActMode.equals("Sync_1")) {
                        // An unlock closes the link and sends message 3 as soon as the sync reply
                        // arrives.
                        if (GlobalVar.ble_Comm.equals("Unlock") || GlobalVar.ble_Comm.equals("AutoUnlock"))
                            CloseConnect_Msg(3, true, context);
                        file_stream.writeText_continue("Info1", "UnlockTime.txt", "Unlock Done: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                        // These status bytes ask for the second sync stage, built by the
                        // protocol-7 builder or the older one according to DeviceProtocol.
                        if (nowGetByte[3] == 0x05 && (nowGetByte[4] == 0x0E || nowGetByte[4] == 0x03)) {
                            if (GlobalVar.DeviceProtocol >= 7)
                                SyncData_007.Sync_2nd(DID_Str, context);
                            else
                                SyncData.Sync_2nd(DID_Str, context);
                        }
                        // Stored in the field so that GetTID_Qty and CheckIfSync can use this
                        // reply in later steps. A null result skips the step and leaves ActMode at
                        // Sync_1.
                        tempSyncData = adjust_protocol.NFCtoBLE_Sync(nowGetByte);
                        if (tempSyncData != null) {
                            // Firmware commands leave the sync here. With the low-battery flag set
                            // to "1", message 89 is shown and the update stops; otherwise the
                            // first firmware frame is queued and ActMode becomes FW_First.
                            if (GlobalVar.ble_Comm.equals("FW_Update") || GlobalVar.ble_Comm.equals("Command_FW_Keep")) {
                                if (Infos.singleton().getBatt_Low(DID_Str).equals("1")) {
                                    Show_Msg(89);
                                    return;
                                } else {
                                    GlobalVar.Transfer_byte = ByteWrape.BLE_Send(FW_Update(DID_Str));
                                    GlobalVar.ActMode = "FW_First";
                                }
                            } else {
                                // Indices OffSet+18 and OffSet+19 are read below, so the reply
                                // must be longer than OffSet+19 bytes.
                                if (tempSyncData.length <= GlobalVar.OffSet + 19) {
                                    GlobalVar.Get_byte = null;
                                    BLE_Exception();
                                    return;
                                }
                                // Java bytes are signed, so values of 0x80 and above give a
                                // negative ClientQty, which still counts as non-zero.
                                ClientQty = tempSyncData[GlobalVar.OffSet + 18];
                                file_stream.writeText_continue("Info", "ble_Qty.txt", "ClientQty=" + "0" + ", GetLogQty: " + Integer.toString(GetLogQty) + "\n", true);
                                Sync_Flow.Sync_FlowAdjust(tempSyncData, ResponseDID, Device_response_LogSN, ClientQty, context);
                                if (ClientQty == 0) {
                                    Device_response_LogSN = Sync_Response.Get_SN_Addr(tempSyncData);
                                    // The high byte is given as 0, so the count comes only from
                                    // the byte at OffSet+19.
                                    LogQty = String_Byte.convertByteToInt(new byte[]{0, tempSyncData[GlobalVar.OffSet + 19]});

                                    if (LogQty > 0) {
                                        stepGetLogQty += LogQty;
                                        // Guards the running sum against wrapping below zero.
                                        if (stepGetLogQty < 0)
                                            stepGetLogQty = 0;
                                        // Saves the lock's log serial so that getDB_LogSN returns
                                        // it next time. Admins have one row per FID, so the FID is
                                        // part of the filter.
                                        if (Device_response_LogSN > 0) {
                                            ContentValues values = new ContentValues();
                                            values.put("LogSN", Integer.toString(Device_response_LogSN));
                                            if (IsAdmin)
                                                Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, Infos.singleton().getFid()}, context, false, values, "tbDeviceList");
                                            else
                                                Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{DID_Str}, context, false, values, "tbDeviceList");
                                        }
                                    }

                                    // The checks below run in order. Any branch that queues a
                                    // frame replaces the Transfer_byte set before it, so a pending
                                    // password, card or property write takes the place of a
                                    // request queued by Continue_Sync.
                                    if (API_DB_Check_Write.Check_ContinueSync(DID_Str, context))
                                        Continue_Sync(context);
                                    if (API_DB_Check_Write.Check_AddPassword(DID_Str, context)){
                                        byte[] outByte;
                                            // Protocols below 10 get the plain password frame; 10
                                            // and above get the encrypted one, which also takes
                                            // Response1. temp_Password is cleared once it has been
                                            // used.
                                            if(GlobalVar.DeviceProtocol<10)
                                                outByte = a_Password_BLE_way.Password_BLE_In(a_Password_BLE_way.temp_Password, DID_Str, context, false);
                                            else
                                                outByte = a_Password_BLE_way.Password_BLE_In_Encrypt(Response1, a_Password_BLE_way.temp_Password, DID_Str, context, false);
                                            a_Password_BLE_way.temp_Password = null;
                                        GlobalVar.Transfer_byte = ByteWrape.BLE_Send(outByte);
                                        GlobalVar.ActMode = "Password_Done";
                                    }else if (API_DB_Check_Write.Check_KnownCard(DID_Str)){
                                        byte[] outByte;
                                        // Below protocol 9 no card frame is built, and a null
                                        // frame is passed on to BLE_Send.
                                        if(GlobalVar.DeviceProtocol<9)
                                            outByte=null;
                                        else
                                            outByte = new ble_known_card().pass_known_card(Response1, DID_Str, context);

                                        GlobalVar.Transfer_byte = ByteWrape.BLE_Send(outByte);
                                        GlobalVar.ActMode = "KnownCard_Done";
                                    }
                                    else if (API_DB_Check_Write.Check_Param(DID_Str, context)) {
                                        byte[] outByte = a_API_SetProperty.SetProperty(DID_Str, context, false);
                                        GlobalVar.ActMode = "Sync_1_SetProperty";
                                        GlobalVar.Transfer_byte = ByteWrape.BLE_Send(outByte);
                                        String sharedGW = API_DB_Check_Write.Check_Gateway(DID_Str);
                                        if (!sharedGW.equals("")) {
                                            new Wifi_Sync().Wifi_AddLock_Gateway(DID_Str, "", null, sharedGW, context);
                                        }
                                    } else {
                                        // Nothing is pending. A client sync lets CheckIfSync
                                        // decide whether to continue; any other command reads the
                                        // lock properties next.
                                        if (GlobalVar.ble_Comm.equals("Client_Sync"))
                                            CheckIfSync(tempSyncData, ble_Comm, context);
                                        else {
                                            byte[] outByte = a_API_SetProperty.GetProperty(DID_Str, false, "", context, false);
                                            GlobalVar.ActMode = "Sync_1_GetProperty";
                                            GlobalVar.Transfer_byte = ByteWrape.BLE_Send(outByte);
                                        }
                                    }
                                } else
                                    Continue_Sync(context);
                            }
                        }
                    } else if (GlobalVar.ActMode.equals("Password_Done")) {
                        // The password reply is recorded against the stored log serial. While more
                        // passwords wait, syncing continues; otherwise ActMode stays Password_Done
                        // for the next reply.
                        int N_logSN = getDB_LogSN(Infos.singleton().getFid(), IsAdmin, context);
                        a_Passwrd_Client.Pass_Response(Response1, ResponseDID, N_logSN, nowGetByte, context, nowGetByte);

                        if (API_DB_Check_Write.Check_AddPassword(DID_Str, context))
                            Continue_Sync(context);
                        else
                            GlobalVar.ActMode = "Password_Done";
                    }else if (GlobalVar.ActMode.equals("KnownCard_Done")) {
                        // Same pattern as Password_Done: syncing continues while Check_KnownCard
                        // is true; otherwise the mode stays KnownCard_Done.
                        int N_logSN = getDB_LogSN(Infos.singleton().getFid(), IsAdmin, context);
                        new ble_known_card().KnownCard_Response(Response1, ResponseDID, N_logSN, nowGetByte, context);
                        if (API_DB_Check_Write.Check_KnownCard(DID_Str))
                            Continue_Sync(context);
                        else
                            GlobalVar.ActMode = "KnownCard_Done";
                    } else if (GlobalVar.ActMode.equals("Sync_1_GetProperty")) {
                        // The property reply is parsed into TID_qty, the log totals are
                        // recomputed, and TID data is requested, which starts the GetTID loop.
                        file_stream.writeText_continue("Info1", "UnlockTime.txt", "Unlock Done: " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                        byte[] tempParam = adjust_protocol.NFCtoBLE_Sync(nowGetByte);
                        TID_qty = a_API_SetProperty.GetProperty_Result(tempParam, DID_Str, false, "", context);
                        GetTID_Qty(tempSyncData, DID_Str, context);

                        GlobalVar.Transfer_byte = ByteWrape.BLE_Send(a_PRC_GetTID.GetTID_DataIN(Response1));
                        GlobalVar.ActMode = "Sync_GetTID_DataIn";
                        // A diagnose read also cancels its pending clear timer and moves the
                        // gateway diagnose to stage 2.
                        if (GlobalVar.ble_Comm.equals("Diagnose_Read")) {
                            a_DeleteableListInfo.handler_Timing_Diagnose.removeCallbacks(a_DeleteableListInfo.timer_ClearDiagnose);
                            a_DeleteableListInfo.Diagnose_DID = DID_Str;
                            a_DeleteableListInfo.StartGW_Diagnose(2);
                        }
                    } else if (GlobalVar.ActMode.equals("Sync_1_SetProperty")) {
                        // Byte 2 = 0x00 accepts the property write; any other value ends the
                        // session.
                        if (nowGetByte[2] == 0x00) {
                            new LogShow().Log_Show_Warm("Sync_1_SetProperty", "nowGetByte[2]");

                            // Diagnose_Only stops here. The command is restored from the
                            // parameter, the Wi-Fi scan view is refreshed and ParamSync is
                            // cleared. The gateway diagnose then starts with a 3-minute (180000
                            // ms) clear timer, internet access is tested, and the link is closed.
                            if (GlobalVar.ble_Comm.equals("Diagnose_Only")) {
                                GlobalVar.ble_Diagnos="Diagnose_Only";
                                GlobalVar.ble_Comm=ble_Comm;

                                CoreDB.RefreshUI rrUI = new CoreDB.RefreshUI("WifiScan", true);
                                MyApp.handler_event_UI.post(rrUI);
                                GlobalVar.ActMode = "";

                                ContentValues cv = new ContentValues();
                                cv.put("ParamSync", "0");
                                Infos.singleton().W_db_Open("Update", "DID_Str= ? ", new String[]{DID_Str}, context, false, cv, "tbModalParam");

                                a_DeleteableListInfo.Diagnose_DID = DID_Str;
                                a_DeleteableListInfo.StartGW_Diagnose(1);
                                a_DeleteableListInfo.handler_Timing_Diagnose.removeCallbacks(a_DeleteableListInfo.timer_ClearDiagnose);
                                a_DeleteableListInfo.handler_Timing_Diagnose.postDelayed(a_DeleteableListInfo.timer_ClearDiagnose, 3*60*1000);
                                new Wifi_Sync().Wifi_TEST_INTERNET(DID_Str,"",null,context);
                                CloseConnect_Msg(2, true, context);
                                return;
                            }
                            // On the normal path the write result is recorded and the properties
                            // are then read back.
                            new Param_FullSync().GetParam(DID_Str);
                            byte[] tempParam = adjust_protocol.NFCtoBLE_Sync(nowGetByte);
                            a_API_SetProperty.SetProperty_Result(tempParam, DID_Str, context);

                            byte[] outByte = a_API_SetProperty.GetProperty(DID_Str, false, "", context, false);
                            GlobalVar.ActMode = "Sync_1_GetProperty";
                            GlobalVar.Transfer_byte = ByteWrape.BLE_Send(outByte);
                        } else
                            GlobalVar.ActMode = "";
                    } else if (GlobalVar.ActMode.equals("Sync_GetTID_DataIn")) {
                        // Kept in the field because the GetTID_Done step stores this reply rather
                        // than its own.
                        tempGetTID_Result = adjust_protocol.NFCtoBLE_Sync(nowGetByte);
                        byte[] temp = a_PRC_GetTID.GetTID_FinishDataIn(tempGetTID_Result);

                        // A null frame means no more TID data is to be fetched, so the flow
                        // returns to CheckIfSync.
                        if (temp != null) {
                            GlobalVar.Transfer_byte = ByteWrape.BLE_Send(temp);
                            GlobalVar.ActMode = "GetTID_Done";
                        } else
                        {
                            CheckIfSync(tempSyncData, ble_Comm, context);
                        }
                    } else if (GlobalVar.ActMode.equals("GetTID_Done")) {
                        byte[] getTemp = adjust_protocol.NFCtoBLE_Sync(nowGetByte);
                        // Stores the TID data from the previous step, then recomputes the expected
                        // log count from the new TID row count.
                        a_PRC_GetTID.GetTID_Result(tempGetTID_Result, ResponseDID, context);
                        int N_logSN = getDB_LogSN(Infos.singleton().getFid(), IsAdmin, context);
                        int TID_Qty = getDB_TID(context);
                        // Worked example: stepGetLogQty 3, 5 TID rows now (10) against an
                        // Original_db_Log_Qty of 6, lock serial 40 and stored serial 35 give 3 +
                        // (10 - 6) + (40 - 35) = 12.
                        GetLogQty = stepGetLogQty + ((TID_Qty * 2 - Original_db_Log_Qty) + (Device_response_LogSN - N_logSN));

                        // Loops back to Sync_GetTID_DataIn so that the next TID data request is
                        // sent. The loop ends there when GetTID_FinishDataIn returns null.
                        byte[] temp = a_PRC_GetTID.GetTID_DataIN(Response1);
                        GlobalVar.Transfer_byte = ByteWrape.BLE_Send(temp);

                        GlobalVar.ActMode = "Sync_GetTID_DataIn";
                        GoUpdate_Msg();
                    } else if (GlobalVar.ActMode.equals("Register_Client")) {
                        // Only a reply with bytes 3,4 = 04,04 is taken; any other reply leaves
                        // ActMode at Register_Client for the next frame. With byte 2 = 0x0E,
                        // registration ends once the temporary data is stored.
                        if (nowGetByte[3] == 0x04 && nowGetByte[4] == 0x04) {
                            tempRegisterData = adjust_protocol.NFCtoBLE_Sync(nowGetByte);
                            GlobalVar.ErrorStatus = Client_Register.Register_TempData(tempRegisterData, DID_Str, context);
                            if (nowGetByte[2] != 0x0E) {
                                GlobalVar.Transfer_byte = ByteWrape.BLE_Send(Client_Register.RegisterFinish_In(DID_Str));
                                GlobalVar.ActMode = "Register_Finish";
                            } else
                                GlobalVar.ActMode = "";
                        }
                    } else if (GlobalVar.ActMode.equals("Register_Finish")) {
                        // Needs both this reply and tempRegisterData from the Register_Client
                        // step; the held data is dropped afterwards.
                        if (nowGetByte[3] == 0x04 && (nowGetByte[4] == 0x05||nowGetByte[4] == 0x09)) {
                            byte[] tempGet = adjust_protocol.NFCtoBLE_Sync(nowGetByte);
                            GlobalVar.ErrorStatus = Client_Register.RegisterFinish_Result(tempGet, tempRegisterData, DID_Str, context);
                            tempRegisterData=null;
                            GlobalVar.ActMode = "";
                        }
                    } else if (GlobalVar.ActMode.equals("Update_Client")) {
                        // A reply with 04,06 or 04,0A finishes the access update; other replies
                        // keep the mode.
                        if (nowGetByte[3] == 0x04 && (nowGetByte[4] == 0x06||nowGetByte[4] == 0x0A)) {
                            GlobalVar.ErrorStatus=Client_Register.Update_Finish(adjust_protocol.NFCtoBLE_Sync(nowGetByte),DID_Str,context);

                            GlobalVar.ActMode="";
                        }
                    } else if (GlobalVar.ActMode.equals("Suspend_Client")) {
                        // Lock and user names from a matching suspend reply are stored, and for a
                        // non-admin the SuspendSync mark is cleared.
                        if (nowGetByte[3] == 0x04 && nowGetByte[2] == 0x00 && (nowGetByte[4] == 0x08 ||nowGetByte[4]==0x0B)) {
                            API_General_Fun.GetAdminLockNM(adjust_protocol.NFCtoBLE_Sync(nowGetByte), DID_Str, context, false, true,"","");
                            if (!IsAdmin) {
                                ContentValues values = new ContentValues();
                                values.put("SuspendSync", "0");
                                Infos.singleton().W_db_Open("Update", "DID_Str= ? ", new String[]{DID_Str}, context, false, values, "tbClientList");
                            }
                        }

                        // When Continue_AR_Update let the auth step through, the flag is consumed
                        // here. An OTA access update is queued only if the client status is
                        // OTA_Update; every other case ends the session.
                        if (Continue_AR_Update) {
                            Continue_AR_Update = false;
                            byte[] getTemp = adjust_protocol.NFCtoBLE_Sync(nowGetByte);
                            byte[] outByte;
                            try {//================== Make Update flow =======================
                                switch (API_DB_Check_Write.Check_Status(ResponseDID, context)) {
                                    case "OTA_Update":
                                        outByte = Client_Register.UpdateAccessDataIn(getTemp, Response1, DID_Str, context);
                                        GlobalVar.ActMode = "Update_Client";
                                        GlobalVar.Transfer_byte = ByteWrape.BLE_Send(outByte);
                                        break;
                                    default:
                                        GlobalVar.ActMode = "";
                                        break;
                                }
                            } catch (Exception ec) {
                                new LogException(ec);
                            }
                        } else
                            GlobalVar.ActMode = "";
                    } else if (GlobalVar.ActMode.equals("FW_First")) {
                        byte[] getTemp = adjust_protocol.NFCtoBLE_Sync(nowGetByte);

                        // Command_FW_Keep passes IsHead false; other firmware commands pass true
                        // on this first step.
                        if (GlobalVar.ble_Comm.equals("Command_FW_Keep"))
                            GlobalVar.Transfer_byte = ByteWrape.BLE_Send(FW_GetResponse(getTemp, false));
                        else
                            GlobalVar.Transfer_byte = ByteWrape.BLE_Send(FW_GetResponse(getTemp, true));

                        // nothing to send (the update refused): the session ends
                        GlobalVar.ActMode = GlobalVar.Transfer_byte == null ? "" : "FW_Run";
                    } else if (GlobalVar.ActMode.equals("FW_Continue") || GlobalVar.ActMode.equals("FW_Run")) {
                        // Each reply names the next packet. FW_GetResponse reads that packet from
                        // the file and, on completion, sets ble_Comm to FW_Done.
                        file_stream.writeText_continue("Info", "ble_write.txt", "FW_getNotify_Str: " + String_Byte.bytArrayToHex_Split(nowGetByte) + "\n", true);
                        GlobalVar.Transfer_byte = ByteWrape.BLE_Send(FW_GetResponse(adjust_protocol.NFCtoBLE_Sync(nowGetByte), false));
                        // the lock has taken the whole file: the session ends
                        GlobalVar.ActMode = GlobalVar.ble_Comm.equals("FW_Done") ? "" : "FW_Continue";
                    } else if (GlobalVar.ActMode.equals("ChangeNM_Result")) {
                        // On success the UR_NM_Sync mark is cleared, and OtherAction queues the
                        // next pending name change, if any, which sets ActMode again.
                        if (nowGetByte[2] == 0x00) {
                            API_DB_Check_Write.SetDB_Mark("tbDeviceList", "UR_NM_Sync", "0", DID_Str, context);
                            GlobalVar.ErrorStatus="ChangeNM_OK";
                            GlobalVar.ActMode = "";
                            OtherAction(API_DB_Check_Write.Check_Status(ResponseDID, context), DID_Str, context);
                        }
                    } else if (GlobalVar.ActMode.equals("ChangeLockNM_Result")) {
                        // On success the lock-name mark is cleared and a pending server request
                        // carries the new lock name together with the firmware version.
                        // OtherAction then queues any further change.
                        if (nowGetByte[2] == 0x00) {
                            API_DB_Check_Write.SetDB_Mark("tbDeviceList", "LockNM_Sync", "0", DID_Str, context);
                            GlobalVar.ErrorStatus="LockNM_OK";
                            GlobalVar.ActMode = "";
                            String FirmwareV = Infos.singleton().getFW_Version(DID_Str);
                            String UserM = Infos.singleton(context).getLockNameByDID(DID_Str);

                            Request_UpdateLock request_updateLock = new Request_UpdateLock(context, DID_Str, UserM, FirmwareV);
                            PendingRequestMaker.singleton(context).put(request_updateLock);

                            OtherAction(API_DB_Check_Write.Check_Status(ResponseDID, context), DID_Str, context);
                        }
                    }
                }
                else//Auth flow
                {
                    // A new auth reply starts a session, so the CheckIfSync time limit is
                    // re-armed.
                    goSync=true;
                    RecordTime=true;
                    // Marks a pending GPS unlock as handled without finishing it; the AuthFinish
                    // step finishes it.
                    SetGPS_Flag(false);
                    try {
                        // These values are reused by every later step of the session.
                        Response1 = IdoDep_Interface.AuthRespose(nowGetByte, "Response", false, context, true, true);
                        ResponseDID = IdoDep_Interface.AuthRespose(nowGetByte, "DID", false, context, true, true);
                        DID_Str = String_Byte.bytArrayToHex(ResponseDID);
                        IsAdmin = Infos.singleton().IsAdmin(DID_Str);
                        // Bytes 2,3,4 = 20,02,01 report an expired login; handling still reaches
                        // the trailing checks below.
                        if (nowGetByte[3] == 0x02 && nowGetByte[4] == 0x01 && nowGetByte[2] == 0x20)
                            new ble_auth_after().login_expire();
                        else if (IsAdmin && (GlobalVar.ble_Comm.equals("Unlock") || GlobalVar.ble_Comm.equals("AutoUnlock"))) {
                            if (nowGetByte[3] == 0x02 && (nowGetByte[4] == 0x01 || nowGetByte[4] == 0x08)) {
                                if (nowGetByte[2] == 0x0E) {
                                    new ble_auth_after().Denounced(ResponseDID, context);
                                    return;
                                } else {
                                    new ble_auth_after().Auth_Finish(Response1, ResponseDID, context);
                                }
                            }
                        }
                        else if (nowGetByte[3] == 0x02 && nowGetByte[4] == 0x01&&nowGetByte[2] == 0x01) {
                            new ble_auth_after().WrongDID();
                            return;
                        }
                        else {
                            // Other replies proceed only with status 02,01 or 02,08, or when
                            // Continue_AR_Update is set.
                            if ((nowGetByte[3] == 0x02 && (nowGetByte[4] == 0x01 || nowGetByte[4] == 0x08))
                                    || Continue_AR_Update) {
                                Response1 = IdoDep_Interface.AuthRespose(nowGetByte, "Response", false, context, true, true);
                                ResponseDID = IdoDep_Interface.AuthRespose(nowGetByte, "DID", false, context, true, true);
                                DID_Str = String_Byte.bytArrayToHex(IdoDep_Interface.AuthRespose(nowGetByte, "DID", false, context, true, true));

                                byte[] tempGet = adjust_protocol.NFCtoBLE_Sync(nowGetByte);
                                byte[] data = new byte[2];
                                // Two bytes after the mime type hold the remaining log count. With
                                // a MimeType length of 10, they are indices 98 and 99 of the
                                // converted reply.
                                data[0] = tempGet[GlobalVar.MimeType.length() + 7 + 81];
                                data[1] = tempGet[GlobalVar.MimeType.length() + 7 + 82];
                                DeviceLeft_Log_Qty = (int) String_Byte.BytesToInt(new byte[]{0, 0, data[0], data[1]});

                                // Twice the current TID row count becomes the baseline that
                                // GetLogQty later subtracts.
                                int TID_Qty = getDB_TID(context);
                                Original_db_Log_Qty = TID_Qty * 2;
                                String Client_Status = API_DB_Check_Write.Check_Status(ResponseDID, context);
                                IsAdmin = Infos.singleton().IsAdmin(DID_Str);
                                // An admin is either denounced on byte 2 = 0x0E or goes straight
                                // to Continue_Sync.
                                if (IsAdmin) {
                                    if (nowGetByte[2] == 0x0E) {
                                        new ble_auth_after().Denounced(ResponseDID, context);
                                        return;
                                    } else
                                        Continue_Sync(context);
                                } else {
                                    // For a client, the status byte after the mime type decides.
                                    // 0x0E denounces, and IsTID or 0x00 drive the TID exchange
                                    // when the status is Client_Send_TID. After that, pending
                                    // suspend, OTA update and the sync commands are tried in that
                                    // order.
                                    if(tempGet[GlobalVar.MimeType.length()+3]==0x0E){
                                        new ble_auth_after().Denounced_Client(context);
                                        return;
                                    }else if(Client_Status.equals("Client_Send_TID"))
                                    {
                                        if(tempGet[GlobalVar.MimeType.length()+3]==IsTID[0])//If client get IsTID.
                                            new client_flow().IsTID_Flow(tempGet,DID_Str,context);
                                        else if(tempGet[GlobalVar.MimeType.length()+3]==0x00)
                                        {
                                            GlobalVar.ble_Done=true;
                                            byte[] tempTID_Done=new client_flow().ImTID_DeviceNormal(DID_Str,nowGetByte,context);
                                            // A non-null result replaces Response1, so later
                                            // frames of the session use it.
                                            if(tempTID_Done!=null)
                                                Response1=tempTID_Done;
                                        }
                                    }else if(API_DB_Check_Write.Check_ClientSuspend(DID_Str)!=null)//Dealing Suspend/Restore flow.
                                        new client_flow().Suspend_Restore(Client_Status,Response1,DID_Str);
                                    else if (Client_Status.equals("OTA_Update"))
                                        new client_flow().Update_OTA(tempGet, Response1, DID_Str, context);
                                    else {
                                        if(tempGet[GlobalVar.MimeType.length()+3]==IsTID[0]) {//If client get IsTID.
                                            new ble_auth_after().Denounced_Client(context);
                                            return;
                                        }
                                        else if (GlobalVar.ble_Comm.equals("Client_Sync")) {
                                            Continue_Sync(context);
                                        } else if (GlobalVar.ble_Comm.equals("Sync_1"))
                                            CheckIfSync(tempSyncData, ble_Comm, context);
                                        else
                                            new ble_auth_after().Auth_Finish(Response1, ResponseDID, context);
                                    }
                                }
                            }
                        }
                    } catch (Exception ec) {
                        // Any failure while parsing the auth reply drops the link through
                        // BLE_Exception.
                        BLE_Exception();
                        new LogException(ec);
                    }
                }

                file_stream.writeText_continue("Info", "ble_write.txt", "getNotify_Str: " + String_Byte.bytArrayToHex_Split(nowGetByte) + "\n", true);
                // These status combinations end the session, whatever mode the step above chose.
                if (nowGetByte[3] != 0x04 && nowGetByte[4] != 0x01 && nowGetByte[2] == 0x01) {
                    GlobalVar.ActMode = "";
                }else if(nowGetByte[3] == 0x02 && nowGetByte[4] == 0x02 && nowGetByte[2] !=0x00){
                    GlobalVar.ActMode = "";
                }

                // Cleared so that the next notification starts a new frame.
                GlobalVar.Get_byte = null;
                // A pending mode means another reply is expected, so the pairing characteristic is
                // set up again to receive it; firmware modes also send message 42.
                if (!GlobalVar.ActMode.equals("")) {

                    if (GlobalVar.ActMode.equals("FW_Continue") || GlobalVar.ActMode.equals("FW_Run")) {
                        GetBLE_Service.BLE_Service_Without_Single(BluetoothLeService.UUID_Pair_Service, BluetoothLeService.UUID_Pair_Characteristic, mBluetoothLeService);
                        FW_Msg();
                    } else
                        GetBLE_Service.BLE_Service_Without_Single(BluetoothLeService.UUID_Pair_Service, BluetoothLeService.UUID_Pair_Characteristic, mBluetoothLeService);
                } else {
                    // The session is over. The link is closed unless the command still needs it:
                    // Sync_Wifi, AddMode, Diagnose_Only, or any command containing a colon.
                    file_stream.writeText_continue("Info", "ble_write.txt", "get all data, Disconnect \n", true);
                    if(!GlobalVar.ble_Comm.equals("Sync_Wifi")&&!GlobalVar.ble_Comm.contains(":")&&!GlobalVar.ble_Comm.equals("AddMode")&&!GlobalVar.ble_Comm.equals("Diagnose_Only"))
                        CloseConnect_Msg(2, true, context);
                }

                // The message dialog is closed when goUpdateMsg is false; otherwise it is
                // refreshed with message 3, except for Command_IPA. The flag is then set back to
                // true.
                if(!goUpdateMsg) {
                    LogShow.Log_Show("Auth Check", "CloseMsg(), if(! goUpdateMsg) ");
                    MyHandler.CloseMsg();
                }else {
                    if(!GlobalVar.ble_Comm.equals("Command_IPA"))
                        GoUpdate_Msg();
                }
                goUpdateMsg=true;
            }
        }
    }
    /**
     * Error exit for a session. Unless the command is empty or Only_Silent, message 49 is shown
     * and the calling thread sleeps 3 seconds. The command is then cleared, ble_Done is set and
     * the link is dropped.
     */
    static private void BLE_Exception()
    {
        PureControl.PrintState("BLE_UpdateData, BLE_Exception");
        if(!GlobalVar.ble_Comm.equals("Only_Silent")&&!GlobalVar.ble_Comm.equals("")) {

            Show_Msg(49);
            try {
                Thread.sleep(3000);
            } catch (Exception e) {
            }
        }
        GlobalVar.ble_Comm="";
        GlobalVar.ble_Done=true;
        PureControl.getInstance(MyApp.mContext).OnDisconnectClick("Exception");
    }
    /**
     * Sends UI message msgValue, but only for an admin or a Client_Sync command, and not while
     * ErrorStatus is Delete_Client.
     */
    public static void CloseConnect_Msg(int msgValue, boolean isClose, Context context) {
        // With isClose, EverRun is set and the connection state is cleared through AllClear before
        // any message is sent.
        if (isClose) {
            GlobalVar.EverRun=true;
            PureControl.getInstance(context).AllClear("CloseConnect_Msg");
            if (GlobalVar.ErrorStatus.equals("Delete_Client")) {
                String UserM = Infos.singleton(context).getLockNameByDID(DID_Str);
                byte[] User_Byt = String_Byte.HextoByteArray(DID_Str);
            }
            file_stream.writeText_continue("Info", "ble_write.txt", "get all data, mBluetoothGatt close connect\n", true);
        }

        if (IsAdmin || GlobalVar.ble_Comm.equals("Client_Sync")) {
            if(!GlobalVar.ErrorStatus.equals("Delete_Client")) {
                Message msg = new Message();
                msg.what = msgValue;
                // Command_IPA clears the state again, waits 4 seconds, and sends message 10
                // instead of msgValue.
                if (GlobalVar.ble_Comm.equals("Command_IPA")) {
                    PureControl.getInstance(context).AllClear("CloseConnect_Msg:"+Integer.toString(msgValue));
                    try {
                        Thread.sleep(4000);
                    } catch (Exception e) {
                    }
                    msg.what = 10;
                }
                QuaretorMain_1.mMsg = MyHandler.getInstance();
                QuaretorMain_1.mMsg.sendMessage(msg);
            }
        }
    }
    /**
     * Sends message 3, the same code CloseConnect_Msg sends while syncing, and logs that it did.
     */
    public static void GoUpdate_Msg() {
        Message msg = new Message();
        msg.what = 3;
        QuaretorMain_1.mMsg = MyHandler.getInstance();
        QuaretorMain_1.mMsg.sendMessage(msg);
        file_stream.writeText_continue("Info", "ble_write.txt", "Update Msg\n", true);
    }
    /**
     * Sent after each firmware packet is queued.
     */
    private static void FW_Msg() {
        Message msg = new Message();
        msg.what = 42;
        QuaretorMain_1.mMsg = MyHandler.getInstance();
        QuaretorMain_1.mMsg.sendMessage(msg);
    }
    /**
     * Computes Total_Log_Qty and GetLogQty from the sync reply in values, the TID count in TID_qty
     * and the TID rows now in the database. When the byte at OffSet+18 is 0, the lock serial and
     * log count are read again and the total is SetQty*2 + DeviceLeft_Log_Qty. Otherwise the total
     * is that byte*2 + 128 + DeviceLeft_Log_Qty, for example 3*2 + 128 + 10 = 144.
     */
    private static void GetTID_Qty(final byte[] values, String DID_Str, Context context) {
        int SetQty = 0;
        if (TID_qty != null && TID_qty.size() != 0)
            SetQty = (int) String_Byte.BytesToInt(TID_qty.get(0));
        int TID_Qty = getDB_TID(context);
        if (values[GlobalVar.OffSet + 18] == 0) {
            Device_response_LogSN = Sync_Response.Get_SN_Addr(values);
            LogQty = String_Byte.convertByteToInt(new byte[]{0,values[GlobalVar.OffSet+19]});
            Total_Log_Qty = (SetQty * 2) + (DeviceLeft_Log_Qty);
        } else
            Total_Log_Qty = (values[GlobalVar.OffSet + 18] * 2) + 128 + (DeviceLeft_Log_Qty);

        int N_logSN = getDB_LogSN(Infos.singleton().getFid(), IsAdmin, context);
        // Without TIDs only the serial gap counts: stepGetLogQty 2, lock serial 50 and stored
        // serial 45 give 7. With TIDs, the growth in TID logs over Original_db_Log_Qty is added as
        // well.
        if (SetQty == 0)
            GetLogQty = stepGetLogQty + (Device_response_LogSN - N_logSN);
        else
            GetLogQty = stepGetLogQty + ((TID_Qty * 2 - Original_db_Log_Qty) + (Device_response_LogSN - N_logSN));
    }
    /**
     * Returns the stored log serial of the current DID_Str from tbDeviceList, read as the int at
     * column index 28 of the first row, or 0 when no row matches. For an admin the row must also
     * match FIDstr. The cursor is closed before returning.
     */
    public static int getDB_LogSN(String FIDstr, boolean isAdmin, Context context) {
        int LogSN = 0;
        Cursor cur_D;
        if (isAdmin) {
            cur_D = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str=? and FID_Str= ?", new String[]{DID_Str, FIDstr}, context, true, null, "");
        } else {
            cur_D = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str=?", new String[]{DID_Str}, context, true, null, "");
        }
        cur_D.moveToFirst();
        if (cur_D.getCount() > 0)
            LogSN = cur_D.getInt(28);
        cur_D.close();
        return LogSN;
    }
    /**
     * Number of tbPRC_TID rows for the current DID_Str; the steps here double it when estimating
     * log counts.
     */
    private static int getDB_TID(Context context) {
        Cursor cur_TID = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbPRC_TID where DID_Str= ?", new String[]{DID_Str}, context, true, null, "");
        int count = cur_TID.getCount();
        cur_TID.close();
        return count;
    }
    /**
     * Queues a pending name change for the given status and returns true. ChangeNM_Sync and
     * Lock_User_Sync send this user's name and expect ChangeNM_Result; ChangeLock_Sync sends
     * GlobalVar.SelectDeviceNM and expects ChangeLockNM_Result. Any other status, including the
     * empty one, clears five sync marks across tbClientList and tbDeviceList and returns false.
     */
    static private boolean OtherAction(String Client_Status, String DID_Str, Context context) {
        String myName = Infos.singleton(context).getUserName();
        if (Client_Status.equals("ChangeNM_Sync")) {
            GlobalVar.Transfer_byte = ByteWrape.BLE_Send(a_ChangeName.Admin_ChangeNM(myName.getBytes(), DID_Str, context));
            GlobalVar.ActMode = "ChangeNM_Result";
            return true;
        }else if (Client_Status.equals("ChangeLock_Sync")) {
            GlobalVar.Transfer_byte = ByteWrape.BLE_Send(a_ChangeName.Admin_ChangeLockNM(GlobalVar.SelectDeviceNM.getBytes(), DID_Str, context));
            GlobalVar.ActMode = "ChangeLockNM_Result";
            return true;
        }else if (Client_Status.equals("Lock_User_Sync")) {
            GlobalVar.Transfer_byte = ByteWrape.BLE_Send(a_ChangeName.Admin_ChangeNM(myName.getBytes(), DID_Str, context));
            GlobalVar.ActMode = "ChangeNM_Result";
            return true;
        } else {
            API_DB_Check_Write.SetDB_Mark("tbClientList", "AccessSync", "0", DID_Str, context);
            API_DB_Check_Write.SetDB_Mark("tbClientList", "SuspendSync", "0", DID_Str, context);
            API_DB_Check_Write.SetDB_Mark("tbDeviceList", "NeedFPIN_Sync", "0", DID_Str, context);
            API_DB_Check_Write.SetDB_Mark("tbClientList", "FPIN_Sync", "0", DID_Str, context);
            API_DB_Check_Write.SetDB_Mark("tbDeviceList", "NeedDel_Sync", "0", DID_Str, context);
            return false;
        }
    }
    /**
     * Builds the next sync request and queues it in Transfer_byte. ActMode is set to Sync_1 first,
     * so the reply comes back to the Sync_1 step. The builder and its sub-command bytes are chosen
     * by ble_Comm and DeviceProtocol. An exception is logged and leaves outByte null, which is
     * still handed to BLE_Send.
     */
    private static void Continue_Sync(Context context) {
        byte[] outByte = null;
        int N_logSN = getDB_LogSN(Infos.singleton().getFid(), IsAdmin, context);
        GlobalVar.ActMode = "Sync_1";

        try {
            // Full_Sync uses sub-command 05,13 at any protocol.
            if (GlobalVar.ble_Comm.equals("Full_Sync"))
                outByte = SyncData_08.Sync_DataIN(Response1, new byte[]{(byte) 0x05, (byte) 0x13}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{118}, N_logSN, context, false, true);
            else if (GlobalVar.ble_Comm.equals("Client_Sync")) {
                if(GlobalVar.DeviceProtocol>=17)
                    outByte = SyncData_08.Sync_DataIN(Response1, new byte[]{(byte) 0x05, (byte) 0x12}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{118}, N_logSN, context, false, true);
                else
                    outByte = SyncData_08.Sync_DataIN(Response1, new byte[]{(byte) 0x05, (byte) 0x0E}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{118}, N_logSN, context, false, true);
            } else if (GlobalVar.ble_Comm.equals("Command_IPA")) {
                byte[] myAct = new byte[]{0x01};//command IPA uses action 0x01
                if(GlobalVar.DeviceProtocol>=8)
                    outByte = SyncData_08.Sync_DataIN(Response1, new byte[]{}, ResponseDID, "Normal", "", myAct, new byte[]{118}, N_logSN, context, false, true);
                else if(GlobalVar.DeviceProtocol>=7)
                    outByte = SyncData_007.Sync_DataIN(Response1, new byte[]{}, ResponseDID, "Normal", "", myAct, new byte[]{118}, N_logSN, context, false, true);
                else
                    outByte = SyncData.Sync_DataIN(Response1, new byte[]{}, ResponseDID, "Normal", "", myAct, new byte[]{118}, N_logSN, context, false);

            } else if (GlobalVar.ble_Comm.equals("Sync_Only")||GlobalVar.ble_Comm.contains("Diagnose")||GlobalVar.ble_Comm.equals("AddMode")||GlobalVar.ble_Comm.equals("Sync_Only_FW")||GlobalVar.ble_Comm.equals("Only_Silent")) {
                if(GlobalVar.DeviceProtocol>=17)
                    outByte = SyncData_08.Sync_DataIN(Response1, new byte[]{(byte) 0x05, (byte) 0x12}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{118}, N_logSN, context, false, true);
                else if(GlobalVar.DeviceProtocol>=8)
                    outByte = SyncData_08.Sync_DataIN(Response1, new byte[]{(byte) 0x05, (byte) 0x0E}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{118}, N_logSN, context, false, true);
                else if(GlobalVar.DeviceProtocol>=7)
                    outByte = SyncData_007.Sync_DataIN(Response1, new byte[]{}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{118}, N_logSN, context, false, true);
                else
                    outByte = SyncData.Sync_DataIN(Response1, new byte[]{}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{118}, N_logSN, context, false);
            } else if (GlobalVar.ble_Comm.equals("FW_Update")||GlobalVar.ble_Comm.equals("Command_FW_Keep")) {
                if(GlobalVar.DeviceProtocol>=17)
                    outByte = SyncData_08.Sync_DataIN(Response1, new byte[]{(byte) 0x05, (byte) 0x12}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{118}, N_logSN, context, false, true);
                else if(GlobalVar.DeviceProtocol>=8)
                    outByte = SyncData_08.Sync_DataIN(Response1, new byte[]{(byte) 0x05, (byte) 0x0E}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{118}, N_logSN, context, false, true);
                else if(GlobalVar.DeviceProtocol>=7)
                    outByte = SyncData_007.Sync_DataIN(Response1, new byte[]{0x05,0x06}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{118}, N_logSN, context, false, true);
                else
                    outByte = SyncData.Sync_DataIN(Response1, new byte[]{0x05,0x06}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{118}, N_logSN, context, false);
            }else if (GlobalVar.ble_Comm.equals("Sync_Wifi")) {
                if(GlobalVar.DeviceProtocol>=17)
                    outByte = SyncData_08.Sync_DataIN(Response1, new byte[]{(byte) 0x05, (byte) 0x12}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{118}, N_logSN, context, false, true);
                else if(GlobalVar.DeviceProtocol>=8)
                    outByte = SyncData_08.Sync_DataIN(Response1, new byte[]{(byte) 0x05, (byte) 0x0E}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{118}, N_logSN, context, false, true);
                else if(GlobalVar.DeviceProtocol>=7)
                    outByte = SyncData_007.Sync_DataIN(Response1, new byte[]{}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{118}, N_logSN, context, false, true);
                else
                    outByte = SyncData.Sync_DataIN(Response1, new byte[]{}, ResponseDID, "Normal", "", new byte[]{0x05}, new byte[]{118}, N_logSN, context, false);
            } else {
                // Any other command, including a lock command, sends GlobalVar.ActionCode_lock
                // from protocol 9 up and clears it afterwards, so each action code goes out in one
                // request; older protocols send action 0x00.
                if(GlobalVar.DeviceProtocol>=17) {
                    byte[] actionLock = GlobalVar.ActionCode_lock;

                    outByte = SyncData_08.Sync_DataIN(Response1, new byte[]{(byte) 0x05, (byte) 0x12}, ResponseDID, "Normal", "", actionLock, new byte[]{118}, N_logSN, context, false, true);

                    GlobalVar.ActionCode_lock=null;
                }else if(GlobalVar.DeviceProtocol>=9) {
                    byte[] actionLock=GlobalVar.ActionCode_lock;

                    outByte = SyncData_08.Sync_DataIN(Response1, new byte[]{(byte) 0x05, (byte) 0x0E}, ResponseDID, "Normal", "", actionLock, new byte[]{118}, N_logSN, context, false, true);

                    GlobalVar.ActionCode_lock=null;
                }else{
                    if(GlobalVar.DeviceProtocol>=8)
                        outByte = SyncData_08.Sync_DataIN(Response1, new byte[]{(byte) 0x05, (byte) 0x0E}, ResponseDID, "Normal", "", new byte[]{0x00}, new byte[]{118}, N_logSN, context, false, true);
                    else if(GlobalVar.DeviceProtocol>=7)
                        outByte = SyncData_007.Sync_DataIN(Response1, new byte[]{}, ResponseDID, "Normal", "", new byte[]{0x00}, new byte[]{118}, N_logSN, context, false, true);
                    else
                        outByte = SyncData.Sync_DataIN(Response1, new byte[]{}, ResponseDID, "Normal", "", new byte[]{0x00}, new byte[]{118}, N_logSN, context, false);
                }
            }
        } catch (Exception e) {
            new LogException(e);
        }
        GlobalVar.Transfer_byte = ByteWrape.BLE_Send(outByte);
    }
    /**
     * Decides from the status byte after the mime type in the stored sync reply whether another
     * sync round is needed; otherwise it runs the follow-up for the current command. It ends with
     * message 3, except on the paths that return early.
     */
    private static void CheckIfSync(final byte[] tempByte, String ble_Comm,Context context) {
        byte[] isSync = new byte[1];
        final byte[] DoSync = {0x10};

        isSync[0] = tempByte[GlobalVar.MimeType.length() + 3];
        // The two masks keep only bit 0x10: 0x3A becomes 0x10 and counts as a sync request, while
        // 0x2B becomes 0x00 and does not.
        isSync[0] &= 63;
        isSync[0] &= 16;
        if (isSync[0] == DoSync[0]&&goSync) {
            // The start time is taken only at the first request after auth.
            if(RecordTime)
            {
                getTime_goSync=System.currentTimeMillis();
                RecordTime=false;
            }
            // For a Sync_Only command on a lock whose manufacturer and power-reset parameters
            // match these values, syncing stops 10 seconds after the first request. Message 96 is
            // shown, and task_close drops the link 5 seconds later.
            if(GlobalVar.ble_Comm.contains("Sync_Only"))
            {
                ParamConvert paraConvert = new ParamConvert(context);
                int pos = paraConvert.getIndexByDID(DID_Str);
                if (pos > -1 && MyApp.getParam.manufacturer_code_name.get(pos).equals("codelocks") && MyApp.getParam.popup_for_adding_more_than_50_cards.get(pos).equals("1")
                        && (MyApp.getParam.power_reset_before_fwupg.get(pos).equals("no_need") || MyApp.getParam.power_reset_before_fwupg.get(pos).equals("popup_only"))) {
                    if((System.currentTimeMillis()- getTime_goSync) > 10000) {
                        goSync = false;
                        Show_Msg(96);
                        GlobalVar.ble_Comm = "";
                        GlobalVar.ble_Done = true;
                        Log_Service.mHandler_ScanBLE.postDelayed(task_close, 5000);
                        return;
                    }
                }
            }

            Continue_Sync(context);
        }
        else if(GlobalVar.ble_Comm.equals("Client_Sync")) {
            // this phone's new name, when it waits, goes to the lock before the session ends
            if (!API_DB_Check_Write.Check_Status(ResponseDID, context).equals("ChangeNM_Sync") || !OtherAction("ChangeNM_Sync", DID_Str, context))
                new ClearGlobal_Var();
        }
        else if(GlobalVar.ble_Comm.equals("Sync_Only_FW"))
        {
            // Sync_Only_FW compares the firmware file stored on the device with the version
            // recorded for the lock.
            String ServerFW = Infos.singleton().getFW_Version(DID_Str);
            String fileFW=a_API_SetProperty.ModalTypeTable(DID_Str,"file");
            String FileVer=file_stream.getVersion_File(GlobalVar.imagePhth+"FW/"+DID_Str.substring(0, 4),fileFW);

            // With no file version, message 95 is shown and the update is refused.
            if(FileVer.equals(""))
            {
                MyApp.NowState = "";    // the update is refused: an NFC tap no longer waits for it (StartFW)
                Show_Msg(95);
                return;
            }else {
                // When CompareVersion returns true, ble_Comm becomes Sync_Only_FW_Temp, and a low
                // battery still stops the update with message 89.
                boolean isEqual = file_stream.CompareVersion(FileVer, ServerFW, false);
                if (isEqual) {
                    GlobalVar.ble_Comm="Sync_Only_FW_Temp";
                    if(Infos.singleton().getBatt_Low(DID_Str).equals("1")) {
                        MyApp.NowState = "";
                        Show_Msg(89);
                        return;
                    }
                    else
                    {
                        int pos = new ParamConvert(context).getIndexByDID(DID_Str);
                        // With power_reset_before_fwupg set to check_logs, ResetPower(1) is used
                        // when no event 132 is logged or the latest one is more than 600000 ms
                        // old. Otherwise, and for every other setting, ResetPower(2) is used.
                        if(pos > -1 && MyApp.getParam.power_reset_before_fwupg.get(pos).equals("check_logs"))
                        {
                            String queryString = "select EventTime from tbLog_" + DID_Str + " where Event= ? ";
                            Cursor cursor = Infos.singleton().W_db_Open("Run", queryString, new String[]{"132"}, context, true, null, "");
                            // The last row of the result is taken as the latest event.
                            cursor.moveToLast();
                            if(cursor.getCount()>0) {
                                long LastTime = cursor.getLong(0);
                                long now = System.currentTimeMillis();

                                if (LastTime > 0 && now - LastTime > 600000)//last event 132 older than 10 minutes
                                {
                                    PureControl.goMonitor=false;
                                    GlobalVar.ble_Comm = "";
                                    FW_UpdateForm.ResetPower(1);
                                    return;
                                }
                            }else{
                                PureControl.goMonitor=false;
                                GlobalVar.ble_Comm = "";
                                FW_UpdateForm.ResetPower(1);
                                return;
                            }
                        }

                        FW_UpdateForm.ResetPower(2);
                        return;
                    }
                } else {
                    // Otherwise monitoring stops, the command is cleared, message 90 is shown, and
                    // the thread waits 5 seconds before the final message 3.
                    PureControl.goMonitor=false;
                    GlobalVar.ble_Comm = "";
                    MyApp.NowState = "";
                    Show_Msg(90);
                    try
                    {
                        Thread.sleep(5000);
                    }catch(Exception Ec)
                    {
                        new LogException(Ec);
                    }
                }
            }
        }else{
            new LogShow().Log_Show_Warm("CheckIfSync", "else");
            // With ClientQty 0, Wi-Fi pairing and gateway adding each start with a 3-minute clear
            // timer. The command is then restored from the parameter, the Wi-Fi scan view is
            // refreshed and the link is closed.
            if(ClientQty==0)
            {
                if(GlobalVar.ble_Comm.equals("Sync_Wifi")||GlobalVar.ble_Comm.equals("AddMode")||GlobalVar.ble_Comm.contains("Diagnose"))
                {
                    new LogShow().Log_Show_Warm("CheckIfSync", GlobalVar.ble_Comm);
                    if(GlobalVar.ble_Comm.equals("Sync_Wifi"))
                    {
                        ParamActivity_1.GW_Pair_DID = DID_Str;
                        ParamActivity_1.StartGW_Pair(1);
                        ParamActivity_1.handler_Timing_pair.removeCallbacks(ParamActivity_1.timer_ClearPair);
                        ParamActivity_1.handler_Timing_pair.postDelayed(ParamActivity_1.timer_ClearPair,3*60*1000);
                    }else if(GlobalVar.ble_Comm.equals("AddMode"))
                    {
                        Gateway_List.Adding_DID = DID_Str;
                        Gateway_List.StartGW_Add(1);
                        Gateway_List.handler_Timing.removeCallbacks(Gateway_List.timer_ClearAdding);
                        Gateway_List.handler_Timing.postDelayed(Gateway_List.timer_ClearAdding,3*60*1000);
                    }else if(GlobalVar.ble_Comm.equals("Diagnose_Only"))
                    {
                    }
                    GlobalVar.ble_Comm = ble_Comm;
                    CoreDB.RefreshUI rrUI = new CoreDB.RefreshUI("WifiScan", true);
                    MyApp.handler_event_UI.post(rrUI);
                    CloseConnect_Msg(2, true, context);
                }else
                {
                    // OtherAction queues any pending name change; an empty status ends the session
                    // and closes the link.
                    String Client_Status = API_DB_Check_Write.Check_Status(ResponseDID, context);

                    OtherAction(Client_Status, DID_Str, context);
                    if(Client_Status.equals("") )
                    {
                        GlobalVar.ActMode = "";
                        CloseConnect_Msg(2, true, context);
                    }
                    GlobalVar.Re_Connecting = "";
                }

            }
            else
                Continue_Sync(context);
        }

        GoUpdate_Msg();
    }
    /**
     * Builds the first firmware frame from the file at imagePhth + "FW/" + the first 4 characters
     * of the id + "/" + the file name from ModalTypeTable, and clears ErrorStatus. The id must
     * have at least 4 characters.
     */
    public static byte[] FW_Update(String DID_str) {
        byte[] outByte = null;
        GlobalVar.ErrorStatus="";
        String NX_File = a_API_SetProperty.ModalTypeTable(DID_str, "file");

        String mImagePath = GlobalVar.imagePhth + "FW/" + DID_str.substring(0, 4) + "/"+NX_File;
        outByte = a_DownLoadFile_FW.FirstFirmWare(mImagePath);
        file_stream.writeText_continue("Info", "ble_write.txt", "a_DownLoadFile_FW.FirstFirmWare" + "\n", true);

        return outByte;
    }
    /**
     * Answers one firmware reply from the lock. Unless byte 28 is 0x40, bytes 32 and 33 name the
     * wanted packet, and that 192-byte slice of the file is returned as the next frame. With 0x40
     * the transfer is finished and no frame is built. A reply of 33 bytes or fewer gives null. If
     * ErrorStatus is still empty at the end, MyApp.NowState becomes StartFW.
     */
    private static byte[] FW_GetResponse(byte[] values, boolean IsHead) {
        byte[] outByte = null;
        byte[] CMD=new byte[2];
        byte[]NX15_Head={0x40};
        GlobalVar.ErrorStatus="";

        String NX_File = a_API_SetProperty.ModalTypeTable(DID_Str, "file");
        String Path_File = GlobalVar.imagePhth + "FW/" + DID_Str.substring(0, 4) + "/" + NX_File;

        if (values != null && values.length > 33) {
            if(values[28]!=NX15_Head[0]) {
                // The path is resolved under external storage; a missing file refuses the update
                // with message 95.
                File caFile = new File(Environment.getExternalStorageDirectory(), Path_File);
                InputStream inputStream = null;
                {
                    try {
                        inputStream = new BufferedInputStream(new FileInputStream(caFile));
                    } catch (FileNotFoundException e) {
                        new LogException(e);
                        MyApp.NowState = "";    // the update is refused, as when the file is missing before it (Sync_Only_FW)
                        Show_Msg(95);
                        return null;
                    }
                    // Packet count rounded up: a 1000-byte file has 5 full packets plus 40 bytes,
                    // so PackageQty is 6.
                    PackageQty = (int) (caFile.length() / 192);
                    if ((caFile.length() % 192) > 0)
                        PackageQty += 1;

                    // Bytes 32 and 33 give the requested packet index, which is also kept as the
                    // two-byte NextSN for the frame; for example, packet 3 starts at byte 576 of
                    // the file.
                    byte[] tempNextSN=new byte[]{0x00,0x00,values[32],values[33]};
                    NextSN_int = (int) String_Byte.BytesToInt(tempNextSN);
                    byte[] NextSN=new byte[]{tempNextSN[2],tempNextSN[3]};
                    // A short last packet leaves the rest of this array at zero, because a new
                    // Java array starts zeroed.
                    byte[] fileContent = new byte[192];
                    try {
                        inputStream.skip(NextSN_int * 192);
                    } catch (IOException e) {
                        new LogException(e);
                    }
                    try {
                        inputStream.read(fileContent, 0, 192);
                        inputStream.close();
                    } catch (IOException e) {
                        new LogException(e);
                    }

                    // Packet 0 goes with command 0x00, every later packet with 0x01.
                    if(NextSN_int==0)
                        CMD=new byte[]{0x00};
                    else
                        CMD=new byte[]{0x01};

                    // Integer percentage: packet 3 of 6 gives 50.
                    String FW_Percent =Integer.toString((NextSN_int * 100) / PackageQty);
                    if (IsHead)
                    {
                        file_stream.writeText_continue("Info", "ble_write.txt", "FW_Continue: IsHead: " + IsHead + "\n", true);
                        file_stream.writeText_continue("Info", "ble_write.txt", "FW_Percent: " + FW_Percent+"%\n", true);
                        file_stream.writeText_continue("Info", "ble_write.txt", "nowCount: " + Integer.toString(PureControl.nowCount)+"\n", true);
                        LogShow.Log_Show("", "FW_Percent: " + FW_Percent+"%");
                        outByte = a_DownLoadFile_FW.SendFirmWareCode(fileContent, CMD, NextSN, true);
                    } else
                    {
                        file_stream.writeText_continue("Info", "ble_write.txt", "FW_Continue: IsHead: " + IsHead + "\n", true);
                        file_stream.writeText_continue("Info", "ble_write.txt", "FW_Percent: " + FW_Percent+"%\n", true);
                        file_stream.writeText_continue("Info", "ble_write.txt", "nowCount: " + Integer.toString(PureControl.nowCount)+"\n", true);
                        LogShow.Log_Show("", "FW_Percent: " + FW_Percent+"%");
                        outByte = a_DownLoadFile_FW.SendFirmWareCode(fileContent, CMD, NextSN, true);
                    }
                    return outByte;
                }
            }else{
                // Finished: ble_Comm FW_Done makes the FW_Continue step clear ActMode. The pending
                // operation is removed, NowState is cleared, the UI is refreshed and message 1 is
                // shown.
                GlobalVar.ble_Comm = "FW_Done";
                GlobalVar.ErrorStatus = "FW_Done";

                VisibleEventKeeper.singleton(MyApp.mContext).deleteSpecificOperation();
                MyApp.NowState="";
                CoreDB.RefreshUI rrUI = new CoreDB.RefreshUI("", true);
                MyApp.handler_event_UI.post(rrUI);

                GlobalVar.OpenLock_DID = DID_Str;

                // From protocol 8, the database update runs at most once per notification, guarded
                // by BlockMoliDB.
                if(GlobalVar.DeviceProtocol>=8&&!BlockMoliDB) {
                    BlockMoliDB=true;
                    SyncData_08.SetMoliDB(DID_Str, MyApp.mContext);
                }
                Show_Msg(1);
            }
        }

        // Marks an update in progress; a finished transfer has set ErrorStatus to FW_Done and so
        // skips this.
        if (GlobalVar.ErrorStatus.equals("")) {
            MyApp.NowState = "StartFW";
        }

        return outByte;
    }
    /**
     * Sends message code what to the MyHandler singleton, which is also stored in
     * QuaretorMain_1.mMsg; the other message helpers here do the same with fixed codes.
     */
    public static void Show_Msg(int what)
    {
        Message msg = new Message();
        msg.what = what;
        QuaretorMain_1.mMsg = MyHandler.getInstance();
        QuaretorMain_1.mMsg.sendMessage(msg);
    }
    /**
     * Stops UpdateBLE_Status from handling further notifications and ends the current mode.
     */
    public static void ClearReturnStatus() {
        GlobalVar.goFlow = false;
        GlobalVar.ActMode = "";
    }
    /**
     * Delayed silent sync after an admin unlock, posted by the AuthFinish step. It runs only when
     * the id is set, BLE is not blocked, the link is down and BluetoothLeService reports the
     * session done; otherwise it does nothing and is not posted again.
     */
    private static class AdminSync implements Runnable {
        private String DID_Str="";
        public AdminSync(String DID_Str) {
            this.DID_Str = DID_Str;
        }

        @Override
        public void run() {
            if(!DID_Str.equals("")&&!MyApp.BLE_Block&&GlobalVar.BLE_DisConnected) {

                if (BluetoothLeService.SessionDone) {
                    new ClearGlobal_Var();

                    GlobalVar.ManualLock = true;
                    if (Build.VERSION.SDK_INT >= 21)
                        new AutoScan_21(true, DID_Str, "Only_Silent");
                    else
                        new AutoScan(true, DID_Str, "Only_Silent");

                    Log_Service.mHandler_ClientSync.postDelayed(Log_Service.Close_Sync, 15000);
                }
            }
        }
    }
    /**
     * When RunAutoEvent is on, shows the lock-event notification. The exception path gets
     * TempDenial; a lock whose GPS flag SetGPS_Flag left at 2 gets GPS_Lock once, after which the
     * flag is reset to 0; otherwise autoLock is shown. For a non-exception command containing
     * Unlock, with IFTTT_Value(2) set to "1", it also posts the lock name and the formatted
     * current time to a web trigger keyed with IFTTT_Value(1).
     */
    private static void AutoNotify(boolean isException) {
        String UserM;
        if(GlobalVar.RunAutoEvent) {
            UserM = Infos.singleton().getLockNameByDID(DID_Str);
            int posLock = MyApp.LockMac.DID_Str.indexOf(DID_Str);
            if (isException)
                NotificationMM.NotificationShow("TempDenial", DID_Str, UserM, "", MyApp.mContext);
            else if (posLock >= 0 && MyApp.LockMac.GPS_Unlock.get(posLock) == 2) {
                MyApp.LockMac.GPS_Unlock.set(posLock,0);
                NotificationMM.NotificationShow("GPS_Lock", DID_Str, UserM, "", MyApp.mContext);
            } else
                NotificationMM.NotificationShow("autoLock", DID_Str, UserM, "", MyApp.mContext);
        }

        if(!isException&&GlobalVar.ble_Comm.contains("Unlock"))
        {
            if(Infos.singleton().IFTTT_Value(2).equals("1")) {
                String MyKey = Infos.singleton().IFTTT_Value(1);
                String url_update_accesslevel_server = "https://maker.ifttt.com/trigger/k3connect-self-unlocking/with/key/" + MyKey;
                http_request http_r = new http_request(url_update_accesslevel_server);
                String[] post_content = {Infos.singleton().getLockNameByDID(DID_Str),MyApp.mSDF.format(System.currentTimeMillis())};
                http_r.prepare_data("POST", post_content);
            }
        }
    }
    /**
     * Acts only when the lock in OpenLock_DID is in LockMac with GPS_Unlock 1; the database and
     * the in-memory list then get IsGPS_Unlock 3. With isFinish the flag moves to 2, which
     * AutoNotify turns into the GPS_Lock notification. The command and RunGPS are cleared, and the
     * pending CleanGPS_Flag task is cancelled.
     */
    private static void SetGPS_Flag(boolean isFinish) {
        int index = MyApp.LockMac.DID_Str.indexOf(GlobalVar.OpenLock_DID);
        if (index >= 0 && MyApp.LockMac.GPS_Unlock.get(index) == 1) {
            file_stream.writeText_continue("Info", "GPS_locate.txt", "SetGPS_Flag(): 3" + "\n", true);
            ContentValues values = new ContentValues();
            values.put("IsGPS_Unlock", "3");
            Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{GlobalVar.OpenLock_DID}, MyApp.mContext, false, values, "tbDeviceList");
            int pos = MyApp.LockMac.DID_Str.indexOf((GlobalVar.OpenLock_DID));
            MyApp.LockMac.GPS_Unlock_SetDB.set(pos, "3");
            if(isFinish) {
                MyApp.LockMac.GPS_Unlock.set(index, 2);
                GlobalVar.ble_Comm="";
                GlobalVar.RunGPS=false;
                // The pending task is removed from whichever scanner class this API level uses.
                if (Build.VERSION.SDK_INT >= 21)
                    AutoScan_21.mHandler_GPS.removeCallbacks(AutoScan_21.CleanGPS_Flag);
                else
                    AutoScan.mHandler_GPS.removeCallbacks(AutoScan.CleanGPS_Flag);
            }
        }
    }
}
