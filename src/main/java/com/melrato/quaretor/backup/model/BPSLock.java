package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.BackupModel;

/**
 * A lock of the account (server table bpslock). Hex strings: DID, last_log_sn (4 bytes or more), day_lock_out, touch_ignore_prefix, touch_random_digits, code_free_mode; create_date in seconds.
 */
public class BPSLock extends BackupModel {
    public String DID;
    public String name;
    public int roll;
    public String country;
    public long create_date;
    public String login_hash;
    public String battery_updated;
    /** The lock's battery level, 0 (lowest) to 4; 5 or more means not reported. */
    public int battery_status;
    public String firmware_version;
    public String last_log_sn;
    public boolean is_claimed;
    /** The lock's Bluetooth address, "AA:BB:CC:DD:EE:FF" (colons may be left out). */
    public String mac_address;
    public boolean is_mute;
    public boolean is_mute_changed;
    public boolean is_channel_mode;
    public boolean is_channel_mode_changed;
    public boolean is_double_auth;
    public int netcode_mode;
    public int auto_locking_delay;
    public boolean is_code_enabled;
    public boolean is_card_enabled;
    public boolean is_netcode_enabled;
    public String day_lock_out;
    public String touch_ignore_prefix;
    public String touch_random_digits;
    public String code_free_mode;
    /** "proximity", "pressing" or another mode. */
    public String keypad_illum;
    public int keypad_illum_start;
    public int keypad_illum_end;
    public boolean is_cancelling_emergency_open;
    public boolean is_locking_status_led_enabled;
    public boolean is_lock_down_enabled;
    public boolean dst_use_default;
    public boolean dst_enable;
    public int dst_start_month;
    public int dst_start_day;
    public int dst_end_month;
    public int dst_end_day;
    public int dst_start_hour;
    public int netcode_grace_period;
    public int rem_sensors;
    public boolean netcode_block_previous;
    public boolean is_first_man_in;
}
