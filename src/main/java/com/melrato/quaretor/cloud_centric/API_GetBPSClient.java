/*
 * Fetches one lock client's backup record from the cloud and reconciles the local client tables
 * with it. Get_BPSClient sends an authenticated GET filtered by DID and FID. When exactly one row
 * comes back, it walks property_infos to find the cloud modification times. The plain types
 * "update", "suspend", "restore" and "delete" only report a time back through API_ReportServer.
 * The "add", "conflict" and "event_*" types may update or delete local rows and rebuild the client
 * and its access rights. Callers use either the static blocking entry point or the Runnable, which
 * runs the request on a new thread.
 */
package com.melrato.quaretor.cloud_centric;

import android.content.ContentValues;

import quaretor.server.xml.ParamConvert;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.api.Base;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import nfc.api.API_General_Fun;
import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;

public class API_GetBPSClient extends Base {

	//Get one device - client

	private String Get_BPSClient(String DID_Str, String FID_Str, String getType) {
		String userToken = Infos.singleton().getToken();
		// The query asks the server to embed account and property_infos in each row, and both are
		// read below.
		Https.SimpleHttpResponse response = get("/api/backup/bpsclient/?lock__DID=" + DID_Str + "&account__FID=" + FID_Str
				+ "&serialize_account=True&serialize_property_infos=True", userToken);
		// Any status other than HTTP_OK goes to the else branch, where only a "NOT FOUND" message
		// leads to a local delete.
		Result result = dumpResult(response, HttpsURLConnection.HTTP_OK);
		// Read before processing; an empty value means no local client, which decides both the
		// not-found delete and whether UpdateDB rebuilds the client.
		String ClientSN = Infos.singleton().getSN_Str_Client(DID_Str, FID_Str);

		if (result == Result.SUCCESS) {
			try {
				JsonObject json = Json.toJsonObject(response.data);
				JsonArray rows = null;

				// If the body doesn't parse, rows stays null and the method skips straight to the
				// UI refresh and returns the status message.
				if (json != null) rows = json.get("results").getAsJsonArray();

				int DevSN = Infos.singleton().getCommSN(DID_Str);
				long ClientSN_CloudAR_Base = Infos.singleton().getClientSeqNObyFID(DID_Str, FID_Str);
				long AR_TimeStamp_Base = Infos.singleton().getAR_TimeStamp_Admin(DID_Str, FID_Str);

				// The local values were written as cloud milliseconds divided by 1000, so they are
				// scaled back to compare with modified_in_millis. Example: a stored 1700000000
				// becomes 1700000000000, and a cloud time of 1700000000001 counts as newer.
				ClientSN_CloudAR_Base = ClientSN_CloudAR_Base * 1000;
				AR_TimeStamp_Base = AR_TimeStamp_Base * 1000;

				// CloudSN stays 0 unless an event type reaches a property, and a 0 keeps the
				// CloudSN > 0 writes below from running.
				int CloudSN = 0;
				long AR_Time_Cloud = 0;
				long State_Time_Cloud = 0;
				long Max_Time_Cloud = 0;

				boolean refresh = false;
				boolean AddSync = false, UpdateSync = false, Delete = false;
				JsonObject properties;

				if (rows != null) {
					// Zero or several rows are not processed; they fall through to the UI refresh.
					if (rows.size() == 1) {
						JsonObject results = rows.get(0).getAsJsonObject();

						JsonArray property_infos = results.get("property_infos").getAsJsonArray();
						String property_name;
						boolean suspendCloud = false;
						boolean regCloud = false;
						String RegNotSync = "";
						if (property_infos != null && property_infos.size() > 0) {
							for (int i = 0; i < property_infos.size(); i++) {
								properties = property_infos.get(i).getAsJsonObject();
								// Gson's toString keeps the JSON quotes around a string value, so
								// names are matched with contains rather than equals.
								property_name = properties.get("property_name").toString();
								// Overwritten for each property visited. After the loop it holds
								// the matched property's time for non-event types, or the last
								// property read for event types.
								AR_Time_Cloud = properties.get("modified_in_millis").getAsLong();

								if (property_name.contains("state")) {
									State_Time_Cloud = properties.get("modified_in_millis").getAsLong();
								}

								// Non-event types stop at the first matching property.
								// AR_Time_Cloud, State_Time_Cloud and Max_Time_Cloud then hold that
								// property's times, which the reports and the "add" handling below read.
								if (getType.equals("update") && property_name.contains("dec_access_right") ||
										(getType.equals("suspend") || getType.equals("restore")) && property_name.contains("is_suspended") ||
										(getType.equals("delete") || getType.equals("add")) && property_name.contains("state")) {
									Max_Time_Cloud = AR_Time_Cloud;
									break;
								} else if (getType.contains("event")) {
									// keep the latest modification time seen in the cloud
									if (AR_Time_Cloud > Max_Time_Cloud) {
										Max_Time_Cloud = AR_Time_Cloud;
									}

									// Example: 1700000123456 ms gives CloudSN 1700000123.
									CloudSN = (int) (AR_Time_Cloud / 1000);
									// A boolean primitive prints as bare true; a quoted string
									// "true" would not match.
									suspendCloud = results.get("is_suspended").toString().equals("true");
									regCloud = results.get("is_registered").toString().equals("true");
									// Kept as raw JSON text and compared with "true" below.
									RegNotSync = properties.get("require_sync_to_user").toString();

									AddSync = properties.get("require_sync_to_lock").toString().equals("true");

									// Both flags come from the same require_sync_to_lock value.
									UpdateSync = AddSync;

									Delete = getType.equals("event_delete");
									if (Delete && property_name.contains("state")) {
										// A cloud time that is not newer than the local sequence
										// base skips this property.
										if (AR_Time_Cloud <= ClientSN_CloudAR_Base)
											continue;
										else {
											// Records the delete timestamp and sets refresh, so
											// the client row is re-read from the cloud below.
											HandleDelete_fromDelete(DID_Str, FID_Str, CloudSN);
											refresh = true;
										}
									} else if ((getType.equals("event_suspend") || getType.equals("event_restore")) && property_name.contains("is_suspended")) {
										if (AR_Time_Cloud <= ClientSN_CloudAR_Base)
											continue;
										else {
											ContentValues values = new ContentValues();
											// SuspendSync is set only when the cloud asks for sync
											// both to the lock and to the user.
											if (AddSync && RegNotSync.equals("true")) {
												values.put("SuspendSync", "1");
											}

											if (suspendCloud)
												values.put("SuspendFlag", "1");
											else
												values.put("SuspendFlag", "0");

											values.put("CommSeq_SN", CloudSN);
											Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, values, "tbClientList");
											LogShow.Log_Show("**ServerLog**Sequence", "Suspend / Resotre " + Integer.toString(CloudSN));
											refresh = true;
										}
									} else if (getType.equals("event_update") && property_name.contains("dec_access_right")) {
										// Two independent checks: the access-right timestamp
										// against AR_TimeStamp_Base, and the sequence against
										// ClientSN_CloudAR_Base. Either, both or neither may fire,
										// and only the first sets refresh.
										if (AR_Time_Cloud > AR_TimeStamp_Base) {
											ContentValues values = new ContentValues();
											if (UpdateSync && RegNotSync.equals("true")) {
												values.put("AccessSync", "1");
											}
											values.put("AR_TimeStamp", CloudSN);
											Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, values, "tbClientList");
											refresh = true;
										}
										if (AR_Time_Cloud > ClientSN_CloudAR_Base) {

											ContentValues values = new ContentValues();
											values.put("CommSeq_SN", CloudSN);
											Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, values, "tbClientList");
											LogShow.Log_Show("**ServerLog**Sequence", "AR Update " + Integer.toString(CloudSN));
										}
									} else if (getType.equals("event_add")) {
										if (property_name.contains("state")) {
											if (AR_Time_Cloud > ClientSN_CloudAR_Base) {
												// A newer state deletes the client locally. ClientSN
												// is then re-read so the comparison below sees the
												// value left after the delete.
												HandleDelete(DID_Str, FID_Str, CloudSN);
												ClientSN = Infos.singleton().getSN_Str_Client(DID_Str, FID_Str);
												refresh = true;
											}
										}
									}
								}
							}
						}

						API_ReportServer.ReportServer_V2_Post report = null;

						// Plain types report and return null without touching local tables. For
						// "delete", State_Time_Cloud equals the matched time because the matched
						// property contains "state".
						if (getType.equals("update")) {
							report = new API_ReportServer.ReportServer_V2_Post(DID_Str, FID_Str, "update", Max_Time_Cloud);
						} else if (getType.equals("suspend")) {
							report = new API_ReportServer.ReportServer_V2_Post(DID_Str, FID_Str, "suspend", Max_Time_Cloud);
						} else if (getType.equals("restore")) {
							report = new API_ReportServer.ReportServer_V2_Post(DID_Str, FID_Str, "restore", Max_Time_Cloud);
						} else if (getType.equals("delete")) {
							report = new API_ReportServer.ReportServer_V2_Post(DID_Str, FID_Str, "delete", State_Time_Cloud);
						} else if (getType.equals("add")) {
							// The strict comparison lets an equal time through. Example: base
							// 1700000000000 and cloud 1699999999000 leave refresh false, so the
							// method returns null.
							if (AR_Time_Cloud < ClientSN_CloudAR_Base) {
								report = null;
							} else {
								refresh = true;
							}
						} else if (getType.equals("conflict")) {
							refresh = true;
						}

						// Event types whose cloud times were not newer leave refresh false and
						// also return null before the UI refresh.
						if (report != null) {
							report.run();
							return null;
						} else if (refresh) {
							JsonObject acc = results.get("account").getAsJsonObject();
							// replace strips the quotes that toString adds.
							String email = acc.get("email").toString().replace("\"", "");
							String fname = acc.get("name").toString().replace("\"", "");

							// Compared as raw JSON text, so the numeric states match "0", "2" and
							// "1"; a quoted value would match none and keep the local status.
							String ClientState = results.get("state").toString();
							String ClientStatus = Infos.singleton().getClientStatus(DID_Str, FID_Str);


							// Local statuses E and G are never overwritten. Otherwise state 0 maps
							// to F, 2 to D and 1 to "1", and any other state keeps the local
							// status.
							if (!(ClientStatus.equals("E") || ClientStatus.equals("G")))
								if (ClientState.equals("0"))
									ClientStatus = "F";
								else if (ClientState.equals("2"))
									ClientStatus = "D";
								else if (ClientState.equals("1"))
									ClientStatus = "1";

							String AR = results.get("dec_access_right").toString().replace("\"", "");
							String DID_FID_SN = results.get("DID_FID_SN").toString().replace("\"", "");
							String DID_FID_Key = results.get("DID_FID_Key").toString().replace("\"", "");
							String DID_TID_Key = results.get("DID_TID_Key").toString().replace("\"", "");
							// The TID key wins, and the FID key is used only when the TID key is
							// empty.
							String FIDKey = DID_TID_Key;
							if (FIDKey.equals("")) {
								FIDKey = DID_FID_Key;
							}
							String ARType = results.get("type").toString();

							// Layout: DID bytes 0–15. Code-lock access rights start at offset 25
							// (at most 75 bytes fit); other locks need exactly 16 bytes at offset
							// 23, and other lengths are dropped. A DID shorter than 16 bytes
							// throws, and the catch below returns "".
							byte[] clientRecord = new byte[100];

							byte[] DID_Byte = String_Byte.HextoByteArray(DID_Str);
							byte[] ARByte = String_Byte.HextoByteArray(AR);

							for (int i = 0; i < 16; i++)
								clientRecord[i] = DID_Byte[i];


							if (ARByte.length > 0) {
								ParamConvert ptc = new ParamConvert(MyApp.mContext);
								if (ptc.IsCodeLock(DID_Str)) {
									for (int i = 0; i < ARByte.length; i++) {
										clientRecord[25 + i] = ARByte[i];
									}
								} else {
									if (ARByte.length == 16)
										for (int i = 0; i < 16; i++) {
											clientRecord[23 + i] = ARByte[i];
										}
								}
							}

							// No local SN, or a different one, means the whole client is rewritten
							// through UpdateDB. A matching SN keeps the client row and only
							// refreshes status and access rights.
							if (ClientSN.equals("") || !ClientSN.equals(DID_FID_SN)) {

								API_Add_Client.UpdateDB(clientRecord, FID_Str, email, DID_FID_SN, fname, FIDKey, ARType, ClientStatus);

								ContentValues values = new ContentValues();
								// For status F the sequence and DeleteCheck are written even when
								// CloudSN is 0.
								if (ClientStatus.equals("F")) {
									values.put("CommSeq_SN", CloudSN);
									values.put("DeleteCheck", "0");
									Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, values, "tbClientList");
								} else if (CloudSN > 0 && !ClientStatus.equals("F")) {
									values = new ContentValues();
									values.put("CommSeq_SN", CloudSN);
									values.put("DeleteCheck", "0");
									Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, values, "tbClientList");
									LogShow.Log_Show("**ServerLog**Sequence", "ClientSN.equals() || ! ClientSN.equals(DID_FID_SN): " + Integer.toString(CloudSN));
								}
							} else {
								ContentValues values = new ContentValues();

								values.put("ClientStatus", ClientStatus);
								values.put("DeleteCheck", "0");
								if (CloudSN > 0 && !ClientStatus.equals("F")) {
									values.put("CommSeq_SN", CloudSN);
								}

								Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, values, "tbClientList");

								// The local client SN, decoded from hex, is passed to the
								// access-right writers.
								byte[] ByteAR = String_Byte.HextoByteArray(ClientSN);

								ParamConvert ptc = new ParamConvert(MyApp.mContext);
								if (ptc.IsCodeLock(DID_Str)) {
									// Old rows are deleted first so rights from the previous
									// access right do not remain alongside the new ones.
									Infos.singleton().W_db_Open("Delete", "Delete FROM tbAccessRight_4byte where DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, null, "");
									new AccessRight_4byte().Byte40ToDB(ARByte, DID_Str, FID_Str, ByteAR);
								} else {
									Infos.singleton().W_db_Open("Delete", "Delete FROM tbAccessRight where DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, null, "");
									AccessRight.ByteToDBAccess(ARByte, null, DID_Str, FID_Str, ByteAR, "");
								}

							}
							// Plain "update" has already returned after its report, so in practice
							// only "event_update" reaches here.
							if (getType.contains("update")) {
								ContentValues values = new ContentValues();
								values.put("Access_Sync", "1");
								Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, values, "tbAccessRight_4byte");
								Infos.singleton().W_db_Open("Update", "DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, values, "tbAccessRight");
							}
							// The device-level sequence only moves forward.
							if (CloudSN > DevSN) {
								ContentValues values = new ContentValues();
								values.put("CommSeq_SN", CloudSN);
								Infos.singleton().W_db_Open("Update", "DID_Str=? ", new String[]{DID_Str}, MyApp.mContext, false, values, "tbDeviceList");
								LogShow.Log_Show("**ServerLog**Sequence", "Device CommSN: " + Integer.toString(CloudSN));
							}
						} else {
							return null;
						}
					}

				}
				// Posted after any successful response that reaches here, including an empty or
				// multi-row result. It is skipped on the early returns and when an exception is
				// caught, which returns "" as a failed request does.
				CoreDB.RefreshUI UI_msg = new CoreDB.RefreshUI("Client_Refresh", true);
				MyApp.handler_event_UI.post(UI_msg);
			} catch (Exception e) {
				new LogException(e);
				return "";
			}

		// If the server has no record of this client, delete the local record too
		} else {
			// Only a status message containing "NOT FOUND" triggers the delete, and only when a
			// local client SN exists. A timestamp of 0 skips tbDeleteList.
			if (response.statusMessage.contains("NOT FOUND")) {
				if (!ClientSN.equals(""))
					HandleDelete(DID_Str, FID_Str, 0);
			}
		}

		// Null on the report-only and no-refresh paths, "" when processing throws; otherwise the
		// HTTP status message.
		return response.statusMessage;
	}

	// Removes the client and its access rights locally
	private void HandleDelete(String DID_Str, String FID_Str, int TimeStamp){
		// A positive timestamp is saved in tbDeleteList before the client and both access-right
		// tables are cleared and DeletePureClient runs.
		if (TimeStamp > 0 ) {
			ContentValues valuesDelete = new ContentValues();
			valuesDelete.put("AR_TimeStamp", TimeStamp);
			Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, valuesDelete, "tbDeleteList");
		}
		Infos.singleton().W_db_Open("Delete", "Delete from tbClientList where DID_Str= ? and FID_Str= ?", new String[]{DID_Str,FID_Str}, MyApp.mContext,false,null, "");
		Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight where DID_Str= ? and FID_Str= ? "   , new String[]{DID_Str, FID_Str} , MyApp.mContext, false, null, "");
		Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight_4byte where DID_Str= ? and FID_Str= ? "   , new String[]{DID_Str, FID_Str} , MyApp.mContext, false, null, "");
		API_General_Fun.DeletePureClient(DID_Str,FID_Str,MyApp.mContext);
	}
	// Only records the delete timestamp, local data stays untouched
	private void HandleDelete_fromDelete(String DID_Str, String FID_Str, int TimeStamp){
		// Same guard as HandleDelete: a zero or negative timestamp writes nothing.
		if (TimeStamp > 0 ) {
			ContentValues valuesDelete = new ContentValues();
			valuesDelete.put("AR_TimeStamp", TimeStamp);
			Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[]{DID_Str, FID_Str}, MyApp.mContext, false, valuesDelete, "tbDeleteList");
		}
	}


	/**
	 * Wraps the request in a Callable for API_Blocking.Call and returns what that call returns:
	 * null, "" or the status message.
	 */
	public static String GetBPSClient_V2_Post(String DID_Str, String FID_Str, String Type) {
		return API_Blocking.Call(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return new API_GetBPSClient().Get_BPSClient(DID_Str, FID_Str, Type);

			}
		});
	}

	/**
	 * Fire-and-forget variant: the result of Get_BPSClient is discarded, so callers never see the
	 * status.
	 */
	static public class GetBPSClient_V2_Post implements Runnable {
		final private String DID_Str,FID_Str,getType;
		
		public GetBPSClient_V2_Post(String DID_Str,String FID_Str,String getType) {
			this.DID_Str = DID_Str;
			this.FID_Str = FID_Str;
			this.getType = getType;
		}

		public void run() {
			// Each call to run starts its own thread, so running the same instance twice sends two
			// requests.
			new Thread() {
				@Override
				public void run() {
					new API_GetBPSClient().Get_BPSClient(DID_Str, FID_Str, getType);
				}
			}.start();
		}
	}
}
