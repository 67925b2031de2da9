package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.getAgen;

import com.melrato.ble.quaretor.LogList;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import nfc.api.general_fun.String_Byte;
import nfc.ota.OTA_Sync;

/**
 * The protocol 08 sync reply (command 05 xx), read from its NFC view: the NFC record, or a BLE
 * frame moved to NFC offsets by adjust_protocol. V is 18+OffSet (32).
 * - [V] client count, [V+1] log count, [V+2] p: the log part starts at V+p
 *   (Sync_Response.Get_SN_Addr reads the same byte).
 * - From V+3, per client: SN (2), status, auth, status1, MAC flags, FID (16), client LogSN (4),
 *   name length, name, the access right, client log (4), respond LogSN (4). The access right is
 *   [type][function][reset][device no] and ten 4-byte entries when type is 1, otherwise [type]
 *   [function] and the 16-byte right.
 *   Flags: status&0x40 with auth&0x40 marks a valid entry; status&1 without auth&1 a deleted client;
 *   auth&0x20 a card ("C"), auth&0x08 a code ("P"), else a phone ("M"); status&4 a suspend change,
 *   auth&4 the new state; the right's type (AR_Type): auth&2 one-time "1", MAC flags&4 technician "2".
 * - At V+p: the LogSN of the first log (4), then per log SN (2), event, time in seconds (4);
 *   events 24 to 26 carry 16 more bytes. A log not yet stored goes to tbLog and to the lock's own
 *   log table tbLog_<DID>, which its log page reads.
 * - The status byte [MimeType.length()+3] carries the battery level in its top two bits.
 */
public class Sync_Response08 {

	public static boolean Sync_Response1(byte[] NFC_CMDByte, byte[] TempDID, boolean IsQR) throws Exception {
		Context mContext = MyApp.mContext;
		GlobalVar.OffSet = 14;
		int V = 18 + GlobalVar.OffSet;
		String CopyMK = String_Byte.bytArrayToHex(TempDID);
		int ClientQty = NFC_CMDByte[V] & 0xff;
		int RespondLog = NFC_CMDByte[V + 1] & 0xff;
		int LogPart = NFC_CMDByte[V + 2] & 0xff;

		int pos = V + 3;
		for (int I = 0; I < ClientQty; I++) {
			byte[] SN = Arrays.copyOfRange(NFC_CMDByte, pos, pos + 2);
			byte status = NFC_CMDByte[pos + 2];
			byte auth = NFC_CMDByte[pos + 3];
			byte mac = NFC_CMDByte[pos + 5];
			byte[] FID = Arrays.copyOfRange(NFC_CMDByte, pos + 6, pos + 22);
			int NameLen = NFC_CMDByte[pos + 26] & 0xff;
			String UserName = new String(NFC_CMDByte, pos + 27, NameLen).trim();
			int AR = pos + 27 + NameLen;
			byte ARType = NFC_CMDByte[AR];
			int ARLength = ARType == 1 ? 44 : 18;
			int RespondLogSN = (int) String_Byte.BytesToInt(Arrays.copyOfRange(NFC_CMDByte, AR + ARLength + 4, AR + ARLength + 8));
			pos = AR + ARLength + 8;
			if ((status & 0x40) == 0 || (auth & 0x40) == 0)
				continue;

			String SN_Str = String_Byte.bytArrayToHex(SN);
			String FID_Str = String_Byte.bytArrayToHex(FID);
			if ((status & 0x01) == 1 && (auth & 0x01) == 0) {
				Infos.singleton().W_db_Open("Delete", "Delete from tbClientList where DID_Str=? and SN_Str=?",
						new String[] { CopyMK, SN_Str }, mContext, false, null, "");
				API_General_Fun.DeletePureClient(CopyMK, FID_Str, mContext);
				continue;
			}
			String IsCard = (auth & 0x20) == 0x20 ? "C" : (auth & 0x08) == 0x08 ? "P" : "M";
			String AR_Type = (auth & 0x02) == 0x02 ? "1" : (mac & 0x04) == 0x04 ? "2" : "0";

			if (ARType == 1) {
				Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight_4byte where DID_Str=? and FID_Str=?",
						new String[] { CopyMK, FID_Str }, mContext, false, null, "");
				// the lock's own number of entries (a "kic" lock's 3), with the right's type
				new AccessRight_4byte().Byte40ToDB_DownLoad(Arrays.copyOfRange(NFC_CMDByte, AR + 4, AR + 44), CopyMK, FID_Str, SN,
						new ParamConvert(mContext).IsCodeLock_KIC(CopyMK));
				ContentValues type = new ContentValues();
				type.put("AR_Type", AR_Type);
				Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str=?", new String[] { CopyMK, FID_Str }, mContext, false, type,
						"tbAccessRight_4byte");
			} else {
				Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight where DID_Str=? and FID_Str=?",
						new String[] { CopyMK, FID_Str }, mContext, false, null, "");
				AccessRight.ByteToDBAccess(Arrays.copyOfRange(NFC_CMDByte, AR + 2, AR + 18), new byte[0], CopyMK, FID_Str, SN, "");
			}

			int ComLogSN = Math.max(Infos.singleton(mContext).getCommSN(CopyMK), RespondLogSN);
			Cursor FID_cursor = Infos.singleton().W_db_Open("Run", "SELECT SN_Str, Email FROM tbClientList where DID_Str=? and FID_Str=?",
					new String[] { CopyMK, FID_Str }, mContext, true, null, "");
			boolean known = FID_cursor.moveToFirst() && SN_Str.equals(FID_cursor.getString(0));
			String Email = FID_cursor.getCount() > 0 && FID_cursor.getString(1) != null ? FID_cursor.getString(1) : "";
			FID_cursor.close();
			if (known) {
				ContentValues values = new ContentValues();
				values.put("UserName", UserName);
				values.put("IsCard", IsCard);
				Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str=?", new String[] { CopyMK, FID_Str },
						mContext, false, values, "tbClientList");
			} else {
				// a new client, or one whose SN changed on the lock (who keeps her e-mail)
				Infos.singleton().W_db_Open("Delete", "Delete from tbClientList where DID_Str=? and (FID_Str=? or SN_Str=?)",
						new String[] { CopyMK, FID_Str, SN_Str }, mContext, false, null, "");
				Infos.singleton().appendClientList(TempDID, "", SN, UserName, "Y", Email, System.currentTimeMillis(), "", "", "", "", "",
						FID, FID_Str, IsCard, null, null, null, 0, 0, "", "", "", "1", ComLogSN, "1", "1", AR_Type, "tbClientList");
				GlobalVar.ErrorStatus = "AddNewClient";
				ContentValues values = new ContentValues();
				values.put("UnRead", "1");
				Infos.singleton().W_db_Open("Update", "DID_Str= ? and (SN_Str='00' or SN_Str='0000')", new String[] { CopyMK },
						mContext, false, values, "tbClientList");
			}
			ContentValues values = new ContentValues();
			values.put("CommSeq_SN", ComLogSN);
			Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[] { CopyMK }, mContext, false, values, "tbDeviceList");
			// the client's name by its FID, which the lock's log page shows (CommSeq_SN is written above)
			LogList.HandleDeleteList(UserName, CopyMK, FID_Str, "", 0, "", 0);

			if ((status & 0x04) == 0x04) {
				String flag = (auth & 0x04) == 0x04 ? "1" : "0";
				values.clear();
				values.put("AccessStatus", flag);
				Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[] { CopyMK, FID_Str },
						mContext, false, values, ARType == 1 ? "tbAccessRight_4byte" : "tbAccessRight");
				values.clear();
				values.put("SuspendFlag", flag);
				Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[] { CopyMK, FID_Str },
						mContext, false, values, "tbClientList");
			}
		}
		if (ClientQty > 0) {
			ParamActivity_1.MakeDeviceChange(CopyMK);
			OTA_Sync.OTA_Sync_Client(mContext, CopyMK, Infos.singleton(mContext).getAdminRollingNO(CopyMK));
			OTA_Sync.OTA_Check_Inherit(mContext, CopyMK);
		}

		if (RespondLog > 0 && LogPart > 0) {
			pos = V + LogPart;
			int StartLogSN = (int) String_Byte.BytesToInt(Arrays.copyOfRange(NFC_CMDByte, pos, pos + 4));
			Infos.singleton().W_db_Open("Create", "Create table IF not EXISTS tbLog_" + CopyMK + TransferDB.CreateLog_sql, null, mContext, false, null, "");
			pos += 4;
			Set<String> named = new HashSet<>();
			for (int i = 0; i < RespondLog; i++) {
				byte[] SN = Arrays.copyOfRange(NFC_CMDByte, pos, pos + 2);
				int Event = NFC_CMDByte[pos + 2] & 0xff;
				long EventTime = String_Byte.BytesToInt(Arrays.copyOfRange(NFC_CMDByte, pos + 3, pos + 7)) * 1000L;
				pos += 7;
				if (Event >= 24 && Event <= 26)
					pos += 16;
				int LogSN = StartLogSN + i;
				String SN_Str = String_Byte.bytArrayToHex(SN);

				Cursor LogExist = Infos.singleton().W_db_Open("Run", "select LogSN from tbLog where DID_Str=? and LogSN=?",
						new String[] { CopyMK, Integer.toString(LogSN) }, mContext, true, null, "");
				boolean stored = LogExist.getCount() > 0;
				LogExist.close();
				if (stored)
					continue;
				String UserNM = "", FID_Str = SN_Str, NickNM = "";
				Cursor client = Infos.singleton().W_db_Open("Run", "select UserName, FID_Str, NickNM from tbClientList where DID_Str=? and SN_Str=?",
						new String[] { CopyMK, SN_Str }, mContext, true, null, "");
				if (client.moveToFirst()) {
					UserNM = client.getString(0);
					FID_Str = client.getString(1);
					NickNM = client.getString(2) == null ? "" : client.getString(2);
					// the log page's name of the line's user, once per reply: the admin too, whom the lock reports as no client
					if (named.add(FID_Str))
						LogList.HandleDeleteList(UserNM, CopyMK, FID_Str, NickNM, 0, "", 0);
				}
				client.close();
				Infos.singleton().appendLog(EventTime, UserNM, Event, TempDID, FID_Str, LogSN, NickNM, "", "0", "", 0, SN_Str, "tbLog");
				Infos.singleton().appendLog(EventTime, UserNM, Event, TempDID, FID_Str, LogSN, NickNM, "", "0", "", 0, SN_Str, "tbLog_" + CopyMK);
			}
		}

		int battery = 4 - (((NFC_CMDByte[GlobalVar.MimeType.length() + 3] & 0xc0) >> 6));
		GlobalVar.MK_lowBattery = battery;
		ContentValues values = new ContentValues();
		values.put("MimeType", GlobalVar.MimeType);
		values.put("LowBattery", Integer.toString(battery));
		values.put("OTA_Lock", GlobalVar.OTA_Enable ? "1" : "0");
		values.put("HideLock", "1");
		Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[] { CopyMK }, mContext, false, values, "tbDeviceList");
		values.clear();
		values.put("LogSN", "-1");
		Infos.singleton().W_db_Open("Update", "DID_Str=? and LogSN='-2'", new String[] { CopyMK }, mContext, false, values, "tbLog");

		API_Device_Oriented.GetLogQty = API_Device_Oriented.GetLogQty + RespondLog;
		getAgen.getAgent_time(CopyMK, mContext);
		return false;
	}
}
