// Stand-in for the Wi-Fi gateways and the locks behind them, which the backend relays the app's
// commands to. Each lock and gateway knows only its own key (a test gives it the key the app
// stores). A command is read as the app frames it (quaretor.wifi.comm.wifi_prepare.CombineWifi)
// and its credential as request_credential lays it out, with the project's own AES and CRC
// (nfc.ndk.fun.NDKactivity); it is answered at once.
package standin.backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

public class WifiGateway {
    /** A command a lock or gateway took: its code and its deciphered credential (CRC included). */
    public static class Command {
        public final String DID;
        public final int code;
        public final byte[] plain;

        Command(String DID, int code, byte[] plain) {
            this.DID = DID;
            this.code = code;
            this.plain = plain;
        }
    }

    public final List<Command> received = new ArrayList<>();
    private final Map<String, byte[]> mLockKeys = new HashMap<>();
    private final Map<String, byte[]> mGatewayKeys = new HashMap<>();
    private final Map<String, Map<Integer, byte[]>> mParams = new HashMap<>();

    /** A lock (DID hex) behind a gateway, with its 16-byte key. */
    public synchronized void addLock(String DID, byte[] key) {
        mLockKeys.put(DID.toLowerCase(), key);
    }

    public synchronized void addGateway(String gatewayID, byte[] key) {
        mGatewayKeys.put(gatewayID, key);
    }

    /** The value a SyncParam set on the lock for the parameter id, or null. */
    public synchronized byte[] param(String DID, int id) {
        Map<Integer, byte[]> params = mParams.get(DID.toLowerCase());
        return params == null ? null : params.get(id);
    }

    /**
     * The answer to one command (hex): the command's first 18 bytes with, at 13, the command code
     * when the lock or gateway took it, or 00 when it could not read it (unknown device, wrong
     * key, bad CRC, another lock's DID).
     */
    public synchronized String answer(String DID, String data, String gatewayID) {
        byte[] frame = String_Byte.HextoByteArray(data);
        byte[] head = Arrays.copyOf(frame, 18);
        if (!take(DID.toLowerCase(), frame, gatewayID))
            head[13] = 0;
        return String_Byte.bytArrayToHex(head);
    }

    private boolean take(String DID, byte[] frame, String gatewayID) {
        if (frame.length < 36 || (frame.length - 20) % 16 != 0)
            return false;
        boolean toGateway = new String(frame, 1, 12, StandardCharsets.US_ASCII).startsWith("gateway");
        byte[] key = toGateway ? mGatewayKeys.get(gatewayID) : mLockKeys.get(DID);
        if (key == null)
            return false;
        byte[] plain = NDKactivity.CallAesDecrypt(key, Arrays.copyOfRange(frame, 20, frame.length));
        int n = plain.length - 2;
        if (!Arrays.equals(NDKactivity.CallCRC(Arrays.copyOf(plain, n)), Arrays.copyOfRange(plain, n, n + 2)))
            return false;
        if (!Arrays.equals(Arrays.copyOf(plain, 4), Arrays.copyOf(String_Byte.HextoByteArray(DID), 4)))
            return false;
        received.add(new Command(DID, frame[13] & 0xff, plain));
        if (!toGateway && frame[13] == 0x0D)
            keepParams(DID, plain);
        return true;
    }

    /** SyncParam: the count at 13, then per parameter id, length, value and a 4-byte time. */
    private void keepParams(String DID, byte[] plain) {
        Map<Integer, byte[]> params = mParams.computeIfAbsent(DID, k -> new HashMap<>());
        for (int i = 0, at = 14; i < (plain[13] & 0xff); i++) {
            int len = plain[at + 1] & 0xff;
            params.put(plain[at] & 0xff, Arrays.copyOfRange(plain, at + 2, at + 2 + len));
            at += 2 + len + 4;
        }
    }
}
