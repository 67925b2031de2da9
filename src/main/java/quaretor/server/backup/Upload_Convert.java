package quaretor.server.backup;

import android.database.Cursor;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.backup.BackupUploader;
import com.melrato.quaretor.backup.model.BPSAccount;
import com.melrato.quaretor.backup.model.BPSAdmin;
import com.melrato.quaretor.backup.model.BPSAutoUnlock;
import com.melrato.quaretor.backup.model.BPSClient;
import com.melrato.quaretor.backup.model.BPSLock;
import com.melrato.quaretor.backup.model.BPSTempKey;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

/**
 * The upload side of Download_Convert: turns one lock's local rows into the backup rows that the
 * restore reads back for it (bpsautounlock, and bpslock, bpsadmin, bpstempkey and its clients' bpsclient and
 * bpsaccount rows when this phone is its admin, and a delete of the bpsclient row of each client
 * deleted from it, or this phone's own bpsclient row alone when it is a client), as items of one
 * upload.
 */
public class Upload_Convert {
	private final Infos infos = Infos.singleton();
	private final String mFID = infos.getFid();

	/** Adds the lock's rows to uploader; throws when the lock has no row or no key here. */
	public void AddLock(String DID, BackupUploader uploader) throws Exception {
		Cursor c = query("SELECT DeviceNM, RollingNO, TimeZone_country, DID_LoginHash, BatteryDate, LowBattery, FW_Ver, "
				+ "LogSN, Otp1, OriginalMACID, DST_Enable, SN_Str, AutoUnlock, ConstraintEnable, Rssi_Distance, Locate_Distance, "
				+ "Locate_X, Locate_Y FROM tbDeviceList WHERE DID_Str=?", DID);
		c.moveToFirst();
		BPSLock lock = new BPSLock();
		lock.DID = DID;
		lock.name = c.getString(0);
		lock.roll = c.getInt(1);
		lock.country = text(c.getString(2));
		lock.login_hash = c.getString(3);
		lock.battery_updated = c.getString(4);
		lock.battery_status = c.getString(5) == null || c.getString(5).isEmpty() ? 5 : Integer.parseInt(c.getString(5));
		lock.firmware_version = text(c.getString(6));
		lock.last_log_sn = String_Byte.bytArrayToHex(String_Byte.IntToBytes(c.getInt(7)));
		lock.is_claimed = "1".equals(c.getString(8));
		lock.mac_address = text(c.getString(9));
		String DST_Enable = text(c.getString(10));
		String SN = c.getString(11);
		// the auto-unlock row as the restore reads it: is_on for touch ("1"), trigger_by_location for place ("0")
		BPSAutoUnlock auto = new BPSAutoUnlock();
		auto.auto_DID = DID;
		auto.is_on = "1".equals(c.getString(12));
		auto.trigger_by_location = "0".equals(c.getString(12));
		auto.mode = "1".equals(c.getString(13)) ? 2 : 0;
		auto.threshold = -c.getInt(14);
		auto.radius = Integer.toString(c.getInt(15));
		auto.latitude = Double.toString(c.getDouble(16));
		auto.longitude = Double.toString(c.getDouble(17));
		c.close();
		lock.create_date = JoinTime(DID, mFID) / 1000L;
		Params(DID, lock, DST_Enable);
		uploader.createOrUpdate(auto, infos.getBackupNO_Add());

		byte[] DID_FID_Key = infos.getDID_FID_Key(DID);
		if (!SN.equals("00") && !SN.equals("0000")) {
			// the lock's row is its admin's, as is the one record of this client
			BPSClient own = Client(DID, mFID);
			own.DID_FID_Key = String_Byte.bytArrayToHex(DID_FID_Key);
			uploader.createOrUpdate(own, infos.getBackupNO_Add());
			return;
		}
		uploader.createOrUpdate(lock, infos.getBackupNO_Add());
		BPSAdmin admin = new BPSAdmin();
		admin.auto_DID = DID;
		admin.auto_FID = mFID;
		admin.DID_FID_Key = String_Byte.bytArrayToHex(DID_FID_Key);
		uploader.createOrUpdate(admin, infos.getBackupNO_Add());
		c = query("SELECT SN_Str, SDID_TID_Key FROM tbPRC_TID WHERE DID_Str=?", DID);
		for (int i = 0; c.moveToPosition(i); i++) {
			BPSTempKey key = new BPSTempKey();
			key.auto_DID = DID;
			key.DID_TID_SN = c.getString(0);
			key.DID_TID_Key = String_Byte.bytArrayToHex(Arrays.copyOf(NDKactivity.CallAesDecrypt(DID_FID_Key, c.getBlob(1)), 16));
			uploader.createOrUpdate(key, infos.getBackupNO_Add());
		}
		c.close();
		c = query("SELECT FID_Str, Email, UserName, NickNM, IsCard, ClientStatus, PIN FROM tbClientList "
				+ "WHERE DID_Str=? AND FID_Str IS NOT NULL AND FID_Str<>'' AND FID_Str<>?", DID, mFID);
		for (int i = 0; c.moveToPosition(i); i++) {
			uploader.createOrUpdate(Client(DID, c.getString(0)), infos.getBackupNO_Add());
			BPSAccount account = new BPSAccount();
			account.FID = c.getString(0);
			account.email = text(c.getString(1));
			account.name = text(c.getString(2));
			account.nick_name = text(c.getString(3));
			// the client kinds of ConvertMap.ClientType: phone 0, card 1 (a known card 2), password 3, Q 4, O 5, F 6
			account.type = Math.max(0, Arrays.asList("M", "C", "", "P", "Q", "O", "F").indexOf(text(c.getString(4))));
			if ("KnownCard".equals(c.getString(5)))
				account.type = 2;
			account.code = text(c.getString(6));
			uploader.createOrUpdate(account, infos.getBackupNO_Add());
		}
		c.close();
		c = query("SELECT DISTINCT FID_Str FROM tbDeleteList WHERE DID_Str=? AND FID_Str IS NOT NULL AND FID_Str<>'' "
				+ "AND FID_Str NOT IN (SELECT FID_Str FROM tbClientList WHERE DID_Str=?)", DID, DID);
		for (int i = 0; c.moveToPosition(i); i++) {
			BPSClient gone = new BPSClient();
			gone.auto_DID = DID;
			gone.auto_FID = c.getString(0);
			uploader.delete(gone, infos.getBackupNO_Add());
		}
		c.close();
	}

	/**
	 * The client's bpsclient row. A phone's keys and credential are left out (null), so that the
	 * ones its credential brought to the server stay.
	 */
	private BPSClient Client(String DID, String FID) {
		Cursor c = query("SELECT SN_Str, ClientStatus, SuspendFlag, AR_Type, AccessSync, IsCard, JoinTime FROM tbClientList "
				+ "WHERE DID_Str=? AND FID_Str=?", DID, FID);
		c.moveToFirst();
		BPSClient client = new BPSClient();
		client.auto_DID = DID;
		client.auto_FID = FID;
		client.DID_FID_SN = "ffff".equals(c.getString(0)) ? "" : text(c.getString(0));
		client.state = "F".equals(c.getString(1)) ? 0 : "D".equals(c.getString(1)) ? 2 : 1;
		client.is_suspended = "1".equals(c.getString(2));
		client.type = c.getString(3) == null || c.getString(3).isEmpty() ? 0 : Integer.parseInt(c.getString(3));
		client.update_access_right = "1".equals(c.getString(4));
		boolean phone = "M".equals(c.getString(5)) && !FID.equals(mFID);
		client.create_date = c.getLong(6) / 1000L;
		c.close();
		client.dec_access_right = "";
		c = query("SELECT AccessData, EncAccessData, AccessStatus FROM tbAccessRight WHERE DID_Str=? AND FID_Str=?", DID, FID);
		if (c.moveToFirst()) {
			client.dec_access_right = String_Byte.bytArrayToHex(AccessRight.TransferDB_Access(c));
			client.enc_access_right = c.getBlob(1) == null ? "" : String_Byte.bytArrayToHex(c.getBlob(1));
			client.one_time_used = "1".equals(c.getString(2));
		}
		c.close();
		c = query("SELECT AR_4byte FROM tbAccessRight_4byte WHERE DID_Str=? AND FID_Str=? ORDER BY EntryNO", DID, FID);
		if (c.getCount() > 0)
			client.dec_access_right = String_Byte.bytArrayToHex(new AccessRight_4byte().TransferDB_ToByte(c, DID));
		c.close();
		if (!phone) {
			client.DID_FID_Key = "";
			client.DID_TID_Key = "";
			client.enc_access_right = text(client.enc_access_right);
		} else {
			client.enc_access_right = null;
		}
		return client;
	}

	/** The lock's parameters (tbModalParam) in the bpslock fields that the restore turns back into them. */
	private void Params(String DID, BPSLock lock, String DST_Enable) {
		Map<String, byte[]> p = new HashMap<>();
		Map<String, String> s = new HashMap<>();
		Cursor c = query("SELECT ParamID_Str, Value, Value_Str FROM tbModalParam WHERE DID_Str=?", DID);
		for (int i = 0; c.moveToPosition(i); i++) {
			if (c.getBlob(1) != null && c.getBlob(1).length > 0) {
				p.put(c.getString(0), c.getBlob(1));
				s.put(c.getString(0), text(c.getString(2)));
			}
		}
		c.close();
		lock.is_mute = on(p, "00");
		lock.is_channel_mode = on(p, "03");
		lock.is_double_auth = on(p, "04");
		// written as decimal digits read as hex, as the restore does (byte 0x12 is mode 12)
		lock.netcode_mode = s.containsKey("06") ? Integer.parseInt(s.get("06")) : 0;
		// a lock whose delay was never set keeps the 5 its page shows
		lock.auto_locking_delay = p.containsKey("0a") ? value(p, "0a", 0) : 5;
		lock.is_code_enabled = (value(p, "0d", 0) & 1) != 0;
		lock.is_card_enabled = (value(p, "0d", 0) & 2) != 0;
		lock.is_netcode_enabled = (value(p, "0d", 0) & 4) != 0;
		lock.day_lock_out = text(s.get("0f"));
		lock.touch_ignore_prefix = text(s.get("11"));
		lock.touch_random_digits = text(s.get("13"));
		lock.code_free_mode = text(s.get("25"));
		// "28" tells the restore that the lock has no illumination setting
		lock.keypad_illum = !p.containsKey("28") ? "28"
				: value(p, "28", 0) == 1 ? "proximity" : value(p, "28", 0) == 2 ? "pressing" : "off";
		lock.keypad_illum_start = value(p, "28", 1);
		lock.keypad_illum_end = value(p, "28", 2);
		lock.is_cancelling_emergency_open = on(p, "2c");
		lock.is_locking_status_led_enabled = on(p, "30");
		lock.is_lock_down_enabled = on(p, "31");
		lock.dst_use_default = DST_Enable.equals("0") || DST_Enable.equals("1");
		lock.dst_enable = DST_Enable.equals("1") || DST_Enable.equals("3");
		byte[] dst = p.get("33");
		if (dst != null && dst.length >= 9) {
			lock.dst_start_hour = dst[0] & 0xFF;
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(String_Byte.BytesToInt(Arrays.copyOfRange(dst, 1, 5)) * 1000L);
			lock.dst_start_month = day.get(Calendar.MONTH) + 1;
			lock.dst_start_day = day.get(Calendar.DAY_OF_MONTH);
			day.setTimeInMillis(String_Byte.BytesToInt(Arrays.copyOfRange(dst, 5, 9)) * 1000L);
			lock.dst_end_month = day.get(Calendar.MONTH) + 1;
			lock.dst_end_day = day.get(Calendar.DAY_OF_MONTH);
		}
		lock.netcode_grace_period = value(p, "40", 0);
		lock.rem_sensors = value(p, "45", 0);
		lock.netcode_block_previous = on(p, "47");
		lock.is_first_man_in = on(p, "4c");
	}

	private static boolean on(Map<String, byte[]> p, String id) {
		return value(p, id, 0) == 1;
	}

	private static int value(Map<String, byte[]> p, String id, int at) {
		byte[] v = p.get(id);
		return v == null || v.length <= at ? 0 : v[at] & 0xFF;
	}

	private long JoinTime(String DID, String FID) {
		Cursor c = query("SELECT JoinTime FROM tbClientList WHERE DID_Str=? AND FID_Str=?", DID, FID);
		long time = c.moveToFirst() ? c.getLong(0) : 0L;
		c.close();
		return time;
	}

	private Cursor query(String sql, String... args) {
		return infos.W_db_Open("Run", sql, args, MyApp.mContext, true, null, "");
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}
}
