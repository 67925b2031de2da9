package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;

/**
 * A pending Wi-Fi request (server table wifirequest). Downloaded with the rest; the restore does not use it.
 */
public class WIFIRequest extends BackupModel {

}
