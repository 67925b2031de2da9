package quaretor.wifi.comm;

/**
 * A password (code) for a client of a lock, as the BLE and Wi-Fi requests carry it.
 */
public class password_class {
    public byte[] PWD;
    public String UserNM;
    public byte[] Access_Data;
    public String FID_Str;
    // "1" and "2" pick the key type the BLE request sends
    public String AR_Type;

    public password_class() {
    }
}
