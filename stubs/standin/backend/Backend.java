// Stand-in for the app's cloud backend: the endpoints and the in-memory state behind
// BackendServer (see there). Every answer is built from what was posted before.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Backend {
    static final int PAGE_SIZE = 100;
    static final long VALIDATION_LIFETIME = 30 * 60 * 1000L;

    public static class Response {
        public final int code;
        public final byte[] body;
        public final String contentType;

        Response(int code, String body) {
            this(code, body.getBytes(StandardCharsets.UTF_8), "application/json");
        }

        Response(int code, byte[] body, String contentType) {
            this.code = code;
            this.body = body;
            this.contentType = contentType;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public static class Account {
        public String FID, email, password, username, publicKey, pushToken, accessKey;
        /** The app_version of the last sign-up or sign-in. */
        public String appVersion;
        public int endVersion;
        /** What /api/account/update/ was last given, field by field. */
        public final JsonObject fields = new JsonObject();
        public final List<JsonObject> events = new ArrayList<>();
        public final List<JsonObject> uplinks = new ArrayList<>();
        public final List<JsonObject> locks = new ArrayList<>();
        public final List<JsonObject> logs = new ArrayList<>();
        /** Backup rows by lower-case table name, e.g. "bpsclient". */
        public final Map<String, List<JsonObject>> backup = new LinkedHashMap<>();
        /** Every item of /api/backup/upload/ as it came, in order. */
        public final List<JsonObject> backupUploads = new ArrayList<>();
        /** Every client change the app reported seen (/api/backup/bpsclient/report/), in order. */
        public final List<JsonObject> clientReports = new ArrayList<>();
    }

    private static class Validation {
        final String code;
        final long time;

        Validation(String code, long time) {
            this.code = code;
            this.time = time;
        }
    }

    /** Backup tables (lower case) whose pages answer 500, to try a failing restore. */
    public final java.util.Set<String> failingBackupTables = new java.util.HashSet<>();

    /** Print each validation code, as the mail would carry it (when run alone). */
    public boolean echoValidationCodes;

    private final String mUrl;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final Map<String, Account> mTokens = new HashMap<>();
    private final Map<String, Validation> mValidations = new HashMap<>();
    private final List<JsonObject> mFirmwares = new ArrayList<>();
    private final List<byte[]> mFirmwareFiles = new ArrayList<>();
    private final List<JsonObject> mModels = new ArrayList<>();
    private final List<JsonObject> mReleases = new ArrayList<>();
    private final WifiGateway mWifi = new WifiGateway();
    private int mNextId = 1;

    Backend(String url) {
        mUrl = url;
    }

    static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 201: return "CREATED";
            case 204: return "NO CONTENT";
            case 400: return "BAD REQUEST";
            case 401: return "UNAUTHORIZED";
            case 403: return "FORBIDDEN";
            case 404: return "NOT FOUND";
            case 405: return "METHOD NOT ALLOWED";
            case 409: return "CONFLICT";
            default: return "INTERNAL SERVER ERROR";
        }
    }

    /** The code last sent to this e-mail, or null. */
    public synchronized String validationCode(String email) {
        Validation v = mValidations.get(email);
        return v == null ? null : v.code;
    }

    public synchronized Account account(String email) {
        return mAccounts.get(email);
    }

    /** The one record (bpsclient row) of the client FID of the lock DID, or null. */
    public synchronized JsonObject client(String DID, String FID) {
        Account admin = clientAdmin(DID, FID);
        return admin == null ? null : clientRow(admin, DID, FID);
    }

    /** The gateways and locks that the Wi-Fi commands are relayed to. */
    public WifiGateway wifi() {
        return mWifi;
    }

    /**
     * One request. target is the path with its query, as sent (the client does not URL-encode).
     */
    public synchronized Response handle(String method, String target, String token, String body) {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = parseQuery(q < 0 ? "" : target.substring(q + 1));
        try {
            return route(method, path, query, token, body);
        } catch (RuntimeException e) {
            return error(400, e.toString());
        }
    }

    private Response route(String method, String path, Map<String, String> query, String token, String body) {
        String[] seg = path.replaceAll("^/+|/+$", "").split("/");

        // Without a session
        if (method.equals("POST") && path.equals("/api/account/validate/send/"))
            return sendValidation(object(body));
        if (method.equals("POST") && path.equals("/api/account/validate/"))
            return signUp(object(body));
        if (method.equals("POST") && path.equals("/api/account/sign_in/"))
            return signIn(object(body));
        if (path.equals("/api/download/apk/latest/") && method.equals("GET"))
            return latestRelease(query);
        if (path.equals("/api/download/apk/") && method.equals("POST"))
            return created(add(mReleases, object(body)));
        if (path.equals("/api/firmware/latest/") && method.equals("GET"))
            return latestFirmware(query);
        if (path.equals("/api/firmware/") && method.equals("POST"))
            return addFirmware(object(body));
        if (seg.length == 4 && seg[0].equals("media") && seg[1].equals("firmware") && method.equals("GET"))
            return firmwareFile(Integer.parseInt(seg[2]));
        if (path.equals("/api/model/meta/") && method.equals("GET"))
            return ok(json("version", mModels.size()));
        if (path.equals("/api/model/"))
            return method.equals("POST") ? created(add(mModels, object(body))) : ok(array(mModels).toString());
        if (path.equals("/api/util/basic_info/") && method.equals("GET")) {
            JsonObject info = new JsonObject();
            info.addProperty("version", "standin-1");
            info.addProperty("server_time", System.currentTimeMillis());
            return ok(info.toString());
        }

        // With a session
        Account account = token == null ? null : mTokens.get(token);
        if (account == null)
            return error(401, "Invalid token.");

        if (method.equals("POST") && path.equals("/api/account/sign_out/")) {
            mTokens.remove(token);
            return new Response(204, "");
        }
        if (method.equals("POST") && path.equals("/api/account/update/"))
            return updateAccount(account, object(body));
        if (method.equals("GET") && path.equals("/api/account/public_info/"))
            return publicInfo(query);
        if (method.equals("POST") && path.equals("/api/account/access-key/"))
            return accessKey(account, object(body));
        if (method.equals("GET") && path.equals("/api/util/netcode-v2/"))
            return netcode(account, query);
        if (path.equals("/api/event/unread/") && method.equals("GET"))
            return unread(account.events, true);
        if (path.equals("/api/event/") && method.equals("POST")) {
            JsonObject event = object(body);
            if (!event.has("id"))
                event.addProperty("id", UUID.randomUUID().toString());
            if (!event.has("time"))
                event.addProperty("time", System.currentTimeMillis());
            return created(add(account.events, event));
        }
        if (path.equals("/api/wifi/uplink/"))
            return method.equals("POST") ? created(add(account.uplinks, withId(object(body)))) : unread(account.uplinks, false);
        if (path.equals("/api/wifi/downlink/") && method.equals("POST"))
            return relay(account, JsonParser.parseString(body).getAsJsonArray());
        if (seg.length == 5 && seg[1].equals("wifi") && seg[2].equals("uplink") && seg[4].equals("read") && method.equals("POST"))
            return markRead(account.uplinks, Integer.parseInt(seg[3]));
        if (path.equals("/api/client/v2/"))
            return method.equals("POST") ? putClient(account, object(body)) : getClient(query);
        if (path.equals("/api/client/v2/suspend/") && method.equals("POST"))
            return suspendClient(account, object(body));
        if (path.equals("/api/lock/update/") && method.equals("POST"))
            return updateLock(account, object(body));
        if (path.equals("/api/lock/") && method.equals("GET"))
            return ok(array(account.locks).toString());
        if (path.equals("/api/log/"))
            return method.equals("POST") ? created(add(account.logs, object(body))) : ok(array(account.logs).toString());
        if (path.equals("/api/backup/count/") && method.equals("GET")) {
            int count = 0;
            for (List<JsonObject> rows : account.backup.values())
                count += rows.size();
            return ok(json("count", count));
        }
        if (path.equals("/api/backup/bpsclient/report/") && method.equals("POST"))
            return clientReport(account, object(body));
        if (path.equals("/api/backup/upload/") && method.equals("POST"))
            return backupUpload(account, object(body));
        if (seg.length == 3 && seg[0].equals("api") && seg[1].equals("backup") && method.equals("GET")
                && failingBackupTables.contains(seg[2]))
            return error(500, "Backup table " + seg[2] + " is not available.");
        if (seg.length == 3 && seg[0].equals("api") && seg[1].equals("backup")) {
            List<JsonObject> rows = rows(account, seg[2]);
            return method.equals("POST") ? created(add(rows, object(body))) : backupPage(account, seg[2], withClientView(account, seg[2], rows), query);
        }
        return error(404, "Not found.");
    }

    private Response sendValidation(JsonObject body) {
        String email = string(body, "email");
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mValidations.put(email, new Validation(code, System.currentTimeMillis()));
        if (echoValidationCodes)
            System.out.println("Validation code for " + email + ": " + code);
        return new Response(204, "");
    }

    private Response signUp(JsonObject body) {
        String email = string(body, "email");
        Validation v = mValidations.get(email);
        if (v == null)
            return error(400, "Validation not exists");
        if (!v.code.equals(string(body, "code")))
            return error(400, "Validation not correct");
        if (System.currentTimeMillis() - v.time > VALIDATION_LIFETIME)
            return error(400, "Validation expired");
        if (mAccounts.containsKey(email))
            return error(400, "Account already exists");
        mValidations.remove(email);

        Account account = new Account();
        account.FID = UUID.randomUUID().toString().replace("-", "");
        account.email = email;
        account.password = string(body, "password");
        String name = string(body, "app_username");
        account.username = name == null || name.isEmpty() ? email : name;
        account.publicKey = string(body, "public_key");
        account.pushToken = string(body, "push_token");
        account.appVersion = string(body, "app_version");
        account.endVersion = body.has("protocol_version") ? body.get("protocol_version").getAsInt() : 0;
        mAccounts.put(email, account);
        return new Response(201, privateAccount(account, newToken(account)));
    }

    private Response signIn(JsonObject body) {
        Account account = mAccounts.get(string(body, "email"));
        if (account == null || !account.password.equals(string(body, "password")))
            return error(400, "Not valid password");
        if (body.has("push_token"))
            account.pushToken = string(body, "push_token");
        if (body.has("protocol_version"))
            account.endVersion = body.get("protocol_version").getAsInt();
        account.appVersion = string(body, "app_version");
        return ok(privateAccount(account, newToken(account)));
    }

    private Response updateAccount(Account account, JsonObject body) {
        for (Map.Entry<String, JsonElement> e : body.entrySet())
            account.fields.add(e.getKey(), e.getValue());
        if (body.has("push_token"))
            account.pushToken = string(body, "push_token");
        return ok(account.fields.toString());
    }

    private Response publicInfo(Map<String, String> query) {
        if (query.containsKey("FIDs")) {
            JsonArray found = new JsonArray();
            for (String fid : query.get("FIDs").split(","))
                for (Account a : mAccounts.values())
                    if (a.FID.equals(fid))
                        found.add(publicAccount(a));
            return ok(found.toString());
        }
        Account account = mAccounts.get(query.get("email"));
        return account == null ? error(404, "Account not exists") : ok(publicAccount(account).toString());
    }

    private Response accessKey(Account account, JsonObject body) {
        String action = string(body, "action");
        if ("generate".equals(action)) {
            account.accessKey = hex(16);
            return ok(json("access_key", account.accessKey));
        }
        if ("cancel".equals(action)) {
            account.accessKey = null;
            return ok("{}");
        }
        return error(400, "Unknown action");
    }

    /**
     * A netcode is the account's FID and the settings hashed (SHA-256) down to the asked digits.
     */
    private Response netcode(Account account, Map<String, String> query) {
        if (!query.containsKey("digits") || !query.containsKey("hours"))
            return error(400, "digits and hours are required");
        int digits = Integer.parseInt(query.get("digits"));
        if (digits < 4 || digits > 12)
            return error(400, "digits must be 4 to 12");
        byte[] hash = sha256(account.FID + "|" + query.get("DID") + "|" + query.get("start") + "|" + query.get("hours"));
        StringBuilder code = new StringBuilder();
        for (int i = 0; code.length() < digits; i++)
            code.append((hash[i] & 0xff) % 10);
        return ok(json("netcode", code.toString()));
    }

    /**
     * Each downlink goes to its gateway and lock; the answer comes back as the account's uplink.
     */
    private Response relay(Account account, JsonArray downlinks) {
        JsonArray answers = new JsonArray();
        for (JsonElement e : downlinks) {
            JsonObject down = e.getAsJsonObject();
            JsonObject up = new JsonObject();
            up.addProperty("DID", string(down, "DID"));
            up.addProperty("data", mWifi.answer(string(down, "DID"), string(down, "data"), string(down, "gatewayID")));
            up.addProperty("gatewayID", string(down, "gatewayID"));
            answers.add(add(account.uplinks, withId(up)));
        }
        return new Response(201, answers.toString());
    }

    private Response updateLock(Account account, JsonObject body) {
        String did = string(body, "DID");
        for (JsonObject lock : account.locks) {
            if (did.equals(string(lock, "DID"))) {
                for (Map.Entry<String, JsonElement> e : body.entrySet())
                    lock.add(e.getKey(), e.getValue());
                return ok(lock.toString());
            }
        }
        account.locks.add(body);
        return ok(body.toString());
    }

    /**
     * A client's access right {mode, count, start, end}. A client has one record: its bpsclient
     * row, kept in the backup of the account that is its admin, which the backup pages, the client
     * sync and /api/client/v2/ all read. A new client gets a row with the poster as its admin
     * (CREATED), and a bpsaccount row when it is an account here and the admin has none for it; the
     * admin's later posts replace the right (OK); another account's post is a CONFLICT.
     */
    private Response putClient(Account account, JsonObject body) {
        String did = string(body, "DID"), fid = string(body, "FID");
        Account admin = clientAdmin(did, fid);
        if (admin != null && admin != account)
            return error(409, "The client belongs to another admin");
        JsonObject client = admin == null ? null : clientRow(admin, did, fid);
        boolean isNew = client == null;
        if (isNew) {
            client = new JsonObject();
            client.addProperty("auto_DID", did);
            client.addProperty("auto_FID", fid);
            for (String key : new String[]{"DID_FID_SN", "DID_FID_Key", "DID_TID_Key", "dec_access_right", "enc_access_right"})
                client.addProperty(key, "");
            client.addProperty("state", 1);
            client.addProperty("type", 0);
            client.addProperty("is_suspended", false);
            client.addProperty("is_registered", false);
            client.addProperty("one_time_used", false);
            client.addProperty("update_access_right", false);
            client.addProperty("create_date", System.currentTimeMillis() / 1000L);
            rows(account, "bpsclient").add(client);
            addClientAccount(account, fid);
        }
        for (Map.Entry<String, JsonElement> e : body.entrySet())
            client.add(e.getKey(), e.getValue());
        return isNew ? created(client) : ok(client.toString());
    }

    /** A bpsaccount row in the admin's backup for the account FID, unless it has one or FID is no account. */
    private void addClientAccount(Account admin, String fid) {
        List<JsonObject> accounts = rows(admin, "bpsaccount");
        for (JsonObject row : accounts)
            if (fid.equals(string(row, "FID")))
                return;
        for (Account a : mAccounts.values()) {
            if (a.FID.equals(fid)) {
                JsonObject row = new JsonObject();
                row.addProperty("FID", a.FID);
                row.addProperty("email", a.email);
                row.addProperty("name", a.username);
                row.addProperty("nick_name", "");
                row.addProperty("type", 0);
                row.addProperty("code", "");
                accounts.add(row);
            }
        }
    }

    private Response getClient(Map<String, String> query) {
        JsonObject client = client(query.get("DID"), query.get("FID"));
        return client == null ? error(404, "Client not found") : ok(client.toString());
    }

    /** Sets is_suspended of a client's record; only its admin may. */
    private Response suspendClient(Account account, JsonObject body) {
        Account admin = clientAdmin(string(body, "DID"), string(body, "FID"));
        if (admin == null)
            return error(404, "Client not found");
        if (admin != account)
            return error(403, "You are not the admin");
        JsonObject client = clientRow(admin, string(body, "DID"), string(body, "FID"));
        client.add("is_suspended", body.get("is_suspended"));
        return ok(client.toString());
    }

    /**
     * The rows plus what the account sees of the locks where it is another account's client: its
     * client record (bpsclient), the lock's admin without the admin's key (bpsadmin), the lock
     * (the admin's bpslock row) and the admin's bpsaccount row for it.
     */
    private List<JsonObject> withClientView(Account account, String table, List<JsonObject> rows) {
        List<JsonObject> all = new ArrayList<>(rows);
        for (Account admin : mAccounts.values()) {
            List<JsonObject> clients = admin.backup.get("bpsclient");
            for (int i = 0; admin != account && clients != null && i < clients.size(); i++) {
                String did = string(clients.get(i), "auto_DID");
                if (!account.FID.equals(string(clients.get(i), "auto_FID")))
                    continue;
                if (table.equals("bpsclient"))
                    all.add(clients.get(i));
                if (table.equals("bpsadmin")) {
                    JsonObject row = new JsonObject();
                    row.addProperty("auto_DID", did);
                    row.addProperty("auto_FID", admin.FID);
                    row.addProperty("DID_FID_Key", "");
                    all.add(row);
                }
                for (JsonObject lock : table.equals("bpslock") ? rows(admin, "bpslock") : new ArrayList<JsonObject>())
                    if (did.equals(string(lock, "DID")))
                        all.add(lock);
                for (JsonObject row : table.equals("bpsaccount") ? rows(admin, "bpsaccount") : new ArrayList<JsonObject>())
                    if (account.FID.equals(string(row, "FID")) && !all.contains(row))
                        all.add(row);
            }
        }
        return all;
    }

    /** The account whose backup keeps the client FID of the lock DID (its admin), or null. */
    private Account clientAdmin(String did, String fid) {
        for (Account a : mAccounts.values())
            if (clientRow(a, did, fid) != null)
                return a;
        return null;
    }

    private static JsonObject clientRow(Account account, String did, String fid) {
        List<JsonObject> clients = account.backup.get("bpsclient");
        if (clients != null)
            for (JsonObject row : clients)
                if (did != null && did.equals(string(row, "auto_DID")) && fid != null && fid.equals(string(row, "auto_FID")))
                    return row;
        return null;
    }

    /** The account's backup rows of the table, made empty when it has none. */
    private static List<JsonObject> rows(Account account, String table) {
        List<JsonObject> rows = account.backup.get(table);
        if (rows == null)
            account.backup.put(table, rows = new ArrayList<>());
        return rows;
    }

    private Response latestRelease(Map<String, String> query) {
        long asked = version(query.get("major"), query.get("minor"), query.get("patch"));
        JsonObject best = null;
        for (JsonObject r : mReleases) {
            long v = version(r.get("major").getAsString(), r.get("minor").getAsString(), r.get("patch").getAsString());
            if (v > asked && (best == null || v > version(best.get("major").getAsString(), best.get("minor").getAsString(), best.get("patch").getAsString())))
                best = r;
        }
        return best == null ? error(404, "No newer app") : ok(best.toString());
    }

    private Response addFirmware(JsonObject body) {
        byte[] file = Base64.getDecoder().decode(string(body, "file"));
        body.remove("file");
        String name = body.has("file_name") ? string(body, "file_name") : "firmware.bin";
        body.addProperty("file_url", mUrl + "/media/firmware/" + mFirmwareFiles.size() + "/" + name);
        mFirmwareFiles.add(file);
        return created(add(mFirmwares, body));
    }

    /**
     * The firmware of the highest version posted for the DID's programmer id (of equal versions,
     * the last posted).
     */
    private Response latestFirmware(Map<String, String> query) {
        JsonObject best = null;
        for (JsonObject f : mFirmwares) {
            if (f.get("programmer_id").getAsString().equalsIgnoreCase(query.get("programmer_id"))
                    && (best == null || firmwareVersion(f) >= firmwareVersion(best)))
                best = f;
        }
        return best == null ? error(404, "No firmware for " + query.get("programmer_id")) : ok(best.toString());
    }

    /** A firmware's version "major.minor.patch" (what follows the patch aside) as one number. */
    private static long firmwareVersion(JsonObject firmware) {
        String[] p = (string(firmware, "version") + ".0.0").split("[^0-9]+");
        return version(p[0], p[1], p[2]);
    }

    private Response firmwareFile(int n) {
        if (n < 0 || n >= mFirmwareFiles.size())
            return error(404, "No such file");
        return new Response(200, mFirmwareFiles.get(n), "application/octet-stream");
    }

    /**
     * A batch of backup items {num, action, model, data}: "create_or_update" writes the fields it
     * gives into the model's table's row that it is an upload of (sameRow) or adds it, "delete"
     * removes that row. The account's own bpsclient row of a lock where another account is its
     * admin is that admin's record of it, which takes her serial and keys (DID_*) alone from it.
     * Answers one {num, exception} per item, exception null when the item was taken.
     */
    private Response backupUpload(Account account, JsonObject body) {
        JsonArray answers = new JsonArray();
        for (JsonElement e : body.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            account.backupUploads.add(item);
            JsonObject answer = new JsonObject();
            answer.addProperty("num", item.get("num").getAsInt());
            String table = string(item, "model").toLowerCase(java.util.Locale.US);
            JsonObject row = item.getAsJsonObject("data");
            // a client's own record is the one its admin keeps
            Account keeper = table.equals("bpsclient") && account.FID.equals(string(row, "auto_FID")) ? clientAdmin(string(row, "auto_DID"), account.FID) : null;
            List<JsonObject> rows = rows(keeper == null ? account : keeper, table);
            int at = -1;
            for (int i = 0; i < rows.size(); i++)
                if (sameRow(rows.get(i), row))
                    at = i;
            String action = string(item, "action");
            if ("create_or_update".equals(action)) {
                if (at < 0)
                    rows.add(row);
                else
                    for (Map.Entry<String, JsonElement> f : row.entrySet())
                        if (keeper == null || f.getKey().startsWith("DID_"))    // from the client, what her registration gave her
                            rows.get(at).add(f.getKey(), f.getValue());
                answer.add("exception", JsonNull.INSTANCE);
            } else if ("delete".equals(action)) {
                if (at >= 0)
                    rows.remove(at);
                answer.add("exception", JsonNull.INSTANCE);
            } else {
                answer.addProperty("exception", "Unknown action " + action);
            }
            answers.add(answer);
        }
        return ok(answers.toString());
    }

    /**
     * Whether row is an upload of old: the same id when row has one, else the same lock (DID,
     * auto_DID), account (auto_FID, FID) and key serial (DID_TID_SN) wherever row names them.
     */
    private static boolean sameRow(JsonObject old, JsonObject row) {
        for (String key : row.has("id") ? new String[]{"id"} : new String[]{"DID", "auto_DID", "auto_FID", "FID", "DID_TID_SN"})
            if (row.has(key) && !row.get(key).equals(old.get(key)))
                return false;
        return true;
    }

    /**
     * {count, next, previous, results}. Other query keys than page and serialize_* filter the
     * rows: "lock__DID" looks at a nested lock.DID, or at the flat auto_DID the backup rows carry.
     * A filtered query that matches nothing is NOT FOUND. serialize_account and
     * serialize_property_infos add the row's account and its property infos.
     */
    private Response backupPage(Account account, String table, List<JsonObject> rows, Map<String, String> query) {
        List<JsonObject> matched = new ArrayList<>();
        boolean filtered = false;
        for (String key : query.keySet())
            filtered |= !key.equals("page") && !key.startsWith("serialize_");
        for (JsonObject row : rows) {
            boolean match = true;
            for (Map.Entry<String, String> f : query.entrySet()) {
                if (f.getKey().equals("page") || f.getKey().startsWith("serialize_"))
                    continue;
                JsonElement value = lookup(row, f.getKey());
                if (value == null || !value.isJsonPrimitive() || !value.getAsString().equals(f.getValue()))
                    match = false;
            }
            if (match)
                matched.add(row);
        }
        if (filtered && matched.isEmpty())
            return error(404, "No " + table + " matches");

        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        int from = (page - 1) * PAGE_SIZE;
        if (page < 1 || (from > 0 && from >= matched.size()))
            return error(404, "Invalid page.");
        JsonArray results = new JsonArray();
        for (JsonObject row : matched.subList(from, Math.min(from + PAGE_SIZE, matched.size()))) {
            JsonObject out = row.deepCopy();
            if ("True".equals(query.get("serialize_account")) && row.has("auto_FID"))
                out.add("account", serializedAccount(row.get("auto_FID").getAsString()));
            if ("True".equals(query.get("serialize_property_infos")))
                out.add("property_infos", propertyInfos(account, row));
            results.add(out);
        }
        JsonObject body = new JsonObject();
        body.addProperty("count", matched.size());
        body.addProperty("next", from + PAGE_SIZE < matched.size() ? mUrl + "/api/backup/" + table + "/?page=" + (page + 1) : null);
        body.addProperty("previous", page > 1 ? mUrl + "/api/backup/" + table + "/?page=" + (page - 1) : null);
        body.add("results", results);
        return ok(body.toString());
    }

    /**
     * The app has seen the change "type" (update, suspend, restore, delete) of the client FID on the
     * lock DID: the report is kept, and that property of the client no longer waits for the user.
     */
    private static Response clientReport(Account account, JsonObject body) {
        String type = string(body, "type");
        String property = "update".equals(type) ? "dec_access_right"
                : "delete".equals(type) ? "state" : "is_suspended";
        List<JsonObject> infos = account.backup.get("bpspropertyinfo");
        if (infos != null) {
            for (JsonObject info : infos) {
                if (same(info, "instance_id", body, "DID") && same(info, "instance_id_2", body, "FID")
                        && property.equals(string(info, "property_name")))
                    info.addProperty("require_sync_to_user", false);
            }
        }
        return ok(add(account.clientReports, body).toString());
    }

    private static JsonElement lookup(JsonObject row, String key) {
        String[] path = key.split("__");
        JsonElement e = row;
        for (String p : path) {
            e = e != null && e.isJsonObject() ? e.getAsJsonObject().get(p) : null;
        }
        if (e == null && path.length == 2)
            e = row.get("auto_" + path[1]);
        return e;
    }

    private JsonElement serializedAccount(String fid) {
        for (Account a : mAccounts.values()) {
            if (a.FID.equals(fid)) {
                JsonObject o = new JsonObject();
                o.addProperty("FID", a.FID);
                o.addProperty("email", a.email);
                o.addProperty("name", a.username);
                return o;
            }
        }
        return JsonNull.INSTANCE;
    }

    private static JsonArray propertyInfos(Account account, JsonObject row) {
        JsonArray infos = new JsonArray();
        List<JsonObject> all = account.backup.get("bpspropertyinfo");
        if (all == null)
            return infos;
        for (JsonObject info : all) {
            if (same(info, "instance_id", row, "auto_DID") && same(info, "instance_id_2", row, "auto_FID"))
                infos.add(info);
        }
        return infos;
    }

    private static boolean same(JsonObject a, String ka, JsonObject b, String kb) {
        return a.has(ka) && b.has(kb) && a.get(ka).getAsString().equals(b.get(kb).getAsString());
    }

    /**
     * The items not read yet. Events count as read once fetched; uplinks once the app says so.
     */
    private static Response unread(List<JsonObject> items, boolean readOnFetch) {
        JsonArray out = new JsonArray();
        for (JsonObject item : items) {
            if (!item.has("_read")) {
                if (readOnFetch)
                    item.addProperty("_read", true);
                JsonObject copy = item.deepCopy();
                copy.remove("_read");
                out.add(copy);
            }
        }
        return ok(out.toString());
    }

    private static Response markRead(List<JsonObject> items, int id) {
        for (JsonObject item : items) {
            if (item.get("id").getAsInt() == id) {
                item.addProperty("_read", true);
                return new Response(204, "");
            }
        }
        return error(404, "No uplink " + id);
    }

    private JsonObject withId(JsonObject item) {
        item.addProperty("id", mNextId++);
        return item;
    }

    private String newToken(Account account) {
        String token = hex(20);
        mTokens.put(token, account);
        return token;
    }

    private static String privateAccount(Account a, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("username", a.username);
        o.addProperty("uuid", a.FID);
        o.addProperty("email", a.email);
        o.addProperty("token", token);
        return o.toString();
    }

    private static JsonObject publicAccount(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("public_key", a.publicKey == null ? "" : a.publicKey);
        o.addProperty("FID", a.FID);
        o.addProperty("username", a.username);
        o.addProperty("end_version", a.endVersion);
        return o;
    }

    private static JsonObject add(List<JsonObject> list, JsonObject item) {
        list.add(item);
        return item;
    }

    private static Response ok(String body) {
        return new Response(200, body);
    }

    private static Response created(JsonObject item) {
        return new Response(201, item.toString());
    }

    private static Response error(int code, String detail) {
        return new Response(code, json("detail", detail));
    }

    private static String json(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Number)
            o.addProperty(key, (Number) value);
        else
            o.addProperty(key, String.valueOf(value));
        return o.toString();
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject item : items)
            a.add(item);
        return a;
    }

    private static JsonObject object(String body) {
        return JsonParser.parseString(body.isEmpty() ? "{}" : body).getAsJsonObject();
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long version(String major, String minor, String patch) {
        return Long.parseLong(major) * 1000000L + Long.parseLong(minor) * 1000L + Long.parseLong(patch);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            map.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return map;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
