/*
 * Reframes an NFC command for BLE by dropping a fixed-length header and putting a zero-filled
 * block in front of the remaining payload.
 */
package com.melrato.quaretor.adjustProtocol;

import nfc.api.GlobalVar;

public class adjust_protocol {
    public static byte[] NFCtoBLE(byte[] cmd) {
        // Only this variant sets the shared offset; NFCtoBLE_Sync leaves it unchanged.
        GlobalVar.OffSet=14;
        byte[] bleCmd = new byte[31];
        // Example: a 20-byte command keeps bytes 5..19 (15 bytes) after 31 zero bytes, giving 46;
        // fewer than 5 input bytes make a negative array size and throw.
        byte[] outputCmd = new byte[cmd.length - 5 + bleCmd.length];
        byte[] rCmd = new byte[cmd.length - 5];
        System.arraycopy(cmd, 5, rCmd, 0, rCmd.length);

        System.arraycopy(bleCmd, 0, outputCmd, 0, bleCmd.length);
        System.arraycopy( rCmd, 0, outputCmd, bleCmd.length,outputCmd.length-bleCmd.length);

        return outputCmd;
    }

    public static byte[] NFCtoBLE_Sync(byte[] cmd) {
        byte[] bleCmd = new byte[27];
        byte[] outputCmd = new byte[cmd.length - 1 + bleCmd.length];
        byte[] rCmd = new byte[cmd.length - 1];
        System.arraycopy(cmd, 1, rCmd, 0, rCmd.length);

        System.arraycopy(bleCmd, 0, outputCmd, 0, bleCmd.length);
        System.arraycopy( rCmd, 0, outputCmd, bleCmd.length,outputCmd.length-bleCmd.length);

        return outputCmd;
    }

}
