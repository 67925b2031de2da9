package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.Base;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the server the account's new push token, or (without a token) its login hash.
 */
public class Request_UpdateAccount extends PendingRequest {
    public String push_token;
    public String login_hash;
    public String login_no;
    public String login_time;
    /** The account's token when the request was made: a later sign-in does not take it over. */
    public String token = Infos.singleton(mContext).getToken();

    public Request_UpdateAccount(Context context, String pushToken) {
        super(context);
        this.push_token = pushToken;
    }

    /**
     * The login hash as it stands now.
     */
    public Request_UpdateAccount(Context context) {
        super(context);
        Infos infos = Infos.singleton(context);
        login_hash = infos.getLogin_Hash("LoginSimpleHash");
        login_no = infos.getLogin_Hash("LoginNO");
        login_time = infos.getLogin_Hash("LoginTime");
    }

    @Override
    public Result execute() {
        Map<String, String> map = new HashMap<>();
        if (login_hash == null) {
            map.put("push_token", push_token);
        } else {
            map.put("login_hash", login_hash);
            map.put("login_no", login_no);
            map.put("login_time", login_time);
        }
        return Base.dumpResult(Base.post("/api/account/update/", token, map), 200);
    }
}
