package com.melrato.keybutler.ota.model;

/**
 * Body of POST /api/account/validate/: the e-mailed validation code with the new account's data.
 */
public class SignUpData {
    public String email;
    public String code;
    public String password;
    /** Hex. */
    public String public_key;
    public String push_token;
    public String app_username;
    public String device_type = "Android";
    public String app_version;
    public int app_branch = 1;
    public int protocol_version;
}
