package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;

/**
 * A lock's link to a gateway (server table wifiinfo); status 2 means bound, gateway_id may be null.
 */
public class WIFIInfo extends BackupModel {
    public String gateway_id;
    public String auto_DID;
    public int status;
    public boolean is_on;
}
