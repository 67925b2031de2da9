/*
 * Builds, queues and tracks Wi-Fi downlink commands for locks and gateways, keeping each one as a
 * row in tbWifi_Request. Wifi_Comm turns an operation-mode string into a one-byte command code. It
 * takes sequence counters from Infos, builds the credential with Wifi_Credential, frames it with
 * CombineWifi under a topic prefix, and appends the row. SendCommand later collects rows with Flag
 * '0' as Downlink objects and adds the pending responses from comm_response after them.
 * UpdateDB_WifiRequest parses a reply's hex data to find its row and set the Flag. The public
 * Data_length array is shared state that the SyncParam mode reads.
 */
package quaretor.wifi.comm.wifi_prepare;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.getAgen;
import quaretor.wifi.comm.password_class;
import quaretor.wifi.comm.wifi_response.comm_response;
import quaretor.wifi.gateway.Gateway_RequestData;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.Downlink;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;

public class comm_request {
    private static String DOWN_CMD_PREFIX = "melrato/quaretor";          // 往bipass送指令topic 的 前面字串
    /**
     * Topic prefix used in place of DOWN_CMD_PREFIX whenever OP_Mode contains "Gateway".
     */
    private static String DOWN_CMD_PREFIX_Gateway = "melrato/gateway";
    /**
     * Two-byte length that SyncParam uses as its length field; nothing in this class writes it, so
     * it holds whatever a caller last stored (zeros by default).
     */
    public static byte[] Data_length = new byte[2];

    /**
     * One-byte lock command codes; the hex form of the chosen code is stored as CommCode, e.g.
     * UnlockComm is stored as "03", the value CancelUnlock searches for.
     */
    private static byte UnlockComm[] = {0x03};
    private static byte GetLogComm[] = {0x04};
    private static byte AddPassComm[] = {0x05};
    private static byte UpdateARComm[] = {0x06};
    private static byte DeleteComm[] = {0x07};
    private static byte CancelUnlockComm[] = {0x08};
    private static byte ScheduleChannelComm[] = {0x09};
    private static byte SyncParamComm[] = {0x0D};
    private static byte SuspendComm[] = {0x1A};
    private static byte Delete2Comm[] = {0x17};
    private static byte AddPass2Comm[] = {0x15};
    private static byte Update2Comm[] = {0x16};
    private static byte Channel2[] = {0x19};
    private static byte TEST_INTERNET[] = {0x1D};
    private static byte Remote_Unlock[] = {0x1B};
    private static byte Remote_Lock[] = {0x1C};
    private static byte Clone_Card[] = {0x1E};

    /**
     * Gateway command codes, framed under the gateway prefix; DeleteLock_Gateway has the same byte
     * as UnlockComm, and Gateway_FW_Update has the same byte as the first byte of other frames.
     */
    private static byte AddLock_Gateway[]={0x02};
    private static byte DeleteLock_Gateway[]={0x03};
    private static byte Gateway_FW_Update[]={0x01};

    /**
     * Returns the pending request rows first, then comm_response's downlinks, in one array;
     * returns null rather than an empty array when both are empty. For example, 2 pending rows and
     * 1 response give a length-3 array with the response at index 2.
     */
    public static Downlink[] SendCommand(Context context) {
        // The stored answers are applied first, so a request already answered is not sent again.
        Downlink[] MQTTresponse = comm_response.SendResponse1(context);
        /*************   取得命令與Wifi Info  *************/
        String sql = "select DID_Str, CredentialData, AssignDID, GatewayID from tbWifi_Request  where Flag= '0' and CredentialData is not null ";
        Cursor mCursor = Infos.singleton().W_db_Open("Run", sql, null, context, true, null, "");
        // Sized from the cursor count, so every slot is filled by the loop below.
        Downlink mDownlink[] = new Downlink[mCursor.getCount()];
        if (mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            for (int k = 0; k < mCursor.getCount(); k++) {
                String PWD = "00";
                if(mCursor.getBlob(1)!=null) {
                    // The credential blob is sent as a hex string; "00" is used only when the blob
                    // is null.
                    PWD = String_Byte.bytArrayToHex(mCursor.getBlob(1));
                }
                String AssignDID=mCursor.getString(2);
                String GatewayID=mCursor.getString(3);
                if(GatewayID==null)
                    GatewayID="";

                // The last Downlink argument is true only when AssignDID is non-empty, which
                // Wifi_Comm sets to "1" for most modes.
                if((AssignDID==null)||(AssignDID.equals("")))
                    mDownlink[k] = new Downlink(mCursor.getString(0), PWD , GatewayID, false);
                else
                    mDownlink[k] = new Downlink(mCursor.getString(0), PWD , GatewayID, true);
                mCursor.moveToNext();
            }
        }
        mCursor.close();
        Downlink[] MQTTdata = new Downlink[mDownlink.length + MQTTresponse.length];
        for(int k=0; k<mDownlink.length; k++)
            MQTTdata[k] = mDownlink[k];
        for(int k=0; k<MQTTresponse.length; k++)
            MQTTdata[k+mDownlink.length] = MQTTresponse[k];
        // Callers must handle null here when nothing is pending.
        if (MQTTdata.length == 0)
            return null;
        return MQTTdata;
    }

     /**
      * Reads the reply's hex data by fixed offsets: chars 0-25 are the rolling number, 26-27 the
      * result code, and 28-35 four sequence bytes. The row is matched on DID and CommSEQ. An Ack
      * sets Flag 3. Otherwise, code "00" sets Flag 1 unless the row is already 2 or 3, "01" leaves
      * the Flag alone, and any other code sets 3. Data shorter than 36 chars throws inside the try
      * and is only logged.
      */
     public static void UpdateDB_WifiRequest(Downlink mDownlink, Context context, boolean Ack) {
        try {
            String DID = mDownlink.DID;
            String RollingNO = mDownlink.data.substring(0, 26);
            String CommCode = mDownlink.data.substring(26, 28);
            // Runs before the sequence is parsed, so it is still called for a reply whose sequence
            // field is too short.
            getAgen.getAgent_time(DID, context);

            byte LockSEQ_Byte[] = String_Byte.HextoByteArray(mDownlink.data.substring(28, 36));
            // Only the first four decoded bytes form the sequence, even if the substring decodes
            // to more.
            byte LockSEQ_4Byte[] = {LockSEQ_Byte[0], LockSEQ_Byte[1], LockSEQ_Byte[2], LockSEQ_Byte[3]};
            int LockSEQ = (int) String_Byte.BytesToInt(LockSEQ_4Byte);

            if (Ack) {
                ContentValues mvalue = new ContentValues();
                mvalue.put("Flag", "3");
                Infos.singleton().W_db_Open("Update", "DID_Str= ? and CommSEQ= ?", new String[]{DID, Integer.toString(LockSEQ)}, context, false, mvalue, "tbWifi_Request");
            } else {
                if (CommCode.equals("00")) {
                    ContentValues mvalue = new ContentValues();
                    mvalue.put("Flag", "1");
                    Infos.singleton().W_db_Open("Update", "Flag <> '3' and Flag<> '2' and DID_Str= ? and CommSEQ= ?", new String[]{DID, Integer.toString(LockSEQ)}, context, false, mvalue, "tbWifi_Request");
                } else if (CommCode.equals("01")) {
                    // For code "01", the two one-byte time fields are read and the row's Flag
                    // stays unchanged.
                    String Time1 = mDownlink.data.substring(36, 38);
                    String Time2 = mDownlink.data.substring(38, 40);
                } else {
                    ContentValues mvalue = new ContentValues();
                    mvalue.put("Flag", "3");
                    Infos.singleton().W_db_Open("Update", "DID_Str= ? and CommSEQ= ?", new String[]{DID, Integer.toString(LockSEQ)}, context, false, mvalue, "tbWifi_Request");
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so the caller cannot tell whether the row was
            // updated.
            new LogException(e);
        }
    }

     /**
      * Each call consumes sequence numbers from Infos, builds the framed command and appends one
      * tbWifi_Request row. It then patches that row's AssignDID, GatewayID, CommType and State by
      * owner DID and LockSEQ. The Flag written decides whether SendCommand will pick the row up.
      */
     public static void Wifi_Comm(String OwnerDID, String ClientDID, String OP_Mode, long startTIME, long endTIME, password_class mPswd, Gateway_RequestData mGATEWAY_RequestData, Context context, String IP) {

        byte CMD[] = null;
        byte CMD_Flag[] = null;

        String Flag = null;
        byte CredentialData[] = null;
        byte CMD_DATA[] = null;

        int GetLockState = 0;

        int isGatewayAdd=0;
        // isGatewayAdd is 1 only for request data with a non-empty GatewayID.
        if ( (mGATEWAY_RequestData==null) || (mGATEWAY_RequestData.GatewayID.equals("")) )
            isGatewayAdd=0;
        else
            isGatewayAdd=1;

        // check OwnerDID is gateway mode
        if ( (isGatewayAdd==1) || Infos.singleton().IsGatewayPaired(OwnerDID)){
            // A gateway request, or an owner already paired to a gateway, skips the Wi-Fi pairing
            // check below.
            GetLockState=1;
        }

        boolean bPaired = Infos.singleton().IsWifiPaired(OwnerDID) && Infos.singleton().IsWifiSetup(OwnerDID);
        // Flag "1" rows are not read by SendCommand, which selects only Flag '0'. So a lock that
        // is neither gateway-linked nor Wi-Fi paired and set up gets a stored but unsent command,
        // unless the mode is AddLock_Gateway.
        if ((GetLockState==0)&&( ! bPaired ) && ! OP_Mode.equals("AddLock_Gateway")) {     // 未Paired
            Flag = "1";
        } else
            Flag = "0";

        int RollingNO = 0;                  //Key_Rolling_NO
        int LockSEQ = 0;                    //Agent_SN
        CMD_Flag=new byte[1];
        CMD_Flag[0]=0x00;

        int ToDB_LockSEQ = 0; // 存資料庫的LockSEQ

        byte[] CommSEQ;
        // This number goes into the frame and the CommSEQ column, which UpdateDB_WifiRequest
        // matches against the sequence in a reply.
        int CommSEQ_No = Infos.singleton(context).getWifiSeqAdd(OwnerDID, 1);

        CommSEQ = String_Byte.IntToBytes(CommSEQ_No);

        RollingNO = Infos.singleton(context).getAdminRollingNO(OwnerDID);
        LockSEQ = Infos.singleton(context).getAddCommSN(OwnerDID, 1);
        // ToDB_LockSEQ is the value stored in the LockSEQ column; each branch below sets it
        // together with LockSEQ.
        ToDB_LockSEQ = LockSEQ;

        if(OP_Mode.contains("Gateway")){
            // Gateway modes use a counter kept per GatewayID, so mGATEWAY_RequestData must be
            // non-null here or this throws.
            LockSEQ = Infos.singleton().getAddGatewaySN(mGATEWAY_RequestData.GatewayID);
            ToDB_LockSEQ = LockSEQ;

        }

        if( (mGATEWAY_RequestData!=null) && (mGATEWAY_RequestData.State!=null) && (mGATEWAY_RequestData.State.equals("1"))){
            // Request data with State "1" forces sequence 0 both in the credential and in the
            // stored row.
            LockSEQ=0;
            ToDB_LockSEQ=0;
        }


        // The current time is used as the credential time and stored as both LockTIME and start
        // time.
        long LockTIME = System.currentTimeMillis();

        if (OP_Mode.equals("Unlock")) {
            CMD = UnlockComm;
            CMD_Flag[0] = 0x00;
            CMD_DATA = new byte[]{0x00, 0x24};   //表示data_length為0x24=36
        } else if (OP_Mode.equals("UpdateAccess")) {
            CMD = UpdateARComm;
            CMD_DATA = new byte[]{0x00, 0x34};   //表示data_length為0x34=52
        } else if (OP_Mode.equals("DeleteClient")) {
            CMD = DeleteComm;
            CMD_DATA = new byte[]{0x00, 0x24};   //表示data_length為0x24=36
        } else if (OP_Mode.equals("CancelUnlock")) {

            CMD = CancelUnlockComm;
            CMD_DATA = new byte[]{0x00, 0x14};   //表示data_length為0x14=20
            // CancelUnlock reuses the LockSEQ of the last '03' row the query returns for this
            // owner; with no such row, it keeps the fresh counter value.
            Cursor mCursor = Infos.singleton().W_db_Open("Run", "select LockSEQ from tbWifi_Request where CommCode='03' and DID_Str= ?", new String[]{OwnerDID}, context, true, null, "");
            if (mCursor.getCount() > 0) {
                mCursor.moveToLast();
                LockSEQ = mCursor.getInt(0);
                ToDB_LockSEQ=mCursor.getInt(0);
            }
            ContentValues mvalue = new ContentValues();
            mvalue.put("Flag", "3");
            // This closes this owner's stored '03' requests with Flag 3.
            Infos.singleton().W_db_Open("Update", "CommCode='03' and DID_Str= ?", new String[]{OwnerDID}, context, false, mvalue, "tbWifi_Request");
            mCursor.close();

        } else if (OP_Mode.equals("ScheduleChannel")) {
            CMD = ScheduleChannelComm;
            CMD_DATA = new byte[]{0x00, 0x24};   //表示data_length為0x24=36
        } else if (OP_Mode.equals("AddPassWord")) {
            CMD = AddPassComm;
            CMD_DATA = new byte[]{0x00, 0x54};   //表示data_length為0x54=84
        } else if (OP_Mode.equals("ClientSuspend")) {
            CMD = SuspendComm;
            CMD_DATA = new byte[]{0x00, 0x34};   //表示data_length為0x34=52
        } else if (OP_Mode.equals("UpdateClient2")) {
            CMD = Update2Comm;
            // The length depends on the lock type: 0x64 for a code lock, 0x44 otherwise.
            ParamConvert mParamConvert = new ParamConvert(context);
            if (mParamConvert.IsCodeLock(OwnerDID)){
                CMD_DATA = new byte[]{0x00, 0x64};   //表示data_length為0x64=100
            }else {
                CMD_DATA = new byte[]{0x00, 0x44};   //表示data_length為0x44=68
            }
        } else if (OP_Mode.equals("Delete2")) {
            CMD = Delete2Comm;
            CMD_DATA = new byte[]{0x00, 0x34};   //表示data_length為0x34=52
        } else if (OP_Mode.equals("SyncParam")) {
            CMD = SyncParamComm;
            CMD_DATA = Data_length;
        } else if (OP_Mode.equals("AddPassword2")) {
            // AddPassword2, Channel2 and Clone_Card set only the command code and no CMD_DATA.
            CMD = AddPass2Comm;
        } else if (OP_Mode.equals("Channel2")) {
            CMD = Channel2;
        } else if (OP_Mode.equals("TEST_INTERNET")) {
            CMD = TEST_INTERNET;
            CMD_DATA = new byte[]{0x00, 0x14};   //表示data_length為0x14=20
        } else if (OP_Mode.equals("Remote_Unlock")) {
            CMD = Remote_Unlock;
            CMD_DATA = new byte[]{0x00, 0x24};   //表示data_length為0x24=36
        } else if (OP_Mode.equals("Remote_Lock")) {
            CMD = Remote_Lock;
            CMD_DATA = new byte[]{0x00, 0x24};   //表示data_length為0x24=36
        }
        // gateway commands
        else if (OP_Mode.equals("AddLock_Gateway")) {
            CMD_DATA = new byte[]{0x00, 0x20};   //表示data_length為0x20=32
            CMD = AddLock_Gateway;
        } else if (OP_Mode.equals("DeleteLock_Gateway")) {
            CMD_DATA = new byte[]{0x00, 0x20};   //表示data_length為0x20=32
            CMD = DeleteLock_Gateway;
        } else if (OP_Mode.equals("Gateway_FW_Update")) {
            CMD_DATA = new byte[]{0x00, 0x10};   //表示data_length為0x10=16
            CMD = Gateway_FW_Update;
        } else if (OP_Mode.equals("Clone_Card")) {
            CMD = Clone_Card;
        }

        String strComm = String_Byte.bytArrayToHex(CMD);
        // The credential is built after the sequence overrides above, so gateway, State "1" and
        // CancelUnlock values all end up inside it.
        CredentialData = Wifi_Credential.DataCredential(RollingNO, LockSEQ, CMD, LockTIME, endTIME, OwnerDID, ClientDID, mPswd, OP_Mode, mGATEWAY_RequestData, context, IP);

        byte[] DATALENG;
        if (OP_Mode.equals("SyncParam")) {
            DATALENG = Data_length;
        } else {
            // Only the low byte carries the length, so this field covers credentials of at most
            // 255 bytes; a 36-byte credential gives {0x00, 0x24}.
            DATALENG = new byte[]{0x00, (byte) CredentialData.length};   //表示data_length為DATA的長度
        }

        byte[] QuareTor_Comm;

        // check OwnerDID is Gateway Mode
        if( (OP_Mode.contains("Gateway"))) {
            // The null argument is passed in the same slot for both prefixes.
            QuareTor_Comm = CombineWifi.CombineWifiComm(DOWN_CMD_PREFIX_Gateway, CMD_Flag, CommSEQ, null, CMD, DATALENG, CredentialData);
        } else{
            QuareTor_Comm = CombineWifi.CombineWifiComm(DOWN_CMD_PREFIX, CMD_Flag, CommSEQ, null, CMD, DATALENG, CredentialData);
        }

        /************** 存在 sqlite **************************/
        if (mPswd == null || mPswd.PWD == null) {
            // Without a password, empty strings and null access data are stored in the password
            // fields.
            Infos.singleton().append_tbWifi_Request(OwnerDID, ClientDID, CommSEQ_No, strComm, RollingNO, ToDB_LockSEQ, LockTIME, QuareTor_Comm, Flag, "", "", null, LockTIME, endTIME, "tbWifi_Request");
        } else {
            String pswd = String_Byte.bytArrayToHex(mPswd.PWD);
            Infos.singleton().append_tbWifi_Request(OwnerDID, ClientDID, CommSEQ_No, strComm, RollingNO, ToDB_LockSEQ, LockTIME, QuareTor_Comm, Flag, pswd, mPswd.UserNM, mPswd.Access_Data, LockTIME, endTIME, "tbWifi_Request");
            if ( ! OP_Mode.equals("AddLock_Gateway") && !OP_Mode.equals("Gateway_FW_Update")) {
                ContentValues mvalue = new ContentValues();
                mvalue.put("AssignDID", "1");
                Infos.singleton().W_db_Open("Update", "DID_Str= ? and LockSEQ= ?", new String[]{OwnerDID, Integer.toString(ToDB_LockSEQ)}, MyApp.mContext, false, mvalue, "tbWifi_Request");
            }
        }

        // Rows for this owner and sequence get AssignDID "1", which SendCommand turns into the
        // Downlink's true flag; AddLock_Gateway and Gateway_FW_Update rows are not marked.
        if( !OP_Mode.equals("AddLock_Gateway") && !OP_Mode.equals("Gateway_FW_Update") ){
            ContentValues mvalue = new ContentValues();
            mvalue.put("AssignDID", "1");
            Infos.singleton().W_db_Open("Update", "DID_Str= ? and LockSEQ= ?", new String[]{OwnerDID, Integer.toString(ToDB_LockSEQ)}, MyApp.mContext, false, mvalue, "tbWifi_Request");
        }


        // Gateway rows are tagged with CommType "1" and the GatewayID, and State "1" is copied
        // across when the request data carries it.
        if (OP_Mode.contains("Gateway")) {
            ContentValues mvalue = new ContentValues();
            if( (mGATEWAY_RequestData.State!=null) && (mGATEWAY_RequestData.State.equals("1"))) {
                mvalue.put("State", "1");
            }
            mvalue.put("GatewayID", mGATEWAY_RequestData.GatewayID);       //fill LockID or GatewayID
            mvalue.put("CommType", "1");
            Infos.singleton().W_db_Open("Update", "DID_Str= ? and LockSEQ= ?", new String[]{OwnerDID, Integer.toString(ToDB_LockSEQ)}, MyApp.mContext, false, mvalue, "tbWifi_Request");
        }

    }

    /**
     * Returns true when no response row exists for this owner and code, or when ReadLockSEQ is at
     * least the LockSEQ of the first row returned. For example, a stored 5 with a read of 7 gives
     * true, and a read of 4 gives false.
     */
    private static boolean CheckReadData(int Rollingcode, int ReadLockSEQ, String CMD, String OwnerDID) {               //確保讀回的LockSEQ >= response SEQ
        Cursor mCursor = Infos.singleton().W_db_Open("Run", "select RollingNO, LockSEQ from tbWifi_Response  where DID_Str= ? and CommCode= ? ", new String[]{OwnerDID, CMD}, MyApp.mContext, true, null, "");
        mCursor.moveToFirst();
        boolean isTrue = false;
        // The count is checked before any column is read, so an empty cursor never reaches getInt.
        if (mCursor.getCount() <= 0) {
            isTrue = true;
        } else if (ReadLockSEQ >= mCursor.getInt(1)) {
            isTrue = true;
        }
        mCursor.close();
        return isTrue;
    }

    /**
     * The message goes through the MyHandler singleton, which is also stored in QuaretorMain_1.mMsg.
     */
    private static void SendMsg(int what) {
        Message msg = new Message();
        msg.what = what;
        QuaretorMain_1.mMsg = MyHandler.getInstance();
        QuaretorMain_1.mMsg.sendMessage(msg);
    }



}
