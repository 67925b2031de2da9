package com.melrato.keybutler.ota.api;

import static org.junit.Assert.assertEquals;

import com.melrato.keybutler.ota.model.PrivateAccount;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.SignUpData;

import standin.backend.BackendServer;

/** Accounts on the stand-in backend, for the tests. */
public class TestAccounts {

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
