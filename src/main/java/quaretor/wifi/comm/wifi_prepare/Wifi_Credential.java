package quaretor.wifi.comm.wifi_prepare;

import android.content.Context;

import com.melrato.keybutler.ota.storage.Infos;

import java.security.SecureRandom;
import java.util.Arrays;

import nfc.api.general_fun.String_Byte;
import quaretor.wifi.comm.password_class;
import quaretor.wifi.gateway.Gateway_RequestData;

/**
 * Picks the request_credential builder for a Wi-Fi request and feeds it. The header every builder
 * starts with: did, the first 4 bytes of the lock's DID; fid, the first 4 bytes of this phone's
 * FID; keyid, this phone's SN on the lock (its first byte). timestamp is LockTIME in seconds.
 */
public class Wifi_Credential {

    /**
     * The enable flag of the next ClientSuspend ("1" suspends); Wifi_Sync sets it.
     */
    static String Suspend_Enable = "0";

    /**
     * Never null: when there is no builder for OP_Mode or the builder gives nothing (no gateway
     * key stored), this throws, and nothing is queued.
     */
    public static byte[] DataCredential(int RollingNO, int LockSEQ, byte[] CMD, long LockTIME, long endTIME, String OwnerDID, String ClientDID, password_class mPswd, String OP_Mode, Gateway_RequestData mGATEWAY_RequestData, Context context, String IP) {
        Infos mInfos = Infos.singleton(context);
        byte[] did = Arrays.copyOf(String_Byte.HextoByteArray(OwnerDID), 4);
        byte[] fid = Arrays.copyOf(String_Byte.HextoByteArray(mInfos.getFid()), 4);
        byte[] keyid = Arrays.copyOf(String_Byte.HextoByteArray(mInfos.getSN_Str(OwnerDID)), 1);
        byte[] timestamp = String_Byte.IntToBytes((int) (LockTIME / 1000));

        byte[] Credential = null;
        if (OP_Mode.equals("SyncParam")) {
            Credential = request_credential.Data_Combine_SyncParam(OwnerDID, "", null, null, did, fid, keyid, timestamp, context);
        } else if (OP_Mode.equals("ClientSuspend")) {
            // the client's FID (16 bytes, hex) is the SKD2 field
            Credential = request_credential.Data_Combine_SuspendClient(OwnerDID, ClientDID, null, null, did, fid, keyid, timestamp, context, Suspend_Enable);
        } else if (OP_Mode.equals("TEST_INTERNET")) {
            Credential = request_credential.Data_Combine_TEST_INTERNET(OwnerDID, null, null, did, fid, keyid, timestamp, context);
        } else if (OP_Mode.equals("AddLock_Gateway")) {
            byte[] RandCode = new byte[16];
            new SecureRandom().nextBytes(RandCode);
            Credential = request_credential.Data_Combine_AddLock_Gateway(String_Byte.bytArrayToHex(RandCode), null, null, fid, did, keyid, timestamp, mGATEWAY_RequestData, context);
        }
        if (Credential == null)
            throw new IllegalStateException("No Wi-Fi credential for " + OP_Mode + " to " + OwnerDID);
        return Credential;
    }
}
