package com.melrato.keybutler.ota.model;

import java.io.Serializable;

/**
 * A client's access right for a lock, with the keys and numbers that go with it. version is "1"
 * before lock version 7, "2" from 7 on and "3" for code locks.
 */
public class Credential implements Serializable {
    public String DID;
    public String S2_DID_TID_Key;
    public String DID_TID_SN;
    public String rolling_number;
    public String seq_number;
    public String enc_access_right;
    public String dec_access_right;
    public String message;
    public int client_type;
    public String version;
}
