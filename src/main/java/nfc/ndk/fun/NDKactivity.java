package nfc.ndk.fun;

import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import general.ssl.nfc.AESencrypt;
import nfc.api.MimeTypeWrape;

/**
 * The lock protocol's framing, checksum and key steps, in Java. No member throws: a step that
 * fails returns null (pairing, auth, IPA) or an empty array.
 *
 * Standards used, the same on the app's side and on the lock's:
 * - CRC: CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF, no reflection, no final
 *   XOR), high byte first.
 * - AES: AES-128 in ECB mode with zero padding, exactly as general.ssl.nfc.AESencrypt.
 * - MAC: HMAC-SHA256 (RFC 2104).
 *
 * A lock reply carries its values from byte 32 on (18 + GlobalVar.OffSet, which the code sets
 * to 14). The pairing, auth and IPA answers read these values:
 * - Pairing reply: [32..47] DID, [48..63] DID_FID key enciphered under the transport key T,
 *   [64] DID_FID serial, [65..68] rolling number (big-endian), [69..84] check, the first 16 bytes
 *   of HMAC-SHA256(T, bytes 32..68). T is the first 16 bytes of
 *   HMAC-SHA256(App_Key, OriginalCode || time), with the OriginalCode and 4-byte time that the
 *   pair-in request carried.
 * - IPA reply: [32..47] device name, [48..63] DID, [64..79] DID_FID key enciphered under T,
 *   [80..95] check, the first 16 bytes of HMAC-SHA256(T, bytes 48..79). T is as for pairing, with
 *   the IPA request's OriginalCode and the auth time.
 * - Auth reply: [64..79] the lock's challenge. The answer is HMAC-SHA256(DID_FID key, challenge);
 *   its first 16 bytes go back to the lock.
 * The MIME type and the variant flag that the callers pass name the lock's firmware variant;
 * every variant uses the steps above.
 */
public class NDKactivity {

	/** Where a lock reply's values start. */
	private static final int VALUES = 32;

	public static byte[] CombineCode(byte[] first, byte[] second) {
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/** UPDATE BINARY at offset 0: the NDEF length (written as 0) and the record. */
	public static byte[] byteWrapNDEF(byte[] data) {
		byte[] header = { 0x00, (byte) 0xD6, 0x00, 0x00, (byte) (data.length + 2), 0x00, 0x00 };
		return CombineCode(header, data);
	}

	/** UPDATE BINARY of the two NDEF length bytes. */
	public static byte[] byteWrapNDEF2nd(byte[] data) {
		return new byte[] { 0x00, (byte) 0xD6, 0x00, 0x00, 0x02, 0x00, (byte) data.length };
	}

	public static byte[] NoDataCombine(byte[] typeName, byte[] mime) {
		return CombineCode(MimeTypeWrape.MimeTypePrecode(new String(mime), 2), typeName);
	}

	/** CRC-16/CCITT-FALSE of data, high byte first. */
	public static byte[] CallCRC(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return new byte[] { (byte) (crc >> 8), (byte) crc };
	}

	public static byte[] CallAesEncrypt(byte[] data, byte[] key) {
		try {
			return AESencrypt.AES_encrypt(data, key);
		} catch (Exception e) {
			return new byte[0];
		}
	}

	public static byte[] CallAesDecrypt(byte[] key, byte[] data) {
		try {
			return AESencrypt.AES_Decrypt(key, data);
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/**
	 * Returns the SDID_FID key (the DID_FID key enciphered under randomSimNO), DID, DID_FID key,
	 * serial and rolling number (53 bytes), or null when the reply fails its check.
	 */
	public static byte[] CallPairingResponse(byte[] lockMsg, byte[] randomSimNO, byte[] appKey, byte[] originalCode,
			byte[] mime, byte[] time, byte[] flag) {
		return pairing(lockMsg, randomSimNO, appKey, originalCode, time, true);
	}

	/** As CallPairingResponse, without the reply's check. */
	public static byte[] CallPairingResponse08NoCheck(byte[] lockMsg, byte[] randomSimNO, byte[] appKey,
			byte[] originalCode, byte[] mime, byte[] time, byte[] flag) {
		return pairing(lockMsg, randomSimNO, appKey, originalCode, time, false);
	}

	/** Answer to the lock's challenge; the DID_FID key comes enciphered under randomSimNO. */
	public static byte[] CallAuthResponse(byte[] lockMsg, byte[] randomSimNO, byte[] sdidFidKey, byte[] mime) {
		try {
			byte[] key = Arrays.copyOf(AESencrypt.AES_Decrypt(randomSimNO, sdidFidKey), 16);
			return CallAuthResponseRegister(lockMsg, randomSimNO, key, mime);
		} catch (Exception e) {
			return null;
		}
	}

	/** Answer to the lock's challenge; the DID_FID key comes already deciphered. */
	public static byte[] CallAuthResponseRegister(byte[] lockMsg, byte[] randomSimNO, byte[] didFidKey, byte[] mime) {
		try {
			return hmac(Arrays.copyOf(didFidKey, 16), Arrays.copyOfRange(lockMsg, VALUES + 32, VALUES + 48));
		} catch (Exception e) {
			return null;
		}
	}

	/** The lock's DID_FID key from an IPA reply (16 bytes), or null when the reply fails its check. */
	public static byte[] CallIPAResponse(byte[] lockMsg, byte[] mime, byte[] authTime, byte[] originalCode,
			byte[] appKey, byte[] flag) {
		try {
			byte[] transport = transportKey(appKey, originalCode, authTime);
			byte[] check = Arrays.copyOf(hmac(transport, Arrays.copyOfRange(lockMsg, VALUES + 16, VALUES + 48)), 16);
			if (!Arrays.equals(check, Arrays.copyOfRange(lockMsg, VALUES + 48, VALUES + 64)))
				return null;
			return AESencrypt.AES_Decrypt(transport, Arrays.copyOfRange(lockMsg, VALUES + 32, VALUES + 48));
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] CallIPAResponse08(byte[] lockMsg, byte[] mime, byte[] authTime, byte[] originalCode,
			byte[] appKey, byte[] flag) {
		return CallIPAResponse(lockMsg, mime, authTime, originalCode, appKey, flag);
	}

	/** HMAC-SHA256 of challenge under key, 32 bytes. */
	public static byte[] CallHashHMacFix(byte[] challenge, byte[] key) {
		try {
			return hmac(key, challenge);
		} catch (Exception e) {
			return new byte[0];
		}
	}

	private static byte[] pairing(byte[] lockMsg, byte[] randomSimNO, byte[] appKey, byte[] originalCode,
			byte[] time, boolean checked) {
		try {
			byte[] transport = transportKey(appKey, originalCode, time);
			if (checked) {
				byte[] check = Arrays.copyOf(hmac(transport, Arrays.copyOfRange(lockMsg, VALUES, VALUES + 37)), 16);
				if (!Arrays.equals(check, Arrays.copyOfRange(lockMsg, VALUES + 37, VALUES + 53)))
					return null;
			}
			byte[] didFidKey = AESencrypt.AES_Decrypt(transport, Arrays.copyOfRange(lockMsg, VALUES + 16, VALUES + 32));
			byte[] result = new byte[53];
			System.arraycopy(AESencrypt.AES_encrypt(didFidKey, randomSimNO), 0, result, 0, 16);
			System.arraycopy(lockMsg, VALUES, result, 16, 16);
			System.arraycopy(didFidKey, 0, result, 32, 16);
			System.arraycopy(lockMsg, VALUES + 32, result, 48, 5);
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] transportKey(byte[] appKey, byte[] originalCode, byte[] time) throws Exception {
		return Arrays.copyOf(hmac(appKey, CombineCode(originalCode, time)), 16);
	}

	private static byte[] hmac(byte[] key, byte[] data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data);
	}
}
