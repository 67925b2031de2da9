package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;

/**
 * When a property of a lock (instance_id, the DID) or of a client (instance_id_2, the FID) last changed, and whether the change still has to reach the lock or the user (server table bpspropertyinfo).
 */
public class BPSPropertyInfo extends BackupModel {
    public String table_name;
    public String instance_id;
    public String instance_id_2;
    public String property_name;
    public boolean require_sync_to_lock;
    public boolean require_sync_to_user;
    public long modified_in_millis;
}
