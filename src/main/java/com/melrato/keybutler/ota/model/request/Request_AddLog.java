/*
 * Carries one lock log row to the server as a queued request. The constructor copies the row's
 * values into public fields, which are kept as JSON while the request waits. execute posts those
 * fields to /api/log/ with the account token, and only a 201 answer counts as success.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.Base;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One lock log row for the server. power_low is "-1" when the battery was not read.
 */
public class Request_AddLog extends PendingRequest {
    public String DID;
    public String event;
    public String seq_no;
    public String time;
    public String rolling_no;
    public String version;
    public String power_low;
    public String admin_FID;
    public String admin_rolling_no;
    public String SN;
    public String additional_data;

    /**
     * Each value arrives as a string in the form the server takes, and none is checked or
     * converted here.
     */
    public Request_AddLog(Context context, String DID, String event, String seqNo, String time, String rollingNo,
                          String version, String powerLow, String adminFID, String adminRollingNo, String SN,
                          String additionalData) {
        super(context);
        this.DID = DID;
        this.event = event;
        this.seq_no = seqNo;
        this.time = time;
        this.rolling_no = rollingNo;
        this.version = version;
        this.power_low = powerLow;
        this.admin_FID = adminFID;
        this.admin_rolling_no = adminRollingNo;
        this.SN = SN;
        this.additional_data = additionalData;
    }

    @Override
    public Result execute() {
        // A LinkedHashMap iterates in insertion order, so the fields go out in the order they are
        // put below.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("DID", DID);
        map.put("event", event);
        map.put("seq_no", seq_no);
        map.put("time", time);
        map.put("rolling_no", rolling_no);
        map.put("version", version);
        map.put("power_low", power_low);
        map.put("admin_FID", admin_FID);
        map.put("admin_rolling_no", admin_rolling_no);
        map.put("SN", SN);
        map.put("additional_data", additional_data);
        // The token is read when the request is sent, not when it was made. When no one is logged
        // in, getToken gives "", and that is what gets posted.
        return Base.dumpResult(Base.post("/api/log/", Infos.singleton(mContext).getToken(), map), 201);
    }
}
