package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;

/**
 * The auto-unlock setting of a lock (server table bpsautounlock). mode 2 turns the constraint on; radius, latitude and longitude are decimal numbers as text, or null.
 */
public class BPSAutoUnlock extends BackupModel {
    public String auto_DID;
    public int mode;
    public int threshold;
    public String radius;
    public String latitude;
    public String longitude;
    public boolean trigger_by_location;
    public boolean is_on;
}
