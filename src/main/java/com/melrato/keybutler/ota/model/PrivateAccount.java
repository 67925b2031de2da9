package com.melrato.keybutler.ota.model;

/**
 * The signed-up or signed-in account, as the server returns it: uuid is the account's FID and
 * token the session token sent as "Authorization: Token ...".
 */
public class PrivateAccount {
    public String username;
    public String uuid;
    public String email;
    public String token;
}
