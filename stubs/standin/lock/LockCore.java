// Stand-in for the lock itself (a device): its state and its answers to the app's commands,
// built with the project's own crypto (NDKactivity, AESencrypt) and frame layout. The fronts
// (BleLock for Bluetooth LE; an IsoDep front for NFC) only carry commands and replies.
package standin.lock;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import general.ssl.nfc.AESencrypt;
import nfc.api.API_SHA204;
import nfc.api.AccessRight;
import nfc.ndk.fun.NDKactivity;

/**
 * One lock. A command is [cls][sub][data]; a reply is [status][cls][sub][data]. The layouts are
 * the app's (see com.melrato.quaretor.ByteWrape, BLE_UpdateData and the protocol step classes):
 * - 01 01 pair-in (DIN 16, name 16, FID 16, time 4, random 16, key seed 16, original code 16):
 *   DID 16, DID_FID key under the transport key 16, serial 1, rolling 4, check 16, firmware 16.
 *   Status 6 when not in pairing mode, 7 for a wrong DIN.
 * - 0F 02 ends pairing.
 * - 02 xx auth (FID 16, challenge 16, time 4, then DID 16 + serial 1 per lock): DID 16, random 16,
 *   challenge 16, name 16, firmware 16, power 1, logs left 2. Status 1 when no DID is this lock's,
 *   0x0E when the phone is not (or no longer) one of its users.
 * - 02 02 auth finish (answer 16, action 1): unlocks; TLV count 0. Status 6 for a wrong answer.
 * - 05 03/0E/12/13 sync (answer 16, action, flags, LogSN 4): client count 0, log count, p=3, the
 *   first log's SN (4), then per log SN 2, event, time 4. Status bit 0x10: more logs wait. From
 *   the admin, client changes may follow ([count], per change [kind][FID 16], kind 1 with a 16-byte
 *   right, 2 suspend, 3 resume, 4 delete); the lock applies them to its clients.
 * - 05 0D / 05 10 password, 05 05 / 05 0C names: kept, status 0. 05 11 known card ([random 16]
 *   then under the DID_FID key [SN 4][card FID 16]...): the card becomes a client, reported in
 *   the next sync reply (count at [0], entries from [3], the log part at p).
 * - 05 06 with 196 bytes: a firmware frame (see firmware()).
 * - 07 01 parameters set ([count][id][len][value]...), 07 02 get: TID count 4, count, entries.
 * - 04 01 TIDs: count 0 (this lock holds none); 04 02, 04 04, 04 05, 04 06, 04 08, 04 0B: status 0.
 */
public class LockCore {

    public static class Reply {
        public final int status, cls, sub;
        public final byte[] data;

        public Reply(int status, int cls, int sub, byte[] data) {
            this.status = status;
            this.cls = cls;
            this.sub = sub;
            this.data = data;
        }
    }

    /** A user the lock reports to the app in its next sync reply (a phone, a card, a code). */
    public static class Client {
        public final int sn;
        public final byte[] fid;
        public final String name;
        public final boolean card;
        boolean reported = false;
        /** The client's 16-byte access right: all time until the admin sets another. */
        public byte[] right = AccessRight.Std_AccessData.clone();
        public boolean suspended = false;

        Client(int sn, byte[] fid, String name, boolean card) {
            this.sn = sn;
            this.fid = fid;
            this.name = name;
            this.card = card;
        }
    }

    public static class Log {
        public final int sn, event;
        public final long time;

        Log(int sn, int event, long time) {
            this.sn = sn;
            this.event = event;
            this.time = time;
        }
    }

    /** Logs sent in one sync reply; more set status bit 0x10. */
    public static final int LOGS_PER_REPLY = 8;
    /** Log event of an unlock by a phone. */
    public static final int EVENT_UNLOCK = 1;

    private final SecureRandom random = new SecureRandom();

    public final byte[] DID = new byte[16];
    public final byte[] didFidKey = new byte[16];
    public String din;
    public String name = "";
    public String firmware = "1.0.0";
    public boolean pairingMode = false;
    public boolean deadbolt = false;
    /** Battery level in the status byte's top two bits (0 full .. 3 low). */
    public int battery = 0;

    /** The phones (FID hex) that are users, with their serial. */
    public final Map<String, Integer> users = new LinkedHashMap<String, Integer>();
    public final List<Log> logs = new ArrayList<Log>();
    public final List<Client> clients = new ArrayList<Client>();
    public final Map<Integer, byte[]> params = new LinkedHashMap<Integer, byte[]>();
    public final List<byte[]> passwords = new ArrayList<byte[]>();
    public final List<byte[]> knownCards = new ArrayList<byte[]>();
    public final List<byte[]> names = new ArrayList<byte[]>();
    public final List<String> received = new ArrayList<String>();
    public int unlockCount = 0;
    /** Firmware frames the lock takes before its update is done (status 0x40). */
    public int firmwareFrames = 3;
    public String newFirmware = "1.0.1";
    public int firmwareReceived = 0;
    public int lastAction = -1;

    private byte[] challenge = new byte[16];
    private int nextLogSN = 1;
    /** A status to answer once to the command cls sub, instead of the normal answer. */
    private int failCls = -1, failSub = -1, failStatus;

    /** A lock of model (4 hex digits: the DID's first two bytes) with the DIN printed on it. */
    public LockCore(String model, String din) {
        random.nextBytes(DID);
        DID[0] = (byte) Integer.parseInt(model.substring(0, 2), 16);
        DID[1] = (byte) Integer.parseInt(model.substring(2, 4), 16);
        random.nextBytes(didFidKey);
        this.din = din;
    }

    public String model() {
        return String.format("%02x%02x", DID[0] & 0xFF, DID[1] & 0xFF);
    }

    /** The DID in lower-case hex, as the app keeps it. */
    public String didHex() {
        return hex(DID).toLowerCase();
    }

    /** The next command cls sub is answered with status (once). */
    public void failNext(int cls, int sub, int status) {
        failCls = cls;
        failSub = sub;
        failStatus = status;
    }

    /** Something happened at the lock (a key, a code, the handle): a log entry. */
    public void addLog(int event) {
        logs.add(new Log(nextLogSN++, event, System.currentTimeMillis() / 1000L));
    }

    /** A phone joins the lock as a client: a user, reported in the next sync reply. */
    public Client addPhoneClient(byte[] fid, String name) {
        Client c = new Client(0x10 + clients.size(), fid, name, false);
        users.put(hex(fid), c.sn);
        clients.add(c);
        return c;
    }

    /** The client of the FID (hex), or null. */
    public Client client(String fidHex) {
        for (Client c : clients)
            if (hex(c.fid).equalsIgnoreCase(fidHex))
                return c;
        return null;
    }

    /** The admin's client changes from [at] of a sync request. */
    private void applyChanges(byte[] d, int at) {
        int count = d.length > at ? d[at] & 0xFF : 0;
        for (int i = 0, p = at + 1; i < count && p + 17 <= d.length; i++, p += 17) {
            int kind = d[p];
            String fid = hex(Arrays.copyOfRange(d, p + 1, p + 17));
            Client c = client(fid);
            if (kind == 1) {
                if (c != null)
                    c.right = Arrays.copyOfRange(d, p + 17, p + 33);
                p += 16;
            } else if (kind == 4) {
                clients.remove(c);
                users.remove(fid);
            } else if (c != null) {
                c.suspended = kind == 2;
            }
        }
    }

    /** An unlock answer the lock expects for its current challenge. */
    private byte[] expectedAnswer() {
        return Arrays.copyOf(NDKactivity.CallHashHMacFix(challenge, didFidKey), 16);
    }

    private boolean answerOk(byte[] data) {
        return data.length >= 16 && Arrays.equals(Arrays.copyOf(data, 16), expectedAnswer());
    }

    public synchronized Reply handle(int cls, int sub, byte[] data) {
        received.add(String.format("%02x%02x", cls, sub));
        if (cls == failCls && (sub == failSub || failSub < 0)) {
            failCls = -1;
            return new Reply(failStatus, cls, sub, new byte[]{0});
        }
        try {
            switch (cls) {
                case 0x01:
                    return pairIn(data);
                case 0x0F:
                    pairingMode = false;
                    return ok(cls, sub, new byte[0]);
                case 0x02:
                    return sub == 0x02 ? authFinish(data) : auth(sub, data);
                case 0x05:
                    return store(sub, data);
                case 0x07:
                    return property(sub, data);
                case 0x04:
                    return ok(cls, sub, sub == 0x01 ? new byte[]{0} : new byte[0]);
                default:
                    return new Reply(0x02, cls, sub, new byte[0]);
            }
        } catch (Exception e) {
            return new Reply(0x02, cls, sub, new byte[0]);
        }
    }

    private Reply ok(int cls, int sub, byte[] data) {
        return new Reply(battery << 6, cls, sub, data);
    }

    private Reply pairIn(byte[] d) throws Exception {
        if (!pairingMode)
            return new Reply(0x06, 0x01, 0x01, new byte[0]);
        String typed = new String(Arrays.copyOfRange(d, 0, 16)).trim();
        if (!typed.equals(din))
            return new Reply(0x07, 0x01, 0x01, new byte[0]);
        name = new String(Arrays.copyOfRange(d, 16, 32)).trim();
        String fid = hex(Arrays.copyOfRange(d, 32, 48));
        byte[] time = Arrays.copyOfRange(d, 48, 52);
        byte[] original = Arrays.copyOfRange(d, 84, 100);
        byte[] transport = Arrays.copyOf(NDKactivity.CallHashHMacFix(NDKactivity.CombineCode(original, time), API_SHA204.App_Key), 16);
        users.clear();
        users.put(fid, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(DID);
        out.write(AESencrypt.AES_encrypt(didFidKey, transport));
        out.write(0);                       // the admin's serial
        out.write(new byte[]{0, 0, 0, 1});  // rolling number
        byte[] signed = out.toByteArray();
        out.write(Arrays.copyOf(NDKactivity.CallHashHMacFix(signed, transport), 16));
        out.write(Arrays.copyOf(firmware.getBytes(), 16));
        addLog(11);
        return ok(0x01, 0x01, out.toByteArray());
    }

    private Reply auth(int sub, byte[] d) throws Exception {
        String fid = hex(Arrays.copyOfRange(d, 0, 16));
        boolean mine = false;
        for (int at = 36; at + 17 <= d.length; at += 17)
            if (Arrays.equals(Arrays.copyOfRange(d, at, at + 16), DID))
                mine = true;
        int status = !mine ? 0x01 : users.containsKey(fid) ? battery << 6 : 0x0E;
        random.nextBytes(challenge);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(DID);
        byte[] r = new byte[16];
        random.nextBytes(r);
        out.write(r);
        out.write(challenge);
        out.write(Arrays.copyOf(name.getBytes(), 16));
        out.write(Arrays.copyOf(firmware.getBytes(), 16));
        out.write(100);
        out.write(new byte[]{0, (byte) Math.min(logs.size(), 255)});
        return new Reply(status, 0x02, 0x01, out.toByteArray());
    }

    private Reply authFinish(byte[] d) {
        if (!answerOk(d))
            return new Reply(0x06, 0x02, 0x02, new byte[]{0});
        unlockCount++;
        lastAction = d.length > 16 ? d[16] & 0xFF : 0;
        addLog(EVENT_UNLOCK);
        return ok(0x02, 0x02, new byte[]{0});
    }

    private Reply store(int sub, byte[] d) throws Exception {
        switch (sub) {
            case 0x0D:
            case 0x10:
                passwords.add(d);
                return ok(0x05, sub, new byte[0]);
            case 0x11:
                // [random 16] then, under the DID_FID key: [SN 4][card FID 16]...
                byte[] plain = AESencrypt.AES_Decrypt(didFidKey, Arrays.copyOfRange(d, 16, d.length));
                knownCards.add(plain);
                clients.add(new Client(0x10 + clients.size(), Arrays.copyOfRange(plain, 4, 20), "Card", true));
                return ok(0x05, sub, new byte[0]);
            case 0x06:
                if (d.length == 196)
                    return firmware(d);
                return sync(sub, d);
            case 0x05:
            case 0x0C:
                names.add(d);
                return ok(0x05, sub, new byte[0]);
            default:
                return sync(sub, d);
        }
    }

    private Reply sync(int sub, byte[] d) throws Exception {
        if (!answerOk(d))
            return new Reply(0x06, 0x05, sub, new byte[]{0, 0, 0});
        int from = (int) (((d[18] & 0xFFL) << 24) | ((d[19] & 0xFF) << 16) | ((d[20] & 0xFF) << 8) | (d[21] & 0xFF));
        applyChanges(d, 22);
        List<Log> next = new ArrayList<Log>();
        for (Log l : logs)
            if (l.sn > from)
                next.add(l);
        boolean more = next.size() > LOGS_PER_REPLY;
        if (more)
            next = next.subList(0, LOGS_PER_REPLY);
        // clients not yet reported: SN 2, status, auth, status1, MAC flags, FID 16, client LogSN 4,
        // name length, name, access right (type 0: type, function, 16 bytes), client log 4,
        // respond LogSN 4
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        int reported = 0;
        for (Client c : clients) {
            if (c.reported)
                continue;
            c.reported = true;
            reported++;
            byte[] nm = c.name.getBytes();
            list.write(new byte[]{(byte) (c.sn >> 8), (byte) c.sn, 0x40, (byte) (0x40 | (c.card ? 0x20 : 0)), 0, 0});
            list.write(c.fid);
            list.write(new byte[4]);
            list.write(nm.length);
            list.write(nm);
            list.write(new byte[2]);
            list.write(c.right);
            list.write(new byte[8]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(reported);
        out.write(next.size());
        out.write(3 + list.size());
        out.write(list.toByteArray());
        int first = next.isEmpty() ? 0 : next.get(0).sn;
        out.write(new byte[]{(byte) (first >> 24), (byte) (first >> 16), (byte) (first >> 8), (byte) first});
        for (Log l : next) {
            out.write(new byte[]{(byte) (l.sn >> 8), (byte) l.sn, (byte) l.event});
            out.write(new byte[]{(byte) (l.time >> 24), (byte) (l.time >> 16), (byte) (l.time >> 8), (byte) l.time});
        }
        return new Reply((battery << 6) | (more ? 0x10 : 0), 0x05, sub, out.toByteArray());
    }

    /**
     * A firmware frame [action][SN 2][len][192 bytes]; action 3 starts the update. The reply's
     * data is the SN of the frame the lock wants next; after firmwareFrames frames the status is
     * 0x40 and the lock runs newFirmware.
     */
    private Reply firmware(byte[] d) {
        int sn = ((d[1] & 0xFF) << 8) | (d[2] & 0xFF);
        if (d[0] == 3) {
            firmwareReceived = 0;
            return ok(0x05, 0x06, new byte[]{0, 0});
        }
        firmwareReceived++;
        if (firmwareReceived >= firmwareFrames) {
            firmware = newFirmware;
            return new Reply(0x40, 0x05, 0x06, new byte[]{(byte) ((sn + 1) >> 8), (byte) (sn + 1)});
        }
        return ok(0x05, 0x06, new byte[]{(byte) ((sn + 1) >> 8), (byte) (sn + 1)});
    }

    private Reply property(int sub, byte[] d) {
        if (sub == 0x01) {
            int count = d[0] & 0xFF, at = 1;
            for (int i = 0; i < count && at + 2 <= d.length; i++) {
                int len = d[at + 1] & 0xFF;
                params.put(d[at] & 0xFF, Arrays.copyOfRange(d, at + 2, at + 2 + len));
                at += 2 + len;
            }
            return ok(0x07, 0x01, new byte[0]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0, 0, 0, 0}, 0, 4);
        out.write(params.size());
        for (Map.Entry<Integer, byte[]> e : params.entrySet()) {
            out.write(e.getKey());
            out.write(e.getValue().length);
            out.write(e.getValue(), 0, e.getValue().length);
        }
        return ok(0x07, 0x02, out.toByteArray());
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }
}
