package com.melrato.quaretor.backup.model;

/**
 * An event a gateway relayed (server table wifievent).
 */
public class WIFIEvent extends EventBackupModel {
}
