package com.melrato.keybutler.ota.model;

/**
 * Why a BLE auto-unlock did not happen.
 */
public enum BleErrorType {
    /** The phone was too far from the lock (signal below the set RSSI). */
    InvalidRSSI
}
