package general.ssl.nfc;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 (FIPS 197) in ECB mode: every 16-byte block is enciphered on its own, with no IV. Data
 * that does not fill its last block is padded with zero bytes, so the result is the data length
 * rounded up to a multiple of 16. NDKactivity.CallAesEncrypt and CallAesDecrypt give the same
 * bytes.
 */
public class AESencrypt {

	public static byte[] AES_encrypt(byte[] data, byte[] key) throws Exception {
		return crypt(Cipher.ENCRYPT_MODE, key, data);
	}

	public static byte[] AES_Decrypt(byte[] key, byte[] data) throws Exception {
		return crypt(Cipher.DECRYPT_MODE, key, data);
	}

	private static byte[] crypt(int mode, byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		int blocks = (data.length + 15) / 16;
		return cipher.doFinal(Arrays.copyOf(data, blocks * 16));
	}
}
