package com.melrato.keybutler.ota.model;

/**
 * One message a gateway sent up for a lock, as hex in the Downlink data layout (0-25 rolling
 * number, 26-27 command code, 28-35 lock sequence).
 */
public class Uplink {
    public int id;
    public String DID;
    public String data;
    public String gatewayID;
}
