package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;

/**
 * The administrator of a lock (server table bpsadmin); DID_FID_Key in hex.
 */
public class BPSAdmin extends BackupModel {
    public String auto_DID;
    public String auto_FID;
    public String DID_FID_Key;
}
