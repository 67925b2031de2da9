package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;

/**
 * The account's own settings (server table bpsparameter); one row.
 */
public class BPSParameter extends BackupModel {
    public boolean is_lock_list_tutorial_showed;
    public boolean maker_channel_access_denied;
    public boolean maker_channel_self_unlocking;
    public String maker_channel_key;
    public boolean upload_diagnosis_logs;
}
