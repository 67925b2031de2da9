package com.melrato.quaretor;

import nfc.api.GlobalVar;

/**
 * Made right before a new BLE scan or command: resets the state of the last BLE session. The lock
 * (GlobalVar.OpenLock_DID) is kept, since callers scan for it again.
 */
public class ClearGlobal_Var {

    public ClearGlobal_Var() {
        GlobalVar.ble_Comm = "";
        GlobalVar.ble_Comm_Scan = "";
        GlobalVar.ActMode = "";
        GlobalVar.ErrorStatus = "";
        GlobalVar.Re_Connecting = "";
        GlobalVar.Get_byte = null;
        GlobalVar.Transfer_byte = null;
        GlobalVar.goFlow = false;
        GlobalVar.ble_Done = false;
        GlobalVar.EverRun = false;
        GlobalVar.StepSN = 0;
        GlobalVar.PackDone = false;
        GlobalVar.GoWrite = true;
        GlobalVar.Resend_CountQty = 0;
        GlobalVar.MonitorCount = 0;
    }
}
