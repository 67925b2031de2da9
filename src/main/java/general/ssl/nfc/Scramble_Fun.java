package general.ssl.nfc;

import java.security.MessageDigest;

import nfc.api.general_fun.String_Byte;

public class Scramble_Fun {

	/**
	 * The install id made from the device's ANDROID_ID: the upper-case hex of the first 16 bytes
	 * of its SHA-256 (FIPS 180-4) digest, 32 characters. A missing id counts as "".
	 */
	public static String Scramble_SIM(String androidId) {
		try {
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			byte[] digest = sha256.digest((androidId == null ? "" : androidId).getBytes("UTF-8"));
			byte[] id = new byte[16];
			System.arraycopy(digest, 0, id, 0, 16);
			return String_Byte.bytArrayToHex(id).toUpperCase();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
