package nfc.api;

import android.content.Context;

import com.melrato.quaretor.data_handle.a_API_SetProperty;

import java.util.ArrayList;

/**
 * The lock's parameters over NFC, with the requests and results of the BLE path
 * (a_API_SetProperty).
 */
public class API_SetProperty {

	/** Sends the parameters that wait for the lock. */
	public static void SetProperty(String DID_Str, Context mContext) throws Exception {
		byte[] BLE_Cmd = a_API_SetProperty.SetProperty(DID_Str, mContext, false);
		if (BLE_Cmd == null)
			return;
		byte[] reply = API_SyncData_fromBLE.NDEF_Exchange(GlobalVar.myCard, API_SyncData_fromBLE.BLE_toNDEF(BLE_Cmd), "SetProperty");
		if (reply != null)
			a_API_SetProperty.SetProperty_Result(reply, DID_Str, mContext);
	}

	/** The lock's properties (element 0: its TID count, 4 bytes), or null when it did not answer. */
	public static ArrayList<byte[]> GetProperty(String DID_Str, boolean b, String s, Context mContext) throws Exception {
		byte[] BLE_Cmd = a_API_SetProperty.GetProperty(DID_Str, b, s, mContext, false);
		if (BLE_Cmd == null)
			return null;
		byte[] reply = API_SyncData_fromBLE.NDEF_Exchange(GlobalVar.myCard, API_SyncData_fromBLE.BLE_toNDEF(BLE_Cmd), "GetProperty");
		if (reply == null)
			return null;
		return a_API_SetProperty.GetProperty_Result(reply, DID_Str, b, s, mContext);
	}
}
