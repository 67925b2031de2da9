/*
 * Queues an update of one lock's name and firmware version. execute posts DID, name and
 * firmware_version to /api/lock/update/ with the token current at send time, and expects status
 * 200.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.Base;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the server a lock's name and firmware version.
 */
public class Request_UpdateLock extends PendingRequest {
    public String DID;
    public String name;
    public String firmware_version;

    public Request_UpdateLock(Context context, String DID, String lockName, String fwVersion) {
        super(context);
        this.DID = DID;
        this.name = lockName;
        this.firmware_version = fwVersion;
    }

    @Override
    public Result execute() {
        // A plain HashMap is used, so the three fields are not sent in any fixed order.
        Map<String, String> map = new HashMap<>();
        map.put("DID", DID);
        map.put("name", name);
        map.put("firmware_version", firmware_version);
        // The expected status is 200 here, where Request_AddLog expects 201.
        return Base.dumpResult(Base.post("/api/lock/update/", Infos.singleton(mContext).getToken(), map), 200);
    }
}
