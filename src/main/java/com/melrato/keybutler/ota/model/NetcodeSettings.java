package com.melrato.keybutler.ota.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a netcode (a one-off code for a code lock) is asked for: the lock, when it starts, how
 * many hours it holds and how many digits it has.
 */
public class NetcodeSettings {
    public String DID = "";
    public long start = System.currentTimeMillis();
    public int hours = 1;
    public int digits = 6;

    public String getSummary() {
        return digits + " digits, " + hours + " h from " + new java.util.Date(start);
    }

    /**
     * The query parameters of GET /api/util/netcode-v2/, in this order.
     */
    public Map<String, Object> toApiData() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("DID", DID);
        map.put("start", start);
        map.put("hours", hours);
        map.put("digits", digits);
        return map;
    }
}
