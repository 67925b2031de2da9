package com.melrato.quaretor.backup;

/**
 * Base of every backup row the server keeps (com.melrato.quaretor.backup.model.*). The simple
 * class name names the server table, and the public fields are its JSON keys.
 */
public abstract class BackupModel {
}
