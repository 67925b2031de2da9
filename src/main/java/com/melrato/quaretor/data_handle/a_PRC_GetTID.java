package com.melrato.quaretor.data_handle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.ByteWrape;

import java.util.Arrays;

import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;

/**
 * Reads the lock's TIDs page by page. 04 01 [session answer 16] asks for the next page; the
 * reply's data is [count] then per TID [TID_SN 2][SDID_TID_Key 16]. A page with TIDs is taken
 * with 04 02, after which the lock moves to its next page; a page of 0 ends the read.
 */
public class a_PRC_GetTID {

    private static final int ENTRY = 18;

    public static byte[] GetTID_DataIN(byte[] response16) {
        return ByteWrape.BLE_Cmd((byte) 0x04, (byte) 0x01, response16 == null ? new byte[16] : Arrays.copyOf(response16, 16));
    }

    /** The command that takes the page nfcView, or null when it holds no TID. */
    public static byte[] GetTID_FinishDataIn(byte[] nfcView) {
        int p = 18 + GlobalVar.OffSet;
        if (nfcView == null || nfcView.length <= p || nfcView[p] == 0)
            return null;
        return ByteWrape.BLE_Cmd((byte) 0x04, (byte) 0x02, new byte[]{nfcView[p]});
    }

    /** Stores the TIDs of the page nfcView into tbPRC_TID (a known TID_SN gets the new key). */
    public static void GetTID_Result(byte[] nfcView, byte[] DID, Context context) {
        int p = 18 + GlobalVar.OffSet;
        if (nfcView == null || nfcView.length <= p)
            return;
        int count = nfcView[p] & 0xFF;
        String DID_Str = String_Byte.bytArrayToHex(DID);
        for (int i = 0; i < count; i++) {
            int at = p + 1 + i * ENTRY;
            if (at + ENTRY > nfcView.length)
                break;
            byte[] sn = Arrays.copyOfRange(nfcView, at, at + 2);
            byte[] key = Arrays.copyOfRange(nfcView, at + 2, at + ENTRY);
            String SN_Str = String_Byte.bytArrayToHex(sn);
            Cursor c = Infos.singleton().W_db_Open("Run", "SELECT SN FROM tbPRC_TID where DID_Str=? and SN_Str=?",
                    new String[]{DID_Str, SN_Str}, context, true, null, "");
            boolean known = c.getCount() > 0;
            c.close();
            if (known) {
                ContentValues cv = new ContentValues();
                cv.put("SDID_TID_Key", key);
                Infos.singleton().W_db_Open("Update", "DID_Str=? and SN_Str=?", new String[]{DID_Str, SN_Str}, context, false, cv, "tbPRC_TID");
            } else {
                Infos.singleton().appendPRC_TID(DID, key, null, sn, "", null, 0, "", "");
            }
        }
    }
}
