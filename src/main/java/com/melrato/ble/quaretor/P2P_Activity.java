package com.melrato.ble.quaretor;

import com.melrato.keybutler.ota.storage.Infos;

import java.util.Arrays;

import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

/**
 * Handing a lock's right to another phone. Only the credential it builds is here.
 */
public class P2P_Activity {

	/**
	 * The plain credential of a new client of the lock DID: the lock's command sequence (4 bytes,
	 * big-endian), the TID key (16 bytes), the masked access-right portion and the CRC-16
	 * (NDKactivity.CallCRC) of all of those. The caller enciphers it.
	 */
	public static byte[] CredentialData(byte[] ARPortion, byte[] TID_Key, byte[] PublicKey, String DID, Infos infos) {
		byte[] data = NDKactivity.CombineCode(String_Byte.IntToBytes(infos.getCommSN(DID)), Arrays.copyOf(TID_Key, 16));
		data = NDKactivity.CombineCode(data, ARPortion);
		return NDKactivity.CombineCode(data, NDKactivity.CallCRC(data));
	}
}
