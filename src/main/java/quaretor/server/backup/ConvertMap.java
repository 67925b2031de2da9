package quaretor.server.backup;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.backup.BackupDownloader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import general.ssl.nfc.Call_SSL;

/**
 * Maps backup values to the local tables' forms, for Download_Convert.
 */
public class ConvertMap {

	/**
	 * The name of the lock's administrator: the user's own name when the user administers it,
	 * else the name of the admin's account; "" when not known.
	 */
	public static String FindAdminNM(String DID, BackupDownloader down) {
		int admin = GetAdminInfo(DID, down);
		if (admin < 0) {
			return "";
		}
		String FID = down.admins[admin].auto_FID;
		if (FID != null && FID.equals(Infos.singleton().getFid())) {
			return Infos.singleton().getUserName();
		}
		for (int k = 0; k < down.accounts.length; k++) {
			if (down.accounts[k].FID != null && down.accounts[k].FID.equals(FID)) {
				return down.accounts[k].name == null ? "" : down.accounts[k].name.trim();
			}
		}
		return "";
	}

	/**
	 * ["-1"] when the user (myFID) administers the lock, [index into down.clients] when the user
	 * is a client of it, and ["-2"] when neither.
	 */
	public static ArrayList<String> GetClientInfo(String DID, String myFID, BackupDownloader down) {
		ArrayList<String> info = new ArrayList<>();
		int admin = GetAdminInfo(DID, down);
		if (admin > -1 && myFID.equals(down.admins[admin].auto_FID)) {
			info.add("-1");
			return info;
		}
		for (int k = 0; k < down.clients.length; k++) {
			if (DID.equals(down.clients[k].auto_DID) && myFID.equals(down.clients[k].auto_FID)) {
				info.add(Integer.toString(k));
				return info;
			}
		}
		info.add("-2");
		return info;
	}

	/** Index into down.admins of the lock's administrator, or -1. */
	public static int GetAdminInfo(String DID, BackupDownloader down) {
		for (int k = 0; k < down.admins.length; k++) {
			if (DID.equals(down.admins[k].auto_DID)) {
				return k;
			}
		}
		return -1;
	}

	/**
	 * The key that wraps a lock key, as pairing makes it: the first 16 bytes of
	 * GetSID(MyApp.simNum, random).
	 */
	public static byte[] RandomSimNO(byte[] random) {
		try {
			return Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, random), 16);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The server's battery level 0-4 as the local LowBattery text; "" for any other value. */
	public static String LowBattery_down(int battery_status) {
		if (battery_status >= 0 && battery_status < 5) {
			return Integer.toString(battery_status);
		}
		return "";
	}

	/** The full address, upper case with colons, e.g. "AA:BB:CC:DD:EE:FF" (OriginalMACID). */
	public static String MAC_Convert_iOS(String mac) {
		return join(macBytes(mac));
	}

	/**
	 * The address as the lock list matches it: the colon form with the top two bits of the third
	 * byte cleared, as pairing stores it (its last 11 characters become MACID).
	 */
	public static String MAC_Convert_Android(String mac) {
		int[] b = macBytes(mac);
		if (b.length > 2) {
			b[2] = b[2] & 0x3F;
		}
		return join(b);
	}

	private static int[] macBytes(String mac) {
		String hex = mac == null ? "" : mac.replace(":", "").replace("-", "");
		int[] b = new int[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	private static String join(int[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			if (i > 0) {
				sb.append(':');
			}
			sb.append(String.format(Locale.US, "%02X", b[i]));
		}
		return sb.toString();
	}

	/**
	 * The client kind of an account type as tbClientList.IsCard holds it: 0 phone "M", 1 and 2
	 * card "C" (2 a known card), 3 password "P", 4 "Q", 5 "O", 6 "F".
	 */
	public static String ClientType(int type) {
		switch (type) {
			case 1:
			case 2:
				return "C";
			case 3:
				return "P";
			case 4:
				return "Q";
			case 5:
				return "O";
			case 6:
				return "F";
			default:
				return "M";
		}
	}

	/** The client's state as tbClientList.ClientStatus: 0 "F", 1 "1", 2 "D". */
	public static String getClientStatus(int state) {
		switch (state) {
			case 0:
				return "F";
			case 1:
				return "1";
			case 2:
				return "D";
			default:
				return "";
		}
	}
}
