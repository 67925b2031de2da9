package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;

/**
 * An account that is a client somewhere (server table bpsaccount). type: the client kind (see ConvertMap.ClientType); code is the PIN of a code client.
 */
public class BPSAccount extends BackupModel {
    public String FID;
    public String email;
    public String name;
    public String nick_name;
    public int type;
    public String code;
}
