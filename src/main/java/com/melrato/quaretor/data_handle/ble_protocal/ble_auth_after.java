package com.melrato.quaretor.data_handle.ble_protocal;

import android.content.Context;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.ByteWrape;
import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.data_handle.BLE_UpdateData;
import com.melrato.quaretor.data_handle.a_getActionCode_Unlock;

import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;

/**
 * The steps after the lock's auth reply: the auth finish (unlock), and the ends of a session the
 * lock refuses.
 */
public class ble_auth_after {

    /** Sends 02 02: the 16-byte answer to the lock's challenge and the action code. */
    public void Auth_Finish(byte[] response16, byte[] DID, Context context) {
        String DID_Str = String_Byte.bytArrayToHex(DID);
        byte[] action = GlobalVar.ActionCode_lock;
        if (action == null || action.length == 0)
            action = new a_getActionCode_Unlock().GetActionCode(DID_Str);
        byte[] data = new byte[17];
        System.arraycopy(response16, 0, data, 0, 16);
        data[16] = action[0];
        GlobalVar.ErrorStatus = "";
        GlobalVar.Transfer_byte = ByteWrape.BLE_Send(ByteWrape.BLE_Cmd((byte) 0x02, (byte) 0x02, data));
        GlobalVar.ActMode = "AuthFinish";
    }

    /** The lock has removed this phone (0x0E): the lock is dropped here too and the session ends. */
    public void Denounced(byte[] DID, Context context) {
        String DID_Str = DID == null ? GlobalVar.OpenLock_DID : String_Byte.bytArrayToHex(DID);
        DropLock(DID_Str, context);
    }

    /** The same for a client phone: the lock is the one of this session. */
    public void Denounced_Client(Context context) {
        DropLock(GlobalVar.OpenLock_DID, context);
    }

    /** The lock knows none of the keys sent (status 1 on 02 01). */
    public void WrongDID() {
        End("WrongDID", 9);
    }

    /** Status 0x20: this phone's login on the lock has expired. */
    public void login_expire() {
        GlobalVar.ErrorStatus = "login_expire";
        GlobalVar.ActMode = "";
    }

    private void DropLock(String DID_Str, Context context) {
        if (DID_Str != null && !DID_Str.equals("")) {
            String[] args = new String[]{DID_Str};
            Infos.singleton().W_db_Open("Delete", "DELETE FROM tbClientList WHERE DID_Str=?", args, context, false, null, "");
            Infos.singleton().W_db_Open("Delete", "DELETE FROM tbPRC_TID WHERE DID_Str=?", args, context, false, null, "");
            Infos.singleton().W_db_Open("Delete", "DELETE FROM tbDeviceList WHERE DID_Str=?", args, context, false, null, "");
            MyApp.getLock();
            MyApp.handler_event_UI.post(new CoreDB.RefreshUI("Denounced", true));
        }
        End("Denounced", 9);
    }

    private void End(String status, int msg) {
        GlobalVar.ErrorStatus = status;
        GlobalVar.ActMode = "";
        GlobalVar.ble_Done = true;
        PureControl.getInstance(MyApp.mContext).AllClear(status);
        BLE_UpdateData.Show_Msg(msg);
    }
}
