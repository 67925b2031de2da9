package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;

/**
 * A client of a lock (server table bpsclient). Hex strings: DID_FID_SN ("" for a card or code without a serial), DID_FID_Key, DID_TID_Key ("" when absent), dec_access_right (32, 80 or 24 characters), enc_access_right. state 0 "F", 1 "1", 2 "D"; create_date in seconds.
 */
public class BPSClient extends BackupModel {
    public String auto_DID;
    public String auto_FID;
    public String DID_FID_SN;
    public String DID_FID_Key;
    public String DID_TID_Key;
    public String dec_access_right;
    public String enc_access_right;
    public int state;
    public boolean is_suspended;
    public boolean one_time_used;
    public long create_date;
    public int type;
    public boolean update_access_right;
}
