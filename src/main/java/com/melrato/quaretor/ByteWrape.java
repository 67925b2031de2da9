package com.melrato.quaretor;

import java.io.UnsupportedEncodingException;

import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;
import nfc.api.MimeTypeWrape;

/**
 * Cuts a BLE command ([0x80][ver][cls][sub][len][data]) into the packets written to the lock's
 * characteristic, and builds such commands with the NFC framing the other steps use.
 */
public class ByteWrape {

    /** A write without response carries at most 20 bytes with the default ATT MTU of 23. */
    public static final int PACKET_SIZE = 20;

    /** The packets of cmd in order, or null when there is no command. */
    public static byte[][] BLE_Send(byte[] cmd) {
        if (cmd == null)
            return null;
        int qty = (cmd.length + PACKET_SIZE - 1) / PACKET_SIZE;
        byte[][] packets = new byte[qty][];
        for (int i = 0; i < qty; i++) {
            int len = Math.min(PACKET_SIZE, cmd.length - i * PACKET_SIZE);
            packets[i] = new byte[len];
            System.arraycopy(cmd, i * PACKET_SIZE, packets[i], 0, len);
        }
        return packets;
    }

    /**
     * The BLE command cls sub with data, built as the NFC record (MIME head, type header, data)
     * and turned into the BLE layout by IdoDep_Access.TransceiveTag. data holds at most 255 bytes.
     */
    public static byte[] BLE_Cmd(byte cls, byte sub, byte[] data) {
        byte[] record = IdoDep_Access.NDEF_data(MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data.length + 3),
                IdoDep_Access.NDEF_data(new byte[]{cls, sub, (byte) data.length}, data));
        try {
            return IdoDep_Access.TransceiveTag(IdoDep_Access.Wrap_NDEF(record));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
