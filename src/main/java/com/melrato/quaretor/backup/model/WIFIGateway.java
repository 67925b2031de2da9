package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;

/**
 * A Wi-Fi gateway of the account (server table wifigateway). device_id, mac_address, model_name, code_version and FID_MAC_Key are hex.
 */
public class WIFIGateway extends BackupModel {
    public String device_id;
    public String mac_address;
    public String model_name;
    public String name;
    public String code_version;
    public String firmware_version;
    public String plan_id;
    public String enroll_token;
    public String ssid;
    public int roll;
    public String FID_MAC_Key;
}
