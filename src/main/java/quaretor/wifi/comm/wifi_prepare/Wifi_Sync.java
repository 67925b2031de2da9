package quaretor.wifi.comm.wifi_prepare;

import android.content.Context;

import com.melrato.keybutler.ota.service.EventPollingService;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.LogException;
import quaretor.wifi.comm.password_class;
import quaretor.wifi.gateway.Gateway_RequestData;

/**
 * Queues a command for a lock behind a gateway or on Wi-Fi (comm_request.Wifi_Comm) and starts
 * the polling service, which sends the queued commands through the backend and reads back the
 * answers.
 */
public class Wifi_Sync {

    public Wifi_Sync() {
    }

    /**
     * Sends the lock's parameters that wait for a sync (ParamSync '1'). Only for a lock with a
     * gateway or Wi-Fi: building the request marks the parameters as sent ('2'), so for any other
     * lock they are left to the BLE sync.
     */
    public void Wifi_SyncParam(String DID, String ClientDID, Context context) {
        Infos mInfos = Infos.singleton(context);
        if (!mInfos.IsGatewayPaired(DID) && !(mInfos.IsWifiPaired(DID) && mInfos.IsWifiSetup(DID)))
            return;
        Queue(DID, ClientDID, "SyncParam", null, null, "0", context);
    }

    /**
     * enable "1" suspends the client (FID), any other value lifts the suspension.
     */
    public void Wifi_ClientSuspend(String DID, String FID, Context context, String enable) {
        Queue(DID, FID, "ClientSuspend", null, null, enable, context);
    }

    public void Wifi_TEST_INTERNET(String DID, String ClientDID, password_class mPswd, Context context) {
        Queue(DID, ClientDID, "TEST_INTERNET", mPswd, null, "0", context);
    }

    public void Wifi_AddLock_Gateway(String DID, String ClientDID, password_class mPswd, String GatewayID, Context context) {
        Gateway_RequestData mGATEWAY_RequestData = new Gateway_RequestData();
        mGATEWAY_RequestData.GatewayID = GatewayID;
        Queue(DID, ClientDID, "AddLock_Gateway", mPswd, mGATEWAY_RequestData, "0", context);
    }

    /**
     * A command that cannot be built (no key stored) is logged and not queued.
     */
    private static synchronized void Queue(String DID, String ClientDID, String OP_Mode, password_class mPswd, Gateway_RequestData mGATEWAY_RequestData, String enable, Context context) {
        try {
            Wifi_Credential.Suspend_Enable = enable;
            comm_request.Wifi_Comm(DID, ClientDID, OP_Mode, System.currentTimeMillis(), 0, mPswd, mGATEWAY_RequestData, context, "");
            EventPollingService.start(context);
        } catch (Exception e) {
            new LogException(e, "Wifi_Sync " + OP_Mode);
        }
    }
}
