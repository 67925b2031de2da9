/*
 * Builds the lock's two rename commands as ByteWrape frames. Both cut or zero-pad the given name
 * to exactly 16 bytes, so a 20-byte name loses its last 4 bytes.
 */
package com.melrato.quaretor.data_handle;

import android.content.Context;

import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.ByteWrape;

import java.util.Arrays;

import nfc.api.general_fun.String_Byte;

/**
 * Name changes sent to the lock: 05 05 [FID 16][user name 16] and 05 0C [lock name 16].
 */
public class a_ChangeName {

    public static byte[] Admin_ChangeNM(byte[] name, String DID_Str, Context context) {
        byte[] data = new byte[32];
        // The phone's FID hex must decode to at least 16 bytes, or arraycopy throws.
        System.arraycopy(String_Byte.HextoByteArray(Infos.singleton(context).getFid()), 0, data, 0, 16);
        System.arraycopy(Arrays.copyOf(name, 16), 0, data, 16, 16);
        return ByteWrape.BLE_Cmd((byte) 0x05, (byte) 0x05, data);
    }

    public static byte[] Admin_ChangeLockNM(byte[] name16, String DID_Str, Context context) {
        return ByteWrape.BLE_Cmd((byte) 0x05, (byte) 0x0C, Arrays.copyOf(name16, 16));
    }
}
