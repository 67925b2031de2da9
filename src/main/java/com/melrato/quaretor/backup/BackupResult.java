package com.melrato.quaretor.backup;

/**
 * The server's answer for one uploaded item: num echoes the item's backupNum, exception is null
 * when the item was taken and the server's reason when it was not.
 */
public class BackupResult {
    public int num;
    public String exception;
}
