package com.melrato.ble.quaretor;

import java.util.ArrayList;

/**
 * The lock and gateway lists that MyApp keeps in memory. Each holds parallel lists: index i of
 * every list belongs to the same lock (or gateway).
 */
public class UserInfoWrapper {

    /**
     * MyApp.LockMac, filled by MyApp.getLock() from tbDeviceList.
     */
    public static class nowLock {
        public ArrayList<String> DID_Str = new ArrayList<String>();
        public ArrayList<String> MAC_Addr = new ArrayList<String>();
        public ArrayList<String> OriginalMAC_Addr = new ArrayList<String>();
        public ArrayList<String> TYPE = new ArrayList<String>();
        public ArrayList<String> GatewayLockStatus = new ArrayList<String>();
        public ArrayList<String> GPS_Unlock_SetDB = new ArrayList<String>();
        public ArrayList<String> Autounlock_Flag = new ArrayList<String>();
        public ArrayList<String> LockNM = new ArrayList<String>();
        public ArrayList<Integer> AdminSync = new ArrayList<Integer>();
        public ArrayList<Integer> TimeCount = new ArrayList<Integer>();
        public ArrayList<Integer> UpdateStatus = new ArrayList<Integer>();
        public ArrayList<Integer> GPS_Unlock = new ArrayList<Integer>();
        public ArrayList<Integer> LastGetTime = new ArrayList<Integer>();
        public ArrayList<Integer> Autounlock_Rssi_Distance = new ArrayList<Integer>();

        public nowLock() {
        }
    }

    /**
     * MyApp.getGatewayList, filled by MyApp.getGateway() from tbGatewayList.
     */
    public static class nowGateway {
        public ArrayList<String> GatewayID = new ArrayList<String>();
        public ArrayList<String> DID_Str = new ArrayList<String>();
        public ArrayList<String> MAC_Addr = new ArrayList<String>();
        public ArrayList<Integer> GatewayMiss = new ArrayList<Integer>();

        public nowGateway() {
        }
    }
}
