package com.melrato.keybutler.ota.model;

/**
 * Body of GET /api/download/apk/latest/: the newest app release above the version asked about.
 */
public class APK {
    public int major;
    public int minor;
    public int patch;
    public String description;
    public String file_url;
}
