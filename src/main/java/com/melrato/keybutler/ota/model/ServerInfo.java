package com.melrato.keybutler.ota.model;

/**
 * Body of GET /api/util/basic_info/.
 */
public class ServerInfo {
    public String version;
    /** The server's clock, in milliseconds. */
    public long server_time;
}
