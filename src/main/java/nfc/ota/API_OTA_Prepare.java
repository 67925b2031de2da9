package nfc.ota;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;

import java.util.Arrays;

import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

/**
 * Gives a new client one of the lock's TIDs.
 */
public class API_OTA_Prepare {

	/**
	 * Takes the lock's first TID (tbPRC_TID) that went to no client yet (no Credential) and marks
	 * it as going to a client (Admin_Client "C") with the client's access-right portion in its
	 * Credential column.
	 *
	 * @return the DID (16 bytes), the TID key (16), the TID's random key (16) and the TID serial
	 *         (its last byte): 49 bytes; null when no TID of the lock is held (the lock's TIDs are
	 *         read by the admin's sync, as the silent one after an unlock)
	 */
	public static byte[] Pass_OTA_TID_toClient(String DID, Infos infos, byte[] ARPortion, Context context)
			throws Exception {
		byte[] didFidKey = infos.getDID_FID_Key(DID);
		Cursor cursor = infos.W_db_Open("Run", "SELECT * FROM tbPRC_TID where DID_Str=? and ifnull(length(Credential),0)=0", new String[] { DID },
				context, true, null, "");
		byte[] tidKey, randomKey, tidSN;
		try {
			if (!cursor.moveToFirst())
				return null;
			tidKey = NDKactivity.CallAesDecrypt(didFidKey, cursor.getBlob(2));
			randomKey = cursor.getBlob(3);
			tidSN = cursor.getBlob(4);
			ContentValues values = new ContentValues();
			values.put("Admin_Client", "C");
			values.put("Credential", ARPortion);
			infos.W_db_Open("Update", "SN= ?", new String[] { Long.toString(cursor.getLong(0)) }, context, false,
					values, "tbPRC_TID");
		} finally {
			cursor.close();
		}
		byte[] result = new byte[49];
		System.arraycopy(String_Byte.HextoByteArray(DID), 0, result, 0, 16);
		System.arraycopy(Arrays.copyOf(tidKey, 16), 0, result, 16, 16);
		System.arraycopy(Arrays.copyOf(randomKey == null ? new byte[0] : randomKey, 16), 0, result, 32, 16);
		result[48] = tidSN[tidSN.length - 1];
		return result;
	}
}
