/*
 * Checks NDKactivity's native helpers against Java code. A 30-byte frame with its CRC, encrypted
 * by the native AES, must be decrypted by AESencrypt, and the CRC must match the known value for
 * "123456789". One block of AESencrypt must match a published AES-128 vector. The pairing answer
 * is built from a lock reply whose HMAC-SHA256 the test computes itself, and the checked call must
 * reject a changed reply.
 */
package nfc.ndk.fun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import general.ssl.nfc.AESencrypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class NDKactivityTest {

	/**
	 * Returns n consecutive byte values starting at from; values past 127 wrap to negative bytes.
	 */
	private static byte[] seq(int from, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (from + i);
		return b;
	}

	@Test
	public void frameWithCrcEncryptedByNdkDecryptsWithAESencrypt() throws Exception {
		byte[] data = seq(1, 30);
		// 30 data bytes plus the 2 CRC bytes make 32, exactly two AES blocks, which is why the
		// encrypted frame is also 32 bytes long.
		byte[] frame = NDKactivity.CombineCode(data, NDKactivity.CallCRC(data));
		byte[] key = seq(0x40, 16);

		byte[] sent = NDKactivity.CallAesEncrypt(frame, key);

		assertEquals(32, sent.length);
		assertFalse(Arrays.equals(frame, sent));
		assertArrayEquals(frame, AESencrypt.AES_Decrypt(key, sent));
	}

	@Test
	public void crcIsCcittFalseAndChangesWithAnyByte() {
		byte[] data = "123456789".getBytes();
		// The CRC of "123456789" must be 0x29B1, and flipping one bit of the input must change it.
		assertArrayEquals(new byte[] { 0x29, (byte) 0xB1 }, NDKactivity.CallCRC(data));
		data[4] ^= 0x01;
		assertFalse(Arrays.equals(new byte[] { 0x29, (byte) 0xB1 }, NDKactivity.CallCRC(data)));
	}

	@Test
	public void singleBlockIsPlainAes128() throws Exception {
		// FIPS 197, appendix C.1.
		byte[] plain = new byte[16];
		for (int i = 0; i < 16; i++) plain[i] = (byte) (i * 0x11);
		// toByteArray gives exactly 16 bytes here because the leading 0x69 has its high bit clear,
		// so no sign byte is added in front.
		byte[] expected = new java.math.BigInteger("69c4e0d86a7b0430d8cdb78070b4c55a", 16).toByteArray();
		assertArrayEquals(expected, AESencrypt.AES_encrypt(plain, seq(0, 16)));
	}

	@Test
	public void pairingAnswerTakesTheKeyFromTheLockReplyAndRejectsAChangedReply() throws Exception {
		byte[] appKey = seq(0x70, 32), originalCode = seq(0x10, 16), time = { 0x65, 0x00, 0x00, 0x01 };
		byte[] didFidKey = seq(0x20, 16), did = seq(0x50, 16), randomSimNO = seq(0x30, 16);
		// The transport key is the first 16 bytes of an HMAC-SHA256 over originalCode followed by
		// time, keyed by appKey.
		byte[] transport = Arrays.copyOf(hmac(appKey, NDKactivity.CombineCode(originalCode, time)), 16);

		// The lock's reply as the comment of NDKactivity lays it out.
		byte[] reply = new byte[32 + 53 + 8];
		// The reply holds the DID at offset 32, the DID-FID key encrypted under the transport key
		// at 48, and set bytes at 64 and 68. At 69 come 16 bytes of an HMAC over bytes 32 to 68,
		// for 93 bytes in all.
		System.arraycopy(did, 0, reply, 32, 16);
		System.arraycopy(AESencrypt.AES_encrypt(didFidKey, transport), 0, reply, 48, 16);
		reply[64] = 7;
		reply[68] = 9;
		System.arraycopy(hmac(transport, Arrays.copyOfRange(reply, 32, 69)), 0, reply, 69, 16);

		byte[] answer = NDKactivity.CallPairingResponse(reply, randomSimNO, appKey, originalCode, null, time, new byte[] { 1 });

		// The answer holds randomSimNO encrypted under the recovered key, then the DID, the key
		// itself and the five bytes from 64 to 68.
		assertArrayEquals(AESencrypt.AES_encrypt(didFidKey, randomSimNO), Arrays.copyOfRange(answer, 0, 16));
		assertArrayEquals(did, Arrays.copyOfRange(answer, 16, 32));
		assertArrayEquals(didFidKey, Arrays.copyOfRange(answer, 32, 48));
		assertArrayEquals(new byte[] { 7, 0, 0, 0, 9 }, Arrays.copyOfRange(answer, 48, 53));

		// Flipping one bit inside the DID breaks the HMAC, so the checked call returns null while
		// CallPairingResponse08NoCheck still answers.
		reply[40] ^= 0x01;
		assertNull(NDKactivity.CallPairingResponse(reply, randomSimNO, appKey, originalCode, null, time, new byte[] { 1 }));
		assertNotNull(NDKactivity.CallPairingResponse08NoCheck(reply, randomSimNO, appKey, originalCode, null, time, new byte[] { 1 }));
	}

	private static byte[] hmac(byte[] key, byte[] data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data);
	}
}
