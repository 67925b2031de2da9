package com.melrato.quaretor.cloud_centric;

import android.database.Cursor;

import quaretor.server.xml.ParamConvert;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Arrays;

import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.general_fun.String_Byte;

public class API_Add_Client {

	/**
	 * (Re)adds the client FID_Str of the lock whose DID is clientRecord[0..15] as the cloud holds it:
	 * its tbClientList row and its access right, which sits at clientRecord[25..] on a code lock and at
	 * clientRecord[23..38] on other locks (all zero: none). The client keeps the kind, nickname and
	 * suspension this phone knew; it is marked to reach the lock at the next sync. The admin's tables
	 * keep no key of a client, so FIDKey is not stored.
	 */
	public static void UpdateDB(byte[] clientRecord, String FID_Str, String email, String DID_FID_SN, String name,
			String FIDKey, String ARType, String ClientStatus) {
		byte[] DID = Arrays.copyOf(clientRecord, 16);
		String DID_Str = String_Byte.bytArrayToHex(DID);
		byte[] SN = String_Byte.HextoByteArray(DID_FID_SN);

		String IsCard = "M", NickNM = "", SuspendFlag = "";
		Cursor cursor = Infos.singleton().W_db_Open("Run",
				"SELECT IsCard, NickNM, SuspendFlag FROM tbClientList where DID_Str= ? and FID_Str= ?",
				new String[] { DID_Str, FID_Str }, MyApp.mContext, true, null, "");
		if (cursor.moveToFirst()) {
			if (cursor.getString(0) != null && !cursor.getString(0).equals(""))
				IsCard = cursor.getString(0);
			if (cursor.getString(1) != null)
				NickNM = cursor.getString(1);
			if (cursor.getString(2) != null)
				SuspendFlag = cursor.getString(2);
		}
		cursor.close();

		Infos.singleton().W_db_Open("Delete", "Delete from tbClientList where DID_Str= ? and FID_Str= ?",
				new String[] { DID_Str, FID_Str }, MyApp.mContext, false, null, "");
		Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight where DID_Str= ? and FID_Str= ?",
				new String[] { DID_Str, FID_Str }, MyApp.mContext, false, null, "");
		Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight_4byte where DID_Str= ? and FID_Str= ?",
				new String[] { DID_Str, FID_Str }, MyApp.mContext, false, null, "");

		Infos.singleton().appendClientList(DID, Infos.singleton().getLockNameByDID(DID_Str), SN, name, "Y", email,
				System.currentTimeMillis(), NickNM, "", "", "", "", String_Byte.HextoByteArray(FID_Str), FID_Str,
				IsCard, null, "1", "", 0, 0, ClientStatus, SuspendFlag, "", "1", 0, "1", "1", ARType,
				"tbClientList");

		ParamConvert ptc = new ParamConvert(MyApp.mContext);
		if (ptc.IsCodeLock(DID_Str)) {
			byte[] entries = Arrays.copyOfRange(clientRecord, 25, clientRecord.length);
			if (!Arrays.equals(entries, new byte[entries.length]))
				new AccessRight_4byte().Byte40ToDB_DownLoad(entries, DID_Str, FID_Str, SN, ptc.IsCodeLock_KIC(DID_Str));
		} else {
			byte[] ar = Arrays.copyOfRange(clientRecord, 23, 39);
			if (!Arrays.equals(ar, new byte[16]))
				AccessRight.ByteToDBAccess(ar, null, DID_Str, FID_Str, SN, "");
		}
	}
}
