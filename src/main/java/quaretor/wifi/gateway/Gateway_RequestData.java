package quaretor.wifi.gateway;

/**
 * What a gateway command (AddLock_Gateway, DeleteLock_Gateway, Gateway_FW_Update) needs besides
 * the lock: the gateway it goes to ("" none) and its state ("1" sends the command with sequence 0).
 */
public class Gateway_RequestData {
    public String GatewayID = "";
    public String State = null;

    public Gateway_RequestData() {
    }
}
