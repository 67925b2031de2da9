/*
 * Callers queue the packets in GlobalVar.Transfer_byte before calling. The method writes them in
 * order to one characteristic and records its progress in GlobalVar.StepSN and GlobalVar.PackDone.
 * It clears the queue only after the last packet is accepted.
 */
package com.melrato.quaretor.data_handle;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melrato.quaretor.BluetoothLeService;

import java.util.UUID;

import nfc.api.GlobalVar;
import nfc.api.general_fun.LogShow;

/**
 * Writes the packets of GlobalVar.Transfer_byte to the lock, in order, without response.
 */
public class GetBLE_Service {

    public static void BLE_Service_Without_Single(UUID service, UUID characteristic, BluetoothLeService mBluetoothLeService) {
        byte[][] packets = GlobalVar.Transfer_byte;
        if (packets == null || mBluetoothLeService == null)
            return;
        BluetoothGattCharacteristic ch = mBluetoothLeService.getCharacteristic(service, characteristic);
        if (ch == null) {
            LogShow.Log_Show("GetBLE_Service", "no characteristic " + characteristic);
            return;
        }
        ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        GlobalVar.PackDone = false;
        for (int i = 0; i < packets.length; i++) {
            GlobalVar.StepSN = i;
            // A refused write ends the loop at once. PackDone stays false, Transfer_byte keeps its
            // packets, and StepSN holds the index of the packet that failed.
            if (!mBluetoothLeService.writeCharacteristic(ch, packets[i]))
                return;
        }
        GlobalVar.PackDone = true;
        GlobalVar.Transfer_byte = null;
    }
}
