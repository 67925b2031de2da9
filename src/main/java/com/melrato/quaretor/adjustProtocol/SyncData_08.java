package com.melrato.quaretor.adjustProtocol;

import android.content.ContentValues;
import android.content.Context;

import com.melrato.keybutler.ota.storage.Infos;

/**
 * The sync request of protocol 8 and later, and the step after a firmware update.
 */
public class SyncData_08 {

    public static byte[] Sync_DataIN(byte[] response16, byte[] async, byte[] DID, String mode, String s, byte[] action,
                                     byte[] flags, int logSN, Context context, boolean b1, boolean b2) throws Exception {
        return SyncData.Build(response16, async, action, flags, logSN, DID);
    }

    /** After a firmware update the stored version is dropped; the next auth reply brings the new one. */
    public static void SetMoliDB(String DID_Str, Context context) {
        ContentValues cv = new ContentValues();
        cv.put("FW_Ver", "");
        Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, context, false, cv, "tbDeviceList");
    }
}
