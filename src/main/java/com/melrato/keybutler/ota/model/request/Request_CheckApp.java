package com.melrato.keybutler.ota.model.request;

import com.melrato.keybutler.ota.api.Base;
import com.melrato.keybutler.ota.api.UtilityApi;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.AppInfos;

/**
 * Asks the server whether a newer app than this one is out. tag names who asked, for the log.
 */
public class Request_CheckApp extends PendingRequest {
    public String tag;

    public Request_CheckApp(String tag) {
        super(null);
        this.tag = tag;
    }

    @Override
    public Result execute() {
        String[] parts = AppInfos.getAppVersionName(mContext).split("\\.");
        return UtilityApi.checkApp(part(parts, 0), part(parts, 1), part(parts, 2), Base.isProduction).result;
    }

    /**
     * The leading digits of one part of "1.2.3-beta", 0 when there are none.
     */
    private static int part(String[] parts, int i) {
        if (i >= parts.length)
            return 0;
        String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
