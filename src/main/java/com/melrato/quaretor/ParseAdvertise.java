package com.melrato.quaretor;

import android.bluetooth.BluetoothDevice;

import nfc.api.general_fun.String_Byte;

/**
 * Reads a lock's advertisement. The lock puts manufacturer-specific data (AD type 0xFF) under
 * company id 0xFFFF, the id the Bluetooth SIG keeps for tests: [model hi][model lo][flags], where
 * the model is the first two bytes of the lock's DID and flags bit 0 says the lock is in pairing
 * mode (bit 1: the deadbolt is out).
 */
public class ParseAdvertise {

    public static final int COMPANY_ID = 0xFFFF;

    public static class Advertise_Str {
        public BluetoothDevice device;
        public String MAC_Addr = "";
        public String Name = "";
        public String Model = "";
        public boolean Pairing = false;
        public boolean Deadbolt = false;
        public int Rssi = 0;
    }

    /** The parsed advertisement; Model stays "" when the record is not a lock's. */
    public static Advertise_Str Parse(BluetoothDevice device, int rssi, byte[] manufacturerData) {
        Advertise_Str adv = new Advertise_Str();
        adv.device = device;
        adv.Rssi = rssi;
        if (device != null) {
            adv.MAC_Addr = device.getAddress();
            try {
                adv.Name = device.getName() == null ? "" : device.getName();
            } catch (SecurityException e) {
                adv.Name = "";
            }
        }
        if (manufacturerData != null && manufacturerData.length >= 3) {
            adv.Model = String_Byte.bytArrayToHex(new byte[]{manufacturerData[0], manufacturerData[1]});
            adv.Pairing = (manufacturerData[2] & 0x01) != 0;
            adv.Deadbolt = (manufacturerData[2] & 0x02) != 0;
        }
        return adv;
    }

    /** The manufacturer data of a legacy scan record (AD structures), or null. */
    public static byte[] ManufacturerData(byte[] scanRecord) {
        int i = 0;
        while (scanRecord != null && i + 1 < scanRecord.length) {
            int len = scanRecord[i] & 0xFF;
            if (len == 0 || i + len >= scanRecord.length)
                break;
            int type = scanRecord[i + 1] & 0xFF;
            if (type == 0xFF && len >= 3) {
                int company = (scanRecord[i + 2] & 0xFF) | ((scanRecord[i + 3] & 0xFF) << 8);
                if (company == COMPANY_ID) {
                    byte[] data = new byte[len - 3];
                    System.arraycopy(scanRecord, i + 4, data, 0, data.length);
                    return data;
                }
            }
            i += len + 1;
        }
        return null;
    }
}
