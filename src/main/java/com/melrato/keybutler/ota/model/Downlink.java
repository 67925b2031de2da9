package com.melrato.keybutler.ota.model;

/**
 * One command to send down to a lock through its gateway. data is the hex of the frame that
 * CombineWifi builds: 26-27 the command code, 28-35 the CommSEQ.
 */
public class Downlink {
    public String DID;
    public String data;
    public String gatewayID;
    public boolean assigned;

    public Downlink(String DID, String data, String gatewayID, boolean assigned) {
        this.DID = DID;
        this.data = data;
        this.gatewayID = gatewayID;
        this.assigned = assigned;
    }
}
