package nfc.api;

import android.content.Context;
import android.database.Cursor;
import android.nfc.tech.IsoDep;

import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.adjustProtocol.SyncData_08;
import com.melrato.quaretor.data_handle.Auth_data;

import java.util.Arrays;

/**
 * Authentication and sync over NFC for locks of protocol 08 and up. The sync request is the one
 * the BLE path builds (SyncData_08), sent as an NFC record.
 */
public class API_SyncData_fromBLE {

	/**
	 * Sends the auth request and returns the lock's reply: while Auth_data.FirstTime is set, the
	 * request lists every paired lock (it sets Auth_data.auth_time); otherwise it names the lock
	 * DID, with this phone's login number, time and hash.
	 */
	public static byte[] SendAuthenticate(IsoDep myCard, boolean StartFW, byte[] DID, Context mContext, boolean ManyDID) throws Exception {
		byte[] NDEF_Data;
		if (Auth_data.FirstTime) {
			Cursor b_getDB = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList", null, mContext, true, null, "");
			boolean MoreBuf = b_getDB.getCount() > 10;
			NDEF_Data = IdoDep_Interface.SendAuth_Request(b_getDB, MoreBuf, new byte[] { (byte) (MoreBuf ? 9 : 8) }, mContext);
		} else {
			NDEF_Data = IdoDep_Interface.SendAuth_Request_ManyDID_08(DID, mContext);
		}
		if (!myCard.isConnected())
			myCard.connect();
		return NDEF_Exchange(myCard, NDEF_Data, "Auth");
	}

	/** Sends one sync request; the lock's reply, or null when the lock did not answer. */
	public static byte[] Sync_Device(byte[] Response1, byte[] Async_code, byte[] DID, String Mode, String s, byte[] Sync_Code,
			byte[] Kind, int LogSN, Context mContext, boolean b1, boolean b2) throws Exception {
		byte[] BLE_Cmd = SyncData_08.Sync_DataIN(Response1, Async_code, DID, Mode, s, Sync_Code, Kind, LogSN, mContext, b1, b2);
		if (BLE_Cmd == null)
			return null;
		return NDEF_Exchange(GlobalVar.myCard, BLE_toNDEF(BLE_Cmd), "Sync");
	}

	/**
	 * One NFC exchange: the record is written (with its length), then the lock's reply record is
	 * read back. Null when the tag failed (ErrorStatus is then ComError).
	 */
	static byte[] NDEF_Exchange(IsoDep myCard, byte[] NDEF_Data, String origin) throws Exception {
		IdoDep_Access.TransceiveTag(myCard, IdoDep_Access.Wrap_NDEF(NDEF_Data), origin + "_Write", "write");
		IdoDep_Access.TransceiveTag(myCard, IdoDep_Access.Wrap_NDEF_2nd(NDEF_Data), origin + "_Write", "");
		byte[] Len = IdoDep_Access.TransceiveTag(myCard, IdoDep_Access.Read_NDEF_Len(), origin + "_Read", "");
		if (Len == null)
			return null;
		return IdoDep_Access.TransceiveTag(myCard, IdoDep_Access.Read_NDEF_Data(new byte[] { Len[1] }), origin + "_Read", "");
	}

	/**
	 * The NFC record of a BLE command [80 vv][cmd][sub][len][data]: the MIME head, then the command
	 * without the version, which IdoDep_Access.TransceiveTag puts back.
	 */
	static byte[] BLE_toNDEF(byte[] BLE_Cmd) {
		return IdoDep_Access.NDEF_data(MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, BLE_Cmd.length - 2),
				Arrays.copyOfRange(BLE_Cmd, 2, BLE_Cmd.length));
	}
}
