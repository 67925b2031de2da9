package quaretor.wifi.comm.wifi_prepare;

import java.nio.charset.StandardCharsets;

/**
 * One Wi-Fi request as the backend relays it to the gateway (Downlink.data is its hex):
 * 0 command flag, 1-12 the route, 13 the command code, 14-17 CommSEQ (big-endian), 18-19 the data
 * length, then the credential. The route is the given 12 bytes or, without them, the last part of
 * the topic prefix in ASCII, zero-filled: "quaretor" for a lock, "gateway" for the gateway itself.
 * An answer comes up with the same first 18 bytes, its own code at 13
 * (comm_request.UpdateDB_WifiRequest reads 0-12, 13 and 14-17).
 */
public class CombineWifi {

    public static byte[] CombineWifiComm(String Prefix, byte[] CMD_Flag, byte[] CommSEQ, byte[] Route, byte[] CMD, byte[] DataLength, byte[] Credential) {
        byte[] route = new byte[12];
        byte[] given = Route;
        if (given == null)
            given = Prefix.substring(Prefix.lastIndexOf('/') + 1).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(given, 0, route, 0, Math.min(given.length, route.length));

        byte[] Comm = new byte[20 + Credential.length];
        Comm[0] = CMD_Flag[0];
        System.arraycopy(route, 0, Comm, 1, 12);
        Comm[13] = CMD[0];
        System.arraycopy(CommSEQ, 0, Comm, 14, 4);
        System.arraycopy(DataLength, 0, Comm, 18, 2);
        System.arraycopy(Credential, 0, Comm, 20, Credential.length);
        return Comm;
    }
}
