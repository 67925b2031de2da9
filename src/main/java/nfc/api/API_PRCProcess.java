package nfc.api;

import android.nfc.tech.IsoDep;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.ArrayList;

import nfc.api.general_fun.String_Byte;

/**
 * TIDs ("PRC"): the temporary ids an admin takes from the lock, with which a client phone then
 * registers.
 */
public class API_PRCProcess {

	/**
	 * A client registers with the TID stored for the lock (command 04 04) and keeps the key the
	 * lock gives: "Register_OK" (as the BLE registration; nothing opened), "Register_Fail" when the
	 * lock refused, "CommError" when it did not answer.
	 */
	public static String PRC_ClientRegister(byte[] Response1, String LoginName, String DID_Str) throws Exception {
		byte[] cmd = IdoDep_Interface.IsoDep_PRC_ClientTap(Response1, LoginName, DID_Str, MyApp.mContext, false);
		byte[] reply = API_SyncData_fromBLE.NDEF_Exchange(GlobalVar.myCard, cmd, "PRC_ClientRegister");
		if (reply == null)
			return "CommError";
		if ((reply[GlobalVar.MimeType.length() + 3] & 0x3f) != 0)
			return "Register_Fail";
		IdoDep_Interface.PRC_Client_Response(reply, false, MyApp.mContext);
		return "Register_OK";
	}

	/**
	 * Reads the next TIDs from the lock (command 04 01) into tbPRC_TID: "GetAll" when the lock has
	 * no more, "More" when it has, "" when it did not answer.
	 */
	public static String PRC_GetTID(byte[] Response1, String DID_Str, IsoDep myCard, byte[] DID) throws Exception {
		byte[] reply = API_SyncData_fromBLE.NDEF_Exchange(myCard, IdoDep_Interface.IsoDep_PRC_TID(Response1), "PRC_GetTID");
		if (reply == null)
			return "";
		IdoDep_Interface.PRC_Response(reply, true, DID, MyApp.mContext);
		return (reply[GlobalVar.MimeType.length() + 3] & 0x10) != 0 ? "More" : "GetAll";
	}

	/** When the lock holds no TID (element 0 of its properties), the TIDs stored for it are dropped. */
	public static void GetTID_Property(ArrayList<byte[]> ListTID_Property, String DID_Str) {
		if (String_Byte.BytesToInt(ListTID_Property.get(0)) == 0)
			Infos.singleton().W_db_Open("Delete", "DELETE FROM tbPRC_TID WHERE DID_Str=?", new String[] { DID_Str }, MyApp.mContext, false, null, "");
	}
}
