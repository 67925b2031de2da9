package general.ssl.nfc;

import java.security.MessageDigest;

public class Call_SSL {

	/**
	 * The key that wraps a lock's keys in local storage: SHA-256 (FIPS 180-4) of the install id
	 * (UTF-8) followed by the stored random bytes. 32 bytes; callers use the first 16 as an AES key.
	 */
	public static byte[] GetSID(String simNum, byte[] random) throws Exception {
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		sha256.update(simNum.getBytes("UTF-8"));
		sha256.update(random);
		return sha256.digest();
	}
}
