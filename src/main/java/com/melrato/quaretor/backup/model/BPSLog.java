package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;

/**
 * One lock log entry (server table bpslog). time: 4 bytes of seconds in hex; SN: the lock's log serial in hex, or "0"; additional_data in hex.
 */
public class BPSLog extends BackupModel {
    public String auto_DID;
    public String FID;
    public int event;
    public String time;
    public String SN;
    public String adjust_flag;
    public String additional_data;
    public String initiator;
}
