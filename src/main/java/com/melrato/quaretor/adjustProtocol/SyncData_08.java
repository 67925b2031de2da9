package com.melrato.quaretor.adjustProtocol;

import android.content.ContentValues;
import android.content.Context;

import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateLock;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.data_handle.a_API_SetProperty;

import nfc.api.GlobalVar;
import nfc.api.general_fun.file_stream;

/**
 * The sync request of protocol 8 and later, and the step after a firmware update.
 */
public class SyncData_08 {

    public static byte[] Sync_DataIN(byte[] response16, byte[] async, byte[] DID, String mode, String s, byte[] action,
                                     byte[] flags, int logSN, Context context, boolean b1, boolean b2) throws Exception {
        return SyncData.Build(response16, async, action, flags, logSN, DID);
    }

    /**
     * After a firmware update the lock runs the file it was sent: that file's version is stored
     * as the lock's, and the server is told, as it is when an auth reply brings a new version.
     */
    public static void SetMoliDB(String DID_Str, Context context) {
        String version = file_stream.getVersion_File(GlobalVar.imagePhth + "FW/" + DID_Str.substring(0, 4), a_API_SetProperty.ModalTypeTable(DID_Str, "file"));
        ContentValues cv = new ContentValues();
        cv.put("FW_Ver", version);
        Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, context, false, cv, "tbDeviceList");
        PendingRequestMaker.singleton(context).put(new Request_UpdateLock(context, DID_Str, Infos.singleton().getLockNameByDID(DID_Str), version));
    }
}
