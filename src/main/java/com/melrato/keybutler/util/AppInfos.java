/*
 * Looks up this app's own package info by its package name, with flag 0 asking for no extra
 * fields, and returns its version name.
 */
package com.melrato.keybutler.util;

import android.content.Context;
import android.content.pm.PackageManager;

import nfc.api.general_fun.LogException;

public class AppInfos {
    /**
     * The manifest's versionName, or "" when the package cannot be read.
     */
    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName is null when the manifest sets none, so callers get the same empty
            // string as on a failed lookup.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            new LogException(e);
            return "";
        }
    }
}
