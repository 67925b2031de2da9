package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;

/**
 * The latest rolling sequence of a lock (server table bpslatestrollseq). Downloaded with the rest; the restore does not use it.
 */
public class BPSLatestRollSeq extends BackupModel {

}
