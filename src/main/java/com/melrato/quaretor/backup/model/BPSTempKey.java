package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;

/**
 * A temporary key of a lock (server table bpstempkey); DID_TID_SN and DID_TID_Key in hex.
 */
public class BPSTempKey extends BackupModel {
    public String auto_DID;
    public String DID_TID_SN;
    public String DID_TID_Key;
}
