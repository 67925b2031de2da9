package com.melrato.keybutler.ota.api;

import static org.junit.Assert.assertEquals;

import com.melrato.keybutler.ota.Config;
import com.melrato.keybutler.ota.model.PrivateAccount;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.SignUpData;

import standin.backend.BackendServer;

/** The stand-in backend and its accounts, for the tests. */
public class TestBackend {

    /** Starts the stand-in backend and points the app at it. */
    public static BackendServer start() throws Exception {
        BackendServer server = BackendServer.start(0);
        Config.BACKEND_DOMAIN_PRODUCTION = server.getUrl();
        return server;
    }

    /** Signs up (password "secret", publicKey hex or null) with the code the server mailed, and returns the account. */
    public static PrivateAccount signUp(BackendServer server, String email, String publicKey) {
        assertEquals(Result.SUCCESS, SigningApi.sendValidationCode(email));
        SignUpData up = new SignUpData();
        up.email = email;
        up.password = "secret";
        up.public_key = publicKey;
        up.code = server.backend().validationCode(email);
        ResultWithData<PrivateAccount> r = SigningApi.signUp(up);
        assertEquals(Result.SUCCESS, r.result);
        return r.data;
    }
}
