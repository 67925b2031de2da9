package nfc.ota;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melrato.keybutler.ota.api.Base;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.util.HashMap;
import java.util.Map;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;

/**
 * Brings the local client lists in line with the cloud, which holds each client of a
 * cloud-centric lock.
 */
public class OTA_Sync {

    /**
     * For every lock this phone administers, a client whose cloud copy was suspended or restored
     * is marked so locally (SuspendFlag "1" or "0"), with SuspendSync "1" so that the lock learns of
     * it at its next sync. Clients the cloud does not list are left as they are.
     */
    public static void OTA_Sync_Client_All_Lock(Context mContext) {
        Infos infos = Infos.singleton(mContext);
        String token = infos.getToken();
        Cursor locks = infos.W_db_Open("Run", "select DID_Str from tbDeviceList where SN_Str='0000' or SN_Str='00'",
                null, mContext, true, null, "");
        while (locks.moveToNext())
            followCloudClients(mContext, locks.getString(0), token);
        locks.close();
    }

    private static void followCloudClients(Context mContext, String DID_Str, String token) {
        try {
            for (int page = 1; page > 0; ) {
                Https.SimpleHttpResponse response = Base.get("/api/backup/bpsclient/?lock__DID=" + DID_Str + "&page=" + page, token);
                if (Base.dumpResult(response, 200) != Result.SUCCESS)
                    break;
                JsonObject body = Json.toJsonObject(response.data);
                for (JsonElement element : body.get("results").getAsJsonArray())
                    followSuspend(mContext, DID_Str, element.getAsJsonObject());
                page = body.get("next").isJsonNull() ? 0 : page + 1;
            }
        } catch (Exception e) {
            new LogException(e, "OTA_Sync_Client");
        }
    }

    /**
     * After an NFC sync of the lock DID_Str (this phone its admin): the cloud learns the lock's
     * admin rolling number, and the lock's clients follow the cloud's suspend flags as in
     * OTA_Sync_Client_All_Lock. Runs on its own thread, so the NFC session is not held up.
     */
    public static void OTA_Sync_Client(final Context mContext, final String DID_Str, final int adminRollingNO) {
        new Thread() {
            @Override
            public void run() {
                String token = Infos.singleton(mContext).getToken();
                Map<String, Object> lock = new HashMap<>();
                lock.put("DID", DID_Str);
                lock.put("roll", adminRollingNO);
                Base.dumpResult(Base.post("/api/lock/update/", token, lock), 200);
                followCloudClients(mContext, DID_Str, token);
            }
        }.start();
    }

    /**
     * The admin of a lock is handed on (inherited) through the cloud's admin record of the lock:
     * when the cloud holds none naming this phone's account for DID_Str, one is added, with the
     * lock's DID_FID key, so that a restore gives this account the lock as its admin. Runs on its
     * own thread.
     */
    public static void OTA_Check_Inherit(final Context mContext, final String DID_Str) {
        new Thread() {
            @Override
            public void run() {
                Infos infos = Infos.singleton(mContext);
                String token = infos.getToken();
                try {
                    Https.SimpleHttpResponse response = Base.get("/api/backup/bpsadmin/?lock__DID=" + DID_Str + "&account__FID=" + infos.getFid(), token);
                    if (response == null || Base.dumpResult(response, 200) == Result.SUCCESS)
                        return;
                    if (!response.statusMessage.contains("NOT FOUND"))
                        return;
                    Map<String, Object> admin = new HashMap<>();
                    admin.put("auto_DID", DID_Str);
                    admin.put("auto_FID", infos.getFid());
                    admin.put("DID_FID_Key", String_Byte.bytArrayToHex(infos.getDID_FID_Key(DID_Str)));
                    Base.dumpResult(Base.post("/api/backup/bpsadmin/", token, admin), 201);
                } catch (Exception e) {
                    new LogException(e, "OTA_Check_Inherit");
                }
            }
        }.start();
    }

    private static void followSuspend(Context mContext, String DID_Str, JsonObject client) {
        String FID_Str = client.get("auto_FID").getAsString();
        String local = Infos.singleton(mContext).getClientSuspend(DID_Str, FID_Str);
        String cloud = client.get("is_suspended").getAsBoolean() ? "1" : "0";
        if (local.equals("1") == cloud.equals("1"))
            return;
        ContentValues values = new ContentValues();
        values.put("SuspendFlag", cloud);
        values.put("SuspendSync", "1");
        Infos.singleton(mContext).W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID_Str},
                mContext, false, values, "tbClientList");
    }
}
