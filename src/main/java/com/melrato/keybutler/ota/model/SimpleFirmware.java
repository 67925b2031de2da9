package com.melrato.keybutler.ota.model;

/**
 * The newest firmware the server has for a lock model. A version containing "NOT" means none.
 */
public class SimpleFirmware {
    public String version;
    public String description;
    /** Absolute URL of the firmware file. */
    public String file_url;
}
