package com.melrato.keybutler.ota.model;

/**
 * What anyone may learn of an account: its public key, FID, name and protocol end version.
 */
public class PublicAccount {
    public byte[] publicKey;
    public String FID;
    public String username;
    public int end_version;
}
