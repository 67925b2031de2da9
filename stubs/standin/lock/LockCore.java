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
 *   Action 5 ([len][name] after it): the user's new name, kept as 05 05 keeps one.
 * - 05 03/0E/12/13 sync (answer 16, action, flags, LogSN 4): client count, log count, p, the
 *   clients not yet reported (see sync()), the first log's SN (4), then per log the serial of its
 *   user 2, event, time 4, and for events 24 to 26 their 16 bytes of detail; at most REPLY_ROOM
 *   bytes. Status bit 0x10: more clients or logs wait. From the admin, client
 *   changes may follow ([count], per change [kind][FID 16], kind 1 with a 16-byte right, 2 suspend,
 *   3 resume, 4 delete); the lock applies them to its clients.
 * - 05 03/... with action 01 (IPA) and a right portion (22 bytes) after the LogSN, before the changes: IPA mode; the
 *   next card presented (presentCard) joins with that right. Its reply reports no clients (the
 *   app ends an IPA session on it, storing none).
 * - 05 0D password ([SN 4][FID 16][key index, type, action, AR type][right portion 22][len][code]
 *   [16][name 16]): the code opens the lock (enterCode); 05 10 (encrypted) is kept as sent.
 * - 05 05 [FID 16][name 16]: that user's name, kept; its client takes it (a phone registering later
 *   too) and is reported again in the next sync reply. 05 0C [name 16]: the lock's new name.
 *   05 11 known card ([random 16] then under the DID_FID key [SN 4][card FID 16][4][its right,
 *   ending on the CRC of what precedes it][name length][name]...): the card becomes a client by
 *   that name, reported in the next sync reply (count at [0], entries from [3], the log part at p).
 * - 05 06 with 196 bytes: a firmware frame (see firmware()).
 * - 07 01 parameters set ([count][id][len][value]...), 07 02 get: TID count 4, count, entries.
 * - 02 xx from a phone that is no user but names a serial other than 0: status 0x0B (send your TID).
 * - 04 04 registers a phone with its TID and credential (see register()), 04 05 ends it: the phone
 *   is a user, with the key 04 04 gave it, and a client reported in the next sync reply. A 04 05
 *   with no phone registering is refused (status 2).
 * - 04 06 updates the right of the session's phone from its admin's credential (see update()).
 * - 04 01 TIDs, TIDS_PER_REPLY a reply from the session's first one not yet sent:
 *   [random 16] then per TID [its key under the DID_FID key 16][serial 2]; status bit 0x10: more
 *   wait. 04 02, 04 08, 04 0B: status 0.
 * - Each user's answers are checked with its own key: the admin's (and an IPA-joined phone's) is
 *   the DID_FID key, a registered phone's the key 04 04 gave it.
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
        public String name;
        public final boolean card;
        boolean reported = false;
        /** The client's 16-byte access right (a code lock's: its 4-byte entries): all time until the admin (or its credential) sets another. */
        public byte[] right = AccessRight.Std_AccessData.clone();
        /** The right's header from the credential: [mask][type, 0x02 one-time][tech mask][tech, 0x04 technician]. */
        byte[] head = new byte[4];
        public boolean suspended = false;
        /** A registered phone's key (04 04); null: the DID_FID key. */
        byte[] key;

        Client(int sn, byte[] fid, String name, boolean card) {
            this.sn = sn;
            this.fid = fid;
            this.name = name;
            this.card = card;
        }
    }

    public static class Log {
        public final int sn, user, event;
        public final long time;
        /** Events 24 to 26 carry 16 bytes of detail (e.g. an unknown card's id). */
        public final byte[] detail;

        Log(int sn, int user, int event, long time, byte[] detail) {
            this.sn = sn;
            this.user = user;
            this.event = event;
            this.time = time;
            this.detail = detail;
        }
    }

    /** Logs sent in one sync reply; more set status bit 0x10. */
    public static final int LOGS_PER_REPLY = 8;
    /** Data bytes a reply may carry: a BLE reply frame's one-byte length counts them and 4 more. */
    public static final int REPLY_ROOM = 251;
    /** Log event of an unlock by a phone. */
    public static final int EVENT_UNLOCK = 1;
    /** TIDs sent in one 04 01 reply, as the app reads them. */
    public static final int TIDS_PER_REPLY = 5;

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
    /** The codes the keypad takes (05 0D), with the client's name and right. */
    public final Map<String, Client> codes = new LinkedHashMap<String, Client>();
    /** The right a card presented in IPA mode joins with; null when not in IPA mode. */
    public byte[] ipaRight;
    public final List<byte[]> knownCards = new ArrayList<byte[]>();
    public final List<byte[]> names = new ArrayList<byte[]>();
    /** The TIDs (serial, key) no phone has registered with yet. */
    public final Map<Integer, byte[]> tids = new LinkedHashMap<Integer, byte[]>();
    public final List<String> received = new ArrayList<String>();
    public int unlockCount = 0;
    public int firmwareReceived = 0;
    public int lastAction = -1;

    private byte[] challenge = new byte[16];
    /** The phone registering with its TID (04 04), until 04 05. */
    private Client registering;
    /** The serial of the phone of this session (its auth), -1 when it is no user. */
    private int sessionUser = -1;
    /** The client of this session's phone, or null. */
    private Client sessionClient;
    /** The key the answers of this session's phone are checked with; the TIDs it was sent. */
    private byte[] sessionKey = didFidKey;
    private int tidsSent;
    /** The firmware image being received: its frame count and version, from its first frame. */
    private int imageFrames;
    private String imageVersion;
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
        for (int sn = 1; sn <= 6; sn++) {
            byte[] key = new byte[16];
            random.nextBytes(key);
            tids.put(sn, key);
        }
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

    /** Something happened at the lock (a key, a code, the handle), by its admin (serial 0): a log entry. */
    public void addLog(int event) {
        addLog(0, event, new byte[16]);
    }

    /** A log entry by the user of that serial; detail (16 bytes) goes with events 24 to 26. */
    public void addLog(int user, int event, byte[] detail) {
        logs.add(new Log(nextLogSN++, user, event, System.currentTimeMillis() / 1000L, detail));
    }

    /** A card or fob held to the reader: in IPA mode it joins with the IPA right (true). */
    public synchronized boolean presentCard(byte[] uid) {
        if (ipaRight == null)
            return false;
        Client c = new Client(0x10 + clients.size(), Arrays.copyOf(uid, 16), "Card", true);
        c.right = ipaRight;
        clients.add(c);
        ipaRight = null;
        return true;
    }

    /** A code typed on the keypad: a stored code opens the lock (true). */
    public synchronized boolean enterCode(String code) {
        if (!codes.containsKey(code))
            return false;
        unlockCount++;
        addLog(EVENT_UNLOCK);
        return true;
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
        return Arrays.copyOf(NDKactivity.CallHashHMacFix(challenge, sessionKey), 16);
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
                    if (sub == 0x04)
                        return register(data);
                    if (sub == 0x01)
                        return tids();
                    if (sub == 0x06)
                        return update(data);
                    if (sub == 0x05) {
                        if (registering == null || !Arrays.equals(registering.fid, Arrays.copyOf(data, 16)))
                            return new Reply(0x02, cls, sub, new byte[0]);
                        users.put(hex(registering.fid), registering.sn);
                        clients.add(registering);
                        tids.remove(registering.sn);
                        registering = null;
                    }
                    return ok(cls, sub, new byte[0]);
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
        int serial = 0;
        for (int at = 36; at + 17 <= d.length; at += 17)
            if (Arrays.equals(Arrays.copyOfRange(d, at, at + 16), DID)) {
                mine = true;
                serial = d[at + 16] & 0xFF;
            }
        // a phone that is no user yet but names a client's (TID) serial is asked for its TID
        int status = !mine ? 0x01 : users.containsKey(fid) ? battery << 6 : serial != 0 ? 0x0B : 0x0E;
        sessionUser = users.containsKey(fid) ? users.get(fid) : -1;
        Client c = client(fid);
        sessionClient = c;
        sessionKey = c != null && c.key != null ? c.key : didFidKey;
        tidsSent = 0;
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

    /** 04 01: the next TIDs of this session, each key under the DID_FID key. */
    private Reply tids() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] r = new byte[16];
        random.nextBytes(r);
        out.write(r);
        List<Integer> left = new ArrayList<Integer>(tids.keySet()).subList(Math.min(tidsSent, tids.size()), tids.size());
        for (int sn : left.subList(0, Math.min(TIDS_PER_REPLY, left.size()))) {
            out.write(AESencrypt.AES_encrypt(tids.get(sn), didFidKey));
            out.write(new byte[]{(byte) (sn >> 8), (byte) sn});
        }
        tidsSent += Math.min(TIDS_PER_REPLY, left.size());
        return new Reply((battery << 6) | (left.size() > TIDS_PER_REPLY ? 0x10 : 0), 0x04, 0x01, out.toByteArray());
    }

    /**
     * 04 04 [FID 16][TID serial 2][credential][name length][name]: the credential, under the DID_FID key, is
     * [comm SN 4][TID key 16][masked right portion][CRC 2 of what precedes it], its last block
     * filled up with zeros. One naming a TID of this lock is kept until 04 05 [FID 16] makes the
     * phone a user with that right; the reply gives the phone its key: [key under the TID 16]
     * [TID 16][serial].
     */
    private Reply register(byte[] d) throws Exception {
        int at = d.length - 1;
        while (at > 18 && ((at - 18) % 16 != 0 || (d[at] & 0xFF) != d.length - at - 1))
            at--;
        byte[] plain = AESencrypt.AES_Decrypt(didFidKey, Arrays.copyOfRange(d, 18, at));
        int sn = -1;
        for (Map.Entry<Integer, byte[]> t : tids.entrySet())
            if (plain.length >= 20 && Arrays.equals(t.getValue(), Arrays.copyOfRange(plain, 4, 20)))
                sn = t.getKey();
        byte[] right = right(plain);
        if (sn < 0 || right == null)
            return new Reply(0x02, 0x04, 0x04, new byte[0]);
        String sent = nameOf(Arrays.copyOf(d, 16));
        registering = new Client(sn, Arrays.copyOf(d, 16), sent.equals("Phone") ? new String(d, at + 1, d.length - at - 1).trim() : sent, false);
        registering.right = right;
        registering.head = Arrays.copyOfRange(plain, 20, 24);
        registering.key = new byte[16];
        random.nextBytes(registering.key);
        byte[] tid = new byte[16];
        random.nextBytes(tid);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(AESencrypt.AES_encrypt(registering.key, tid));
        out.write(tid);
        out.write(sn);
        return ok(0x04, 0x04, out.toByteArray());
    }

    /**
     * The right in a credential's plain text [comm SN 4][TID key 16][head 4][portion][CRC 2 of what
     * precedes it]: a code lock's portion is its entries, this lock's DID's first 6 bytes and a CRC;
     * a 16-byte right's is 22 bytes. Null when the CRC fails.
     */
    private byte[] right(byte[] plain) {
        int end = 24;
        while (end + 2 <= plain.length && !(crcAt(plain, end) && Arrays.equals(Arrays.copyOfRange(plain, end - 8, end - 2), Arrays.copyOf(DID, 6))))
            end++;
        boolean code = end + 2 <= plain.length;
        if (!code)
            end = 24 + 22;
        return end + 2 > plain.length || end - 8 < 24 || !crcAt(plain, end) ? null : Arrays.copyOfRange(plain, 24, code ? end - 8 : 40);
    }

    private static boolean crcAt(byte[] plain, int end) {
        return Arrays.equals(NDKactivity.CallCRC(Arrays.copyOf(plain, end)), Arrays.copyOfRange(plain, end, end + 2));
    }

    /**
     * 04 06 [session answer 16][TID serial 2][credential] (over NFC without the serial): the
     * credential, whole blocks under the DID_FID key as 04 04 takes it, gives the phone of this
     * session its new right, reported in the next sync reply.
     */
    private Reply update(byte[] d) throws Exception {
        byte[] plain = AESencrypt.AES_Decrypt(didFidKey, Arrays.copyOfRange(d, 16 + (d.length - 16) % 16, d.length));
        byte[] right = right(plain);
        if (!answerOk(d) || sessionClient == null || right == null)
            return new Reply(0x02, 0x04, 0x06, new byte[0]);
        sessionClient.right = right;
        sessionClient.head = Arrays.copyOfRange(plain, 20, 24);
        sessionClient.reported = false;
        return ok(0x04, 0x06, new byte[0]);
    }

    /** The name last sent with 05 05 for the phone fid, or "Phone". */
    private String nameOf(byte[] fid) {
        String sent = "Phone";
        for (byte[] n : names)
            if (n.length >= 32 && Arrays.equals(Arrays.copyOf(n, 16), fid))
                sent = new String(n, 16, 16).trim();
        return sent;
    }

    private Reply authFinish(byte[] d) {
        if (!answerOk(d))
            return new Reply(0x06, 0x02, 0x02, new byte[]{0});
        unlockCount++;
        lastAction = d.length > 16 ? d[16] & 0xFF : 0;
        if (lastAction == 5 && d.length > 17)
            names.add(Arrays.copyOfRange(d, 18, Math.min(d.length, 18 + (d[17] & 0xFF))));
        addLog(sessionUser, EVENT_UNLOCK, new byte[16]);
        return ok(0x02, 0x02, new byte[]{0});
    }

    private Reply store(int sub, byte[] d) throws Exception {
        switch (sub) {
            case 0x0D:
                int len = d[24 + 22] & 0xFF;
                String code = new String(Arrays.copyOfRange(d, 47, 47 + len));
                Client c = new Client(0, Arrays.copyOfRange(d, 4, 20), new String(Arrays.copyOfRange(d, 48 + len, 64 + len)).trim(), false);
                c.right = Arrays.copyOfRange(d, 24, 40);
                codes.put(code, c);
            case 0x10:
                passwords.add(d);
                return ok(0x05, sub, new byte[0]);
            case 0x11:
                // [random 16] then, under the DID_FID key: [SN 4][card FID 16][4][right][name length][name]
                byte[] plain = AESencrypt.AES_Decrypt(didFidKey, Arrays.copyOfRange(d, 16, d.length));
                knownCards.add(plain);
                int at = 24 + rightLength(plain, 24);
                String card = new String(plain, at + 1, plain[at] & 0xFF).trim();
                clients.add(new Client(0x10 + clients.size(), Arrays.copyOfRange(plain, 4, 20), card, true));
                return ok(0x05, sub, new byte[0]);
            case 0x06:
                if (d.length == 196)
                    return firmware(d);
                return sync(sub, d);
            case 0x0C:
                name = new String(Arrays.copyOf(d, 16)).trim();
                // and kept, as a user's name is
            case 0x05:
                names.add(d);
                Client named = client(hex(Arrays.copyOf(d, 16)));
                if (named != null) {
                    named.name = nameOf(named.fid);
                    named.reported = false;
                }
                return ok(0x05, sub, new byte[0]);
            default:
                return sync(sub, d);
        }
    }

    private Reply sync(int sub, byte[] d) throws Exception {
        if (!answerOk(d))
            return new Reply(0x06, 0x05, sub, new byte[]{0, 0, 0});
        boolean ipa = d[16] == 0x01 && d.length >= 22 + 22;
        if (ipa)
            ipaRight = Arrays.copyOfRange(d, 22, 38);
        int from = (int) (((d[18] & 0xFFL) << 24) | ((d[19] & 0xFF) << 16) | ((d[20] & 0xFF) << 8) | (d[21] & 0xFF));
        applyChanges(d, ipa ? 44 : 22);
        // clients not yet reported: SN 2, status, auth (0x02 one-time), status1, MAC flags (0x04
        // technician), FID 16, client LogSN 4, name length, name, access right (type 0: type,
        // function, 16 bytes; a code lock's type 1: type, function, reset, device number, ten
        // 4-byte entries), client log 4, respond LogSN 4; none in an IPA session. Then the logs
        // after LogSN, as many as fit; more set status bit 0x10.
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        int reported = 0;
        boolean more = false;
        for (Client c : clients) {
            if (c.reported || sessionUser != 0 || ipa)     // the clients are reported to the admin
                continue;
            byte[] nm = c.name.getBytes();
            boolean code = c.right.length != 16;
            if (list.size() + 53 + nm.length + (code ? 28 : 0) > REPLY_ROOM - 7) {
                more = true;
                break;
            }
            c.reported = true;
            reported++;
            list.write(new byte[]{(byte) (c.sn >> 8), (byte) c.sn, 0x40, (byte) (0x40 | (c.card ? 0x20 : 0) | (c.head[1] & 0x02)), 0, (byte) (c.head[3] & 0x04)});
            list.write(c.fid);
            list.write(new byte[4]);
            list.write(nm.length);
            list.write(nm);
            list.write(code ? new byte[]{1, 0, 0, 0} : new byte[2]);
            list.write(code ? Arrays.copyOf(c.right, 40) : c.right);
            list.write(new byte[8]);
        }
        List<Log> next = new ArrayList<Log>();
        int room = REPLY_ROOM - 7 - list.size();
        for (Log l : logs) {
            if (l.sn <= from)
                continue;
            room -= l.event >= 24 && l.event <= 26 ? 23 : 7;
            if (next.size() == LOGS_PER_REPLY || room < 0) {
                more = true;
                break;
            }
            next.add(l);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(reported);
        out.write(next.size());
        out.write(3 + list.size());
        out.write(list.toByteArray());
        int first = next.isEmpty() ? 0 : next.get(0).sn;
        out.write(new byte[]{(byte) (first >> 24), (byte) (first >> 16), (byte) (first >> 8), (byte) first});
        for (Log l : next) {
            out.write(new byte[]{(byte) (l.user >> 8), (byte) l.user, (byte) l.event});
            out.write(new byte[]{(byte) (l.time >> 24), (byte) (l.time >> 16), (byte) (l.time >> 8), (byte) l.time});
            if (l.event >= 24 && l.event <= 26)
                out.write(Arrays.copyOf(l.detail, 16));
        }
        return new Reply((battery << 6) | (more ? 0x10 : 0), 0x05, sub, out.toByteArray());
    }

    /**
     * A firmware frame [action][SN 2][len][192 bytes of the image]; action 3 starts the update.
     * The image's head holds its size in bytes (bytes 0-3, big-endian) and its version (bytes
     * 16-31). The reply's data is the SN of the frame the lock wants next; once the image's last
     * frame is in, the status is 0x40 and the lock runs the image's version.
     */
    private Reply firmware(byte[] d) {
        int sn = ((d[1] & 0xFF) << 8) | (d[2] & 0xFF);
        if (d[0] == 3) {
            firmwareReceived = 0;
            return ok(0x05, 0x06, new byte[]{0, 0});
        }
        if (sn == 0) {
            long size = ((d[4] & 0xFFL) << 24) | ((d[5] & 0xFF) << 16) | ((d[6] & 0xFF) << 8) | (d[7] & 0xFF);
            imageFrames = (int) ((size + 191) / 192);
            imageVersion = new String(Arrays.copyOfRange(d, 4 + 16, 4 + 32)).trim();
        }
        firmwareReceived++;
        if (sn == imageFrames - 1) {
            firmware = imageVersion;
            return new Reply(0x40, 0x05, 0x06, new byte[]{(byte) ((sn + 1) >> 8), (byte) (sn + 1)});
        }
        return ok(0x05, 0x06, new byte[]{(byte) ((sn + 1) >> 8), (byte) (sn + 1)});
    }

    /**
     * The length of the access right at plain[from..] in a known card's payload: a 16-byte right's
     * 22-byte portion or a code lock's entries with the DID's first 6 bytes, each ending on the
     * CRC (NDKactivity.CallCRC) of what precedes it, with the name's length byte (16) after it.
     */
    private static int rightLength(byte[] plain, int from) {
        for (int body = 2; from + body + 3 <= plain.length; body += 2) {
            byte[] crc = NDKactivity.CallCRC(Arrays.copyOfRange(plain, from, from + body));
            if (crc[0] == plain[from + body] && crc[1] == plain[from + body + 1] && plain[from + body + 2] == 16)
                return body + 2;
        }
        throw new IllegalArgumentException("no access right in the known card");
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
        out.write(new byte[]{0, 0, 0, (byte) tids.size()}, 0, 4);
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
