/*
 * Fetches public account data from the server with the stored token and turns the JSON into
 * PublicAccount objects. Both lookups go through get and dumpResult, and toPublicAccount maps each
 * JSON object in either case.
 */
package com.melrato.keybutler.ota.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrato.keybutler.ota.model.PublicAccount;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.network.Https;

import nfc.api.general_fun.String_Byte;

import static com.melrato.keybutler.ota.model.Result.*;

public class AccountApi extends Base {
    /**
     * REQUEST_DATA_INVALID when no account has this e-mail.
     */
    public static ResultWithData<PublicAccount> getPublicInfo(String email) {
        Https.SimpleHttpResponse response = get("/api/account/public_info/?email=" + email, Infos.singleton().getToken());
        Result result = dumpResult(response, 200);

        if (result == SUCCESS)
            return new ResultWithData<>(result, toPublicAccount(JsonParser.parseString(response.data).getAsJsonObject()));
        // A 404 becomes REQUEST_DATA_INVALID with the response body kept; any other failure
        // returns dumpResult's result and no data.
        if (response != null && response.statusCode == 404)
            return new ResultWithData<>(REQUEST_DATA_INVALID, null, response.data);
        return new ResultWithData<>(result, null);
    }

    /**
     * The accounts in the order of fids; a FID the server does not know is left out.
     */
    public static ResultWithData<PublicAccount[]> getPublicInfoByFIDs(String[] fids) {
        // The FIDs are sent comma-joined, so {"A1", "B2"} gives FIDs=A1,B2.
        Https.SimpleHttpResponse response = get("/api/account/public_info/?FIDs=" + String.join(",", fids), Infos.singleton().getToken());
        Result result = dumpResult(response, 200);

        if (result != SUCCESS)
            return new ResultWithData<>(result, null);
        JsonArray array = JsonParser.parseString(response.data).getAsJsonArray();
        // The result is as long as the server's list, not as the fids argument.
        PublicAccount[] accounts = new PublicAccount[array.size()];
        for (int i = 0; i < accounts.length; i++)
            accounts[i] = toPublicAccount(array.get(i).getAsJsonObject());
        return new ResultWithData<>(result, accounts);
    }

    /**
     * The wire names are public_key (hex), FID, username and end_version.
     */
    private static PublicAccount toPublicAccount(JsonObject jo) {
        PublicAccount account = new PublicAccount();
        // public_key arrives as a hex string and is stored as bytes.
        account.publicKey = String_Byte.HextoByteArray(jo.get("public_key").getAsString());
        account.FID = jo.get("FID").getAsString();
        account.username = jo.get("username").getAsString();
        JsonElement endVersion = jo.get("end_version");
        // A missing or JSON-null end_version becomes 0; the other fields are read without such a
        // check.
        account.end_version = endVersion == null || endVersion.isJsonNull() ? 0 : endVersion.getAsInt();
        return account;
    }
}
