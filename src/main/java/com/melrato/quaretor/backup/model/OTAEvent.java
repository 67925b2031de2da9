package com.melrato.quaretor.backup.model;

/**
 * An event the cloud sent, e.g. new firmware (server table otaevent).
 */
public class OTAEvent extends EventBackupModel {
}
