/*
 * Protocol 7 builds its sync request and prepares for the reply through the shared SyncData code;
 * Sync_DataIN does not read mode, s, context, b1 or b2.
 */
package com.melrato.quaretor.adjustProtocol;

import android.content.Context;

/**
 * The sync request of protocol 7.
 */
public class SyncData_007 {

    public static byte[] Sync_DataIN(byte[] response16, byte[] async, byte[] DID, String mode, String s, byte[] action,
                                     byte[] flags, int logSN, Context context, boolean b1, boolean b2) throws Exception {
        return SyncData.Build(response16, async, action, flags, logSN, DID);
    }

    public static void Sync_2nd(String DID_Str, Context context) {
        SyncData.Sync_2nd(DID_Str, context);
    }
}
