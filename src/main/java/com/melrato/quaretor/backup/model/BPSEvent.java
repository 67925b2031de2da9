package com.melrato.quaretor.backup.model;

/**
 * A local lock event (auto-unlock, denial, ...) of the event list (server table bpsevent).
 */
public class BPSEvent extends EventBackupModel {
}
