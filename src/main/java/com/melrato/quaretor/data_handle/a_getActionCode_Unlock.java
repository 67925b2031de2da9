package com.melrato.quaretor.data_handle;

import quaretor.server.xml.ParamConvert;

import com.melrato.ble.quaretor.MyApp;

import nfc.api.general_fun.String_Byte;

public class a_getActionCode_Unlock {

    public byte[] GetActionCode(String DID_Str) {
        byte Action_Code = 0;
        byte[] rtn = new byte[] {Action_Code};
        ParamConvert mParamConvert = new ParamConvert(MyApp.mContext);
        boolean Is_BLE_manual_locking = false;
        int Convert_Endver = 0;

        // for search by DID
        int paramIndex = mParamConvert.getIndexByDID(DID_Str);

        if (paramIndex >= 0) {

            Is_BLE_manual_locking = MyApp.getParam.Is_BLE_manual_locking.get(paramIndex).equals("1");

            byte[] endVer = String_Byte.HextoByteArray(MyApp.getParam.EndVer.get(paramIndex));
            //Version taken from the first byte only
            Convert_Endver = (int) String_Byte.BytesToInt(new byte[] {0, 0, 0, endVer[0]});

            //Versions below 9 keep the default action code
            if (Convert_Endver < 9) {
                return rtn;
            } else Action_Code = 32;//0x20 ---- Latch open
            int lockmacIdx = MyApp.LockMac.DID_Str.indexOf(DID_Str);
            //Double unlock check
            if (Is_BLE_manual_locking && lockmacIdx >= 0) {
                if (MyApp.LockMac.TYPE.get(lockmacIdx).equals("1")) { //Double unlock, deadbolt mode
                    Action_Code = 16;//0x10 ---- Deadbolt open
                } else if (MyApp.LockMac.TYPE.get(lockmacIdx).equals("") || MyApp.LockMac.TYPE.get(lockmacIdx).equals("0")) { //Double unlock, latch mode
                    Action_Code = 32;//0x20 ---- Latch open
                }
            }
        }
        return new byte[]{Action_Code};
    }

    public boolean IsLocked_Deadbolt(String DID_Str) {
        boolean Is_BLE_manual_locking = false;
        boolean Is_BLE_GetLocked = true;
        ParamConvert mParamConvert = new ParamConvert(MyApp.mContext);
        // for search by DID
        int paramIndex = mParamConvert.getIndexByDID(DID_Str);

        if (paramIndex >= 0) {
            Is_BLE_manual_locking = MyApp.getParam.Is_BLE_manual_locking.get(paramIndex).equals("1");

            int lockmacIdx = MyApp.LockMac.DID_Str.indexOf(DID_Str);
            //Double unlock check
            if (Is_BLE_manual_locking && lockmacIdx >= 0) {
                if (MyApp.LockMac.TYPE.get(lockmacIdx).equals("1")) { //Double unlock, deadbolt mode
                    Is_BLE_GetLocked = false;
                } else if (MyApp.LockMac.TYPE.get(lockmacIdx).equals("") || MyApp.LockMac.TYPE.get(lockmacIdx).equals("0")) { //Double unlock, latch mode
                    Is_BLE_GetLocked = true;
                }
            }
        }
        return Is_BLE_GetLocked;
    }
}
