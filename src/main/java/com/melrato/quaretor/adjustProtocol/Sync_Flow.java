package com.melrato.quaretor.adjustProtocol;

import android.content.Context;

import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.Sync_Response;
import nfc.api.TransferDB;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;

/**
 * Stores a BLE sync reply (clients and logs) through the sync parser the NFC path uses, then
 * copies the lock's new logs from tbLog into its own log table tbLog_<DID>, which its log page
 * reads.
 */
public class Sync_Flow {

    public static void Sync_FlowAdjust(byte[] nfcView, byte[] DID, int deviceLogSN, int clientQty, Context context) {
        try {
            Sync_Response.singleton(context);
            Sync_Response.Sync_Response1(nfcView, DID, false);
        } catch (Exception e) {
            new LogException(e);
        }
        String DID_Str = String_Byte.bytArrayToHex(DID);
        String table = "tbLog_" + DID_Str;
        Infos.singleton().W_db_Open("Create", "Create table IF not EXISTS " + table + TransferDB.CreateLog_sql, null, context, false, null, "");
        Infos.singleton().W_db_Open("Create", "INSERT INTO " + table + " SELECT * FROM tbLog WHERE DID_Str=? AND LogSN>0 AND LogSN NOT IN (SELECT LogSN FROM "
                + table + " WHERE LogSN IS NOT NULL)", new String[]{DID_Str}, context, false, null, "");
    }
}
