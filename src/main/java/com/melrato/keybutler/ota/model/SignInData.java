/*
 * RegisterValidateController_1.SignIn sets email, password, push_token and app_version;
 * device_type keeps "Android" and protocol_version stays 0.
 */
package com.melrato.keybutler.ota.model;

/**
 * Body of POST /api/account/sign_in/.
 */
public class SignInData {
    public String email;
    public String password;
    public String push_token;
    public String device_type = "Android";
    public String app_version;
    public int protocol_version;
}
