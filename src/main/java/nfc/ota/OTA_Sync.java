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

import nfc.api.general_fun.LogException;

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
        while (locks.moveToNext()) {
            String DID_Str = locks.getString(0);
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
                new LogException(e, "OTA_Sync_Client_All_Lock");
            }
        }
        locks.close();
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
