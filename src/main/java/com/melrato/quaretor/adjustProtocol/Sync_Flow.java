package com.melrato.quaretor.adjustProtocol;

import android.content.Context;

import nfc.api.Sync_Response;
import nfc.api.general_fun.LogException;

/**
 * Stores a BLE sync reply (clients and logs) through the sync parser the NFC path uses.
 */
public class Sync_Flow {

    public static void Sync_FlowAdjust(byte[] nfcView, byte[] DID, int deviceLogSN, int clientQty, Context context) {
        try {
            Sync_Response.singleton(context);
            Sync_Response.Sync_Response1(nfcView, DID, false);
        } catch (Exception e) {
            new LogException(e);
        }
    }
}
