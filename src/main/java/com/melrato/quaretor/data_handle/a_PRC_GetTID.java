package com.melrato.quaretor.data_handle;

import android.content.Context;

import com.melrato.quaretor.ByteWrape;

import java.util.Arrays;

import nfc.api.GlobalVar;
import nfc.api.IdoDep_Interface;
import nfc.api.general_fun.LogException;

/**
 * Reads the lock's TIDs page by page. 04 01 [session answer 16] asks for the next page; the
 * reply's data is [random 16] then per TID [SDID_TID_Key 16][TID_SN 2], as an NFC tap reads it
 * (IdoDep_Interface.PRC_Response). A page with TIDs is taken with 04 02, after which the lock
 * moves to its next page; a page with none ends the read.
 */
public class a_PRC_GetTID {

    private static final int ENTRY = 18;

    public static byte[] GetTID_DataIN(byte[] response16) {
        return ByteWrape.BLE_Cmd((byte) 0x04, (byte) 0x01, response16 == null ? new byte[16] : Arrays.copyOf(response16, 16));
    }

    /** The command that takes the page nfcView, or null when it holds no TID. */
    public static byte[] GetTID_FinishDataIn(byte[] nfcView) {
        int p = 18 + GlobalVar.OffSet;
        if (nfcView == null || nfcView.length < p + 16 + ENTRY)
            return null;
        return ByteWrape.BLE_Cmd((byte) 0x04, (byte) 0x02, new byte[]{(byte) ((nfcView.length - p - 16) / ENTRY)});
    }

    /** Stores the TIDs of the page nfcView into tbPRC_TID (a known TID_SN gets the new key). */
    public static void GetTID_Result(byte[] nfcView, byte[] DID, Context context) {
        try {
            IdoDep_Interface.PRC_Response(nfcView, true, DID, context);
        } catch (Exception e) {
            new LogException(e);
        }
    }
}
