/*
 * Account calls for registration, sign-in and sign-out, plus finding a push registration id from
 * Firebase or JPush. Each method posts a payload to an account endpoint and turns the response
 * into a Result code. Some also return a parsed PrivateAccount, a string or an error message. The
 * deprecated methods keep older flows that build their payloads by hand and use the same Base
 * helpers.
 */
package com.melrato.keybutler.ota.api;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.PrivateAccount;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.SignInData;
import com.melrato.keybutler.ota.model.SignUpData;
import com.melrato.keybutler.util.AppInfos;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.util.HashMap;
import java.util.Map;

import nfc.api.general_fun.LogException;

import static com.melrato.keybutler.ota.model.Result.*;

public class SigningApi extends Base {
    /**
     * Chooses the provider by Play Services availability. When it is available, the Firebase token
     * comes back with SUCCESS; otherwise the JPush id comes back with JPUSH. If no non-empty id is
     * found, the result is CONNECTION_FAILED with null data.
     */
    public static ResultWithData<String> getGcmRegistrationId(Context context) {
        try {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            int status = availability.isGooglePlayServicesAvailable(MyApp.mContext);
            String pushId = null;
            if (status == ConnectionResult.SUCCESS) {
                // getToken() returns null until a token exists, so toString() throws and control
                // moves to the JPush fallback in the catch block.
                pushId = FirebaseInstanceId.getInstance().getToken().toString();

                // An empty Firebase token falls through to CONNECTION_FAILED without trying JPush.
                if (pushId != null && !pushId.isEmpty()) {
                    return new ResultWithData<String>(SUCCESS, pushId);
                }
            } else {
                pushId = JPushInterface.getRegistrationID(MyApp.mContext);
                if (pushId != null && !pushId.isEmpty()) {
                    return new ResultWithData<String>(JPUSH, pushId);
                }

            }
        } catch (Exception e) {
            new LogException(e);
            try {
                // Second attempt through JPush after any exception, including one raised in the
                // Firebase branch.
                String pushId = JPushInterface.getRegistrationID(MyApp.mContext);
                if (pushId != null && !pushId.isEmpty()) {
                    return new ResultWithData<String>(JPUSH, pushId);
                }
            } catch (Exception e1) {
                new LogException(e);
            }
        }

        return new ResultWithData<String>(CONNECTION_FAILED, null);
    }


    public static Result sendValidationCode(String k3Username) {
        Map<String, String> map = new HashMap<>();
        map.put("email", k3Username);
        map.put("lang", "EN");
        // The flag is sent as the string "true", not as a JSON boolean.
        map.put("k3", "true");

        Https.SimpleHttpResponse response = post("/api/account/validate/send/", map);

        if (response == null)
            return CONNECTION_FAILED;

        // Only 204 counts as success, because the validation-send endpoint returns no body.
        return dumpResult(response, 204);
    }

    public static ResultWithData<PrivateAccount> signUp(SignUpData signUpData) {
        // Posts the whole SignUpData as JSON. A 201 gives SUCCESS with the parsed account, and
        // known validation error text gives REQUEST_DATA_INVALID. Anything else gives
        // CONNECTION_FAILED.
        Https.SimpleHttpResponse response = post("/api/account/validate/", Json.toString(signUpData));
        Result result;
        PrivateAccount data = null;
        String message = null;
        if (response == null)
            result = CONNECTION_FAILED;
        else if (response.statusCode == 201) {
            result = SUCCESS;
            data = Json.toObject(response.data, PrivateAccount.class);
        } else if (response.data.contains("Validation not exists") || response.data.contains("Validation not correct") || response.data.contains("Validation expired")) {
            result = REQUEST_DATA_INVALID;
            // Here the message is the full response body, while signIn maps it to a fixed phrase.
            message = response.data;
        } else
            result = CONNECTION_FAILED;
        return new ResultWithData<>(result, data, message);
    }

    public static ResultWithData<PrivateAccount> signIn(SignInData signInData) {
        // Expects 200 on success, not the 201 that signUp expects.
        Https.SimpleHttpResponse response = post("/api/account/sign_in/", Json.toString(signInData));
        Result result;
        PrivateAccount data = null;
        String message = null;
        if (response == null)
            result = CONNECTION_FAILED;
        else if (response.statusCode == 200) {
            result = SUCCESS;
            data = Json.toObject(response.data, PrivateAccount.class);
        } else if (response.data.contains("Validation not exists") || response.data.contains("Validation not correct") || response.data.contains("Validation expired") ||
                response.data.contains("Not valid password") || response.data.contains("Not valid protocol version") || response.data.contains("The app version is not compatible")) {
            result = REQUEST_DATA_INVALID;
            // The first matching phrase wins, in this order. The app-version test here looks for
            // the longer text ending "for this account", so a body holding only the shorter text
            // gives REQUEST_DATA_INVALID with a null message.
            message = response.data.contains("Validation not exists") ? "Validation not exists" :
                    response.data.contains("Validation not correct") ? "Validation not correct" :
                            response.data.contains("Validation expired") ? "Validation expired" :
                                    response.data.contains("Not valid password") ? "Not valid password" :
                                            response.data.contains("Not valid protocol version") ? "Not valid protocol version" :
                                                    response.data.contains("The app version is not compatible for this account") ? "Not valid app version" :
                                                            null;

        } else
            result = CONNECTION_FAILED;
        return new ResultWithData<>(result, data, message);
    }

    public static Result signOut(String token) {
        // Posts an empty map with the token as the body.
        Https.SimpleHttpResponse response = post("/api/account/sign_out/", token, new HashMap<>());

        if (response == null)
            return CONNECTION_FAILED;

        // An UNAUTHORIZED status message is checked before the status code and gives BECOME_GHOST.
        // Any other status besides 204 gives CONNECTION_FAILED.
        if (response.statusMessage.contains("UNAUTHORIZED")) {
            return BECOME_GHOST;
        }

        return response.statusCode == 204 ? SUCCESS : CONNECTION_FAILED;
    }

    @Deprecated
    public static ResultWithData<ValidateData> validate(Context context, String k3Username, String otaUsername, String validationCode,
                                                        byte[] publicKey, String pushToken, String gcmSenderId, String password) {
        Map<String, Object> map = new HashMap<>();
        map.put("email", k3Username);
        map.put("code", validationCode);
        map.put("password", password);
        // The public key bytes are sent as a hex string.
        map.put("public_key", Bytes.toHexString(publicKey));
        map.put("push_token", pushToken);
        map.put("app_username", gcmSenderId);
        map.put("device_type", "Android");
        map.put("app_version", AppInfos.getAppVersionName(context));
        map.put("app_branch", 1);

        Https.SimpleHttpResponse response = post("/api/account/validate/", map);
        ValidateData data = null;

        Result result;
        if (response == null) {
            result = CONNECTION_FAILED;
        } else if (response.statusCode == 201) {
            // A 201 body without "username" or "uuid" makes get() return null, so getAsString
            // throws to the caller.
            JsonObject jo = Json.toJsonObject(response.data);
            result = SUCCESS;
            data = new ValidateData();
            data.OTAUsername = jo.get("username").getAsString();
            data.FID = jo.get("uuid").getAsString();
        } else {
            // Error text is matched in order: "Validation not correct" gives REQUEST_DATA_INVALID,
            // "Account already exists" gives ABORT_ACTION, and anything else gives
            // CONNECTION_FAILED.
            if (response.data.contains("Validation not correct"))
                result = REQUEST_DATA_INVALID;
            else if (response.data.contains("Account already exists"))
                result = ABORT_ACTION;
            else
                result = CONNECTION_FAILED;
        }
        return new ResultWithData<>(result, data);
    }

    @Deprecated
    public static class ValidateData {
        public String OTAUsername;
        public String FID;
    }

    @Deprecated
    public static Result register(String k3Username, String password) {
        Map<String, String> map = new HashMap<>();
        map.put("email", k3Username);
        map.put("lang", "EN");   //TODO : language pass

        Https.SimpleHttpResponse response = post("/api/account/register/", map);
        // A null response and any status other than 201 both give CONNECTION_FAILED.
        return response != null && response.statusCode == 201 ? SUCCESS : CONNECTION_FAILED;
    }

    @Deprecated
    public static Result resendValidationCode(String k3Username, String password) {
        Map<String, String> map = new HashMap<>();
        map.put("email", k3Username);
        map.put("lang", "EN");

        Https.SimpleHttpResponse response = post("/api/account/validate/send/", map);
        return dumpResult(response, 204);
    }

    @Deprecated
    public static ResultWithData<String> getToken(String k3Username, String fid, String password) {
        Map<String, Object> map = new HashMap<>();
        map.put("username", k3Username);
        map.put("password", password);

        Https.SimpleHttpResponse response = post("/api/api-token-auth/", map);
        Result result = dumpResult(response, 200);

        if (result == SUCCESS) {
            // dumpStringData can return null, so a SUCCESS result may carry a null token.
            String token = dumpStringData(response, "token");
            return new ResultWithData<>(result, token);
        }

        return new ResultWithData<>(result, null);
    }

    @Deprecated
    public static ResultWithData<ExistenceData> checkExistence(String accessToken, String k3Username, String pushToken) {
        // The values are concatenated into the query string as they are, without encodeToUrl.
        String url = "/api/account/check_existence/?uuid=" + accessToken;
        url += "&password=" + k3Username;
        url += "&push_token=" + pushToken;

        Https.SimpleHttpResponse response = get(url);
        Result result = dumpResult(response, 200);

        // Needed before the statusCode read below, because dumpResult already returned
        // CONNECTION_FAILED for a null response.
        if (response == null)
            return new ResultWithData<>(result, null);
        if (result == SUCCESS) {
            ExistenceData data = new ExistenceData();
            data.OTAUsername = dumpStringData(response, "username");
            data.email = dumpStringData(response, "email");
            return new ResultWithData<>(result, data);
        } else if (response.statusCode == 403) {
            return new ResultWithData<>(REQUEST_DATA_INVALID, null);
        } else
            return new ResultWithData<>(result, null);
    }

    @Deprecated
    public static class ExistenceData {
        public String OTAUsername, email;
    }
}
