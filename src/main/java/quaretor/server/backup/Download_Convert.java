/*
 * Restores a downloaded cloud backup into the local database. Download_GetData empties the local
 * tables, then walks the arrays of a BackupDownloader (locks, clients, accounts, gateways,
 * temporary keys, access rights, logs) and turns each entry into a row object added to the static
 * lists of Convert_collect.get_DownCollectList. SaveDB writes those lists in two phases, deleting
 * each table before refilling it. The first phase (device, client and delete lists) has to be
 * stored before access rights and logs are converted, because those conversions query
 * tbClientList. Progress goes to the UI through Show_Msg, and the run ends by waiting for the
 * login-hash flag, refreshing GPS and gateway state and updating tbParam. The get_tb* fields are
 * per-record scratch objects shared between the loops in Download_GetData and the convert methods.
 */
package quaretor.server.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import quaretor.gps.GPSTracker;
import quaretor.server.backup.update.Test_upload_Update;
import quaretor.server.time_zone.time_zone_scan;
import quaretor.server.xml.ParamConvert;
import quaretor.server.xml.parameter_HardCode;

import com.melrato.quaretor.backup.BackupDownloader;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.controller.RegisterValidateController_1;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateAccount;
import com.melrato.keybutler.ota.storage.Infos;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.NewShowUI;
import nfc.api.TransferDB;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.SQL_Print;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;

public class Download_Convert {
	/**
	 * Scratch rows: each loop assigns a new instance right before calling the matching convert
	 * method, which fills it and adds it to a collect list; reusing one instance across records
	 * would make every list entry the same object holding the last record's values.
	 */
	private tbClientList get_tbClientList;
	private tbDeviceList get_tbDeviceList;
	private tbDeleteList get_tbDeleteList;
	private tbNewSeqNO get_tbNewSeqNO;
	private tbLog get_tbLog;
	private tbModalParam get_tbModalParam;
	private tbPRC_TID get_tbPRC_TID;
	private tbWifi_Request get_tbWifi_Request;
	private tbWifi_Response get_tbWifi_Response;
	private tbGatewayList get_tbGatewayList;
	/**
	 * Used only for the daylight-saving parameter, where "year/month/day" text is parsed into a
	 * midnight instant in the device's default time zone.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	private Context mContext;
	/**
	 * The context is kept for every table helper, TransferDB and Infos call made later.
	 */
	public Download_Convert(Context context){
		mContext = context;
	}
	/**
	 * Runs the whole restore in a fixed order: clear, convert locks, clients and accounts, store
	 * phase one, convert gateways, temp keys, client keys, access rights and logs, store phase
	 * two, then post-processing. Each Show_Msg call passes a step that the handler receives as
	 * that value plus 50, so progress moves through 54, 56, 58, 60 and 62. The method blocks its
	 * thread in a wait loop near the end.
	 */
	public void Download_GetData(BackupDownloader down, Convert_collect convert_co) {
		file_stream.writeText_continue("Info1", "sign.txt", "Download_GetData" + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
		LogShow.Log_Show("Auth Check", "Download_GetData: Start");
		// Both static references are cleared before any local table is deleted, so nothing held
		// from an earlier run stays reachable through them.
		Test_upload_Update.new_test = null;
		Convert_collect.get_CollectList = null;
		// Every local table is emptied, then the trigger tables; the same DeleteTriggerTables call
		// is repeated as the last step of this method.
		new TransferDB(mContext).DeleteAllTables();
		new TransferDB(mContext).DeleteTriggerTables(false, 0);
		// tbSecurity gets the user's own FID and name before any lock is converted.
		ConvertSecurity(down);
		file_stream.writeText_continue("Info1", "sign.txt", "after ConvertSecurity" + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
		// One device row per lock. A lock whose conversion throws is written to sign.txt and left
		// out of the device list while the loop goes on, but any modal-parameter rows that
		// ConvertDeviceList added for it before the exception stay in their list.
		for(int i=0; i< down.locks.length; i++) {
			get_tbDeviceList = new tbDeviceList(mContext);
			try {
				ConvertDeviceList(down, i); 
				file_stream.writeText_continue("Info1", "sign.txt", "after ConvertDeviceList: " + Integer.toString(i) + 
						", " + MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
				Convert_collect.get_DownCollectList.tbDeviceList.add(get_tbDeviceList);
				file_stream.writeText_continue("Info1", "sign.txt", "after tbDeviceList.add: " + Integer.toString(i) + 
						", " + MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
			} catch(Exception e) {
				file_stream.writeText_continue("Info1", "sign.txt", "ConvertDeviceList Exception: " + e.toString() + 
						", " + MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
			}
		}
		file_stream.writeText_continue("Info1", "sign.txt", "after lock" + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
		// Unlike the lock loop, client conversion runs without a try block, so an exception in
		// ConvertClientList ends the whole restore at this point.
		for(int i=0; i< down.clients.length; i++) {
			get_tbClientList = new tbClientList(mContext);
			ConvertClientList(down, i); 
		}
		file_stream.writeText_continue("Info1", "sign.txt", "after client" + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
		// Every account gets a delete-list row, whether or not it has a client entry.
		for(int i=0; i< down.accounts.length; i++) {
			get_tbDeleteList = new tbDeleteList(mContext);
			ConvertDeleteList(down, i); 
		}
		file_stream.writeText_continue("Info1", "sign.txt", "after account" + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
		// Phase one stores device, client and delete rows; ConvertAccessRight,
		// ConvertAccessRight_4byte and ConvertLog below query tbClientList, so this call has to
		// come before them.
		SaveDB(convert_co, true, down);
		LogShow.Log_Show("Auth Check", "Before Show_Msg 4");
		Show_Msg(4, false);
		// An account update request is queued on the PendingRequestMaker singleton once phase one
		// is stored.
		Request_UpdateAccount loginHash = new Request_UpdateAccount(mContext);
		PendingRequestMaker.singleton(mContext).put(loginHash);
		file_stream.writeText_continue("Info1", "sign.txt", "afger loginhash" + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);		
		// down.wifiGateways is read for its length without a null check here, so it must be
		// non-null, whereas ConvertDeviceList tests it for null.
		for(int i=0; i< down.wifiGateways.length ; i++) {
			ConvertGatewayList(down, i); 
		}
		file_stream.writeText_continue("Info1", "sign.txt", "after gateway" + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
		LogShow.Log_Show("Auth Check", "Before Show_Msg 6");
		Show_Msg(6, false);
		// Each temporary key gets a fresh tbPRC_TID; ConvertTID_Key adds it to the list only when
		// a DID_FID_Key is found for its lock.
		for(int i=0; i< down.tempKeys.length; i++) {
			LogShow.Log_Show("Auth Check", "down.tempKeys.length: " + Integer.toString(down.tempKeys.length) + ", i: " + Integer.toString(i));
			get_tbPRC_TID = new tbPRC_TID(mContext);
			ConvertTID_Key(down, i); 
		}
		file_stream.writeText_continue("Info1", "sign.txt", "after tempkey" + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
		LogShow.Log_Show("Auth Check", "Before Show_Msg 8");
		Show_Msg(8, false);
		// A second pass over the locks adds the user's own client-key rows to the same tbPRC_TID
		// list that the temp-key loop filled.
		for(int i=0; i< down.locks.length; i++) {
			get_tbPRC_TID = new tbPRC_TID(mContext);
			ConvertTID_Key_Client(down, i); 
		}
		file_stream.writeText_continue("Info1", "sign.txt", "after tid client" + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
		LogShow.Log_Show("Auth Check", "Before Show_Msg 10");
		Show_Msg(10, false);
		// A single converter instance is shared by every 4-byte access right of this restore.
		AccessRight_4byte AR_4byte_Converter = new AccessRight_4byte();
		for(int i=0; i< down.clients.length; i++) {
			LogShow.Log_Show("Auth Check", "down.clients.length: " + Integer.toString(down.clients.length) + ", i: " + Integer.toString(i));
			// The decrypted access right is a hex string, so its length picks the format: 32
			// characters (16 bytes) use tbAccessRight, 80 or 24 characters (40 or 12 bytes) use
			// the 4-byte table. For example a 24-character right becomes 12 bytes and takes the
			// "kic" path inside ConvertAccessRight_4byte. Any other length, including an empty
			// string, gives no access-right row.
			if (down.clients[i].dec_access_right.length() == 32){
				tbAccessRight get_tbAccessRight = new tbAccessRight(mContext);
				ConvertAccessRight(down, i, get_tbAccessRight); 

			}else if (down.clients[i].dec_access_right.length() == 80 ||
					down.clients[i].dec_access_right.length() == 24){
				tbAccessRight_4byte get_tbAccessRight_4byte = new tbAccessRight_4byte(mContext);
				ConvertAccessRight_4byte(down, i, get_tbAccessRight_4byte, AR_4byte_Converter); 
			}
		}		
		file_stream.writeText_continue("Info1", "sign.txt", "after AR" + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);	
		// Each log becomes a tbLog row; ConvertLog reads user names from the tbClientList stored
		// in phase one.
		for(int i=0; i< down.logs.length; i++) {
			LogShow.Log_Show("Auth Check", "down.logs.length: " + Integer.toString(down.logs.length) + ", i: " + Integer.toString(i));
			get_tbLog = new tbLog(mContext);
			ConvertLog(down, i); 
			Convert_collect.get_DownCollectList.tbLog.add(get_tbLog);
		}	
		file_stream.writeText_continue("Info1", "sign.txt", "after log" + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);		
		file_stream.writeText_continue("Info1", "sign.txt", "after rollSeqs" + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);	
		LogShow.Log_Show("Auth Check", "Before SaveDB");
		// Phase two stores modal parameters, PRC_TID rows, sequence numbers, gateways, Wi-Fi
		// requests and logs, the last of which also splits the log tables.
		SaveDB(convert_co, false, down);
		file_stream.writeText_continue("Info1", "sign.txt", "after wifirequest" + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
		LogShow.Log_Show("Auth Check", "Before Show_Msg 12");
		Show_Msg(12, false);
		LogShow.Log_Show("Auth Check", "InitialXml()");
		// The XML flag is cleared before InitialXml runs.
		parameter_HardCode.IsUnderXML = false;
		new ParamConvert(mContext).InitialXml();
		LogShow.Log_Show("Auth Check", "Before while(! Infos.singleton().IsXML_LoginHashDone()");
		// Polls once a second with no time limit until Infos reports the login hash of the XML
		// step done, so the calling thread stays blocked until then; an interrupted sleep is only
		// logged and the loop goes on.
		while (! Infos.singleton().IsXML_LoginHashDone()){
			try {
				Thread.sleep(1000);
			}catch (Exception e) {
				new LogException(e);
			}
		}
		LogShow.Log_Show("Auth Check", "After while(! Infos.singleton().IsXML_LoginHashDone()");
		MyApp.getLock();
		// A location request is made only when Infos reports that some lock uses GPS;
		// ResetData_GPS and getGateway run either way.
		if (Infos.singleton().IsAnyGPS()){
			new GPSTracker(mContext).getLocation(); 
		}
		MyApp.ResetData_GPS();
		MyApp.getGateway();
		// tbParam is written only after the wait above, once every table is restored.
		ConvertParam(down);
		file_stream.writeText_continue("Info1", "BackupNO.txt", "BackupNO: Clean, " + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
		// The manual-backup flag is lowered and the finish time logged before the closing key-flag
		// updates.
		MyApp.UnderBackup_Manual = false;
		file_stream.writeText_continue("Info", "DownTime.txt", "Done: " + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
		// ClearUpdateFlag comes before the tbPRC_TID update below, so the UpdateFlag that update
		// sets is applied after the clear.
		new db_backup(mContext).ClearUpdateFlag(true, -1);
		// a registered client's row with a credential from her admin: her next tap gives the lock its right
		ContentValues update = new ContentValues();
		update.put("UpdateFlag", "1");
		// The bound empty string matches rows stored with Admin_Client "", which
		// ConvertTID_Key_Client sets for the user's own entry when it has a DID_FID_Key; rows
		// marked "C" are left alone.
		Infos.singleton().W_db_Open("Update", "Admin_Client=? AND Credential IS NOT NULL", new String[]{""}, mContext, false, update, "tbPRC_TID");
		// The trigger tables are emptied a second time with the same arguments as at the start.
		new TransferDB(mContext).DeleteTriggerTables(false, 0);
	}
	/**
	 * Walks the declared fields of the collect-list class by reflection and acts on each field's
	 * name: the table of that name is emptied with "Delete FROM <name>" and every element of the
	 * list is stored through convert_co.StoreToDB with its index. FirstPhase picks the device,
	 * client and delete lists; otherwise the parameter, PRC_TID, sequence, gateway, Wi-Fi request
	 * and log lists. Names in neither set are skipped. getDeclaredFields returns fields in no
	 * defined order, so the order of tables within a phase is not fixed by this code.
	 */
	private void SaveDB(Convert_collect convert_co, boolean FirstPhase, BackupDownloader down) {
		Convert_collect.CollectList down_list = Convert_collect.get_DownCollectList;
		for (int i=0; i< down_list.getClass().getDeclaredFields().length; i++){
			String fieldname = down_list.getClass().getDeclaredFields()[i].getName();
			LogShow.Log_Show("Auth Check", fieldname+".length: " + Integer.toString(down_list.getClass().getDeclaredFields().length) + ", i: " + Integer.toString(i));
			if (FirstPhase){
				if (fieldname.equals("tbDeviceList")){
					String sql1= "Delete FROM " + fieldname;
					Infos.singleton().W_db_Open("Delete", sql1, null, mContext, false, null, "");
					// Device rows whose SN_Str is null are not stored. Rows with "00" or "0000",
					// which the owner path of ConvertDeviceList produces, first get an
					// administrator client entry through insertAdminClient and are then stored
					// like the rest.
					for (int k=0; k< Convert_collect.get_DownCollectList.tbDeviceList.size(); k++){					
						if (Convert_collect.get_DownCollectList.tbDeviceList.get(k).SN_Str != null){
							if (Convert_collect.get_DownCollectList.tbDeviceList.get(k).SN_Str.equals("00") || 
									Convert_collect.get_DownCollectList.tbDeviceList.get(k).SN_Str.equals("0000")) {
								insertAdminClient(k, down); 
							}
							convert_co.StoreToDB(fieldname, k, down_list);
						}
					}	
				}
				if (fieldname.equals("tbClientList")){
					String sql1= "Delete FROM " + fieldname;
					Infos.singleton().W_db_Open("Delete", sql1, null, mContext, false, null, "");

					// The access-right tables are emptied together with the client table; the
					// access-right loop in Download_GetData refills them after this phase.
					Infos.singleton().W_db_Open("Delete", "Delete FROM tbAccessRight", null, mContext, false, null, "");
					Infos.singleton().W_db_Open("Delete", "Delete FROM tbAccessRight_4byte", null, mContext, false, null, "");

					for (int k=0; k< Convert_collect.get_DownCollectList.tbClientList.size(); k++){	
						convert_co.StoreToDB(fieldname, k, down_list);
					}	
				}
				if (fieldname.equals("tbDeleteList")){
					String sql1= "Delete FROM " + fieldname;
					Infos.singleton().W_db_Open("Delete", sql1, null, mContext, false, null, "");
					for (int k=0; k< Convert_collect.get_DownCollectList.tbDeleteList.size(); k++){	
						convert_co.StoreToDB(fieldname, k, down_list);
					}	
				}			
			}else{
				if (fieldname.equals("tbModalParam")){
					String sql1= "Delete FROM " + fieldname;
					Infos.singleton().W_db_Open("Delete", sql1, null, mContext, false, null, "");
					for (int k=0; k< Convert_collect.get_DownCollectList.tbModalParam.size(); k++){	
						convert_co.StoreToDB(fieldname, k, down_list);
					}	
				}
				// This list holds both temporary-key rows and the user's own client-key rows,
				// stored in the order they were added.
				if (fieldname.equals("tbPRC_TID")){
					String sql1= "Delete FROM " + fieldname;
					Infos.singleton().W_db_Open("Delete", sql1, null, mContext, false, null, "");
					for (int k=0; k< Convert_collect.get_DownCollectList.tbPRC_TID.size(); k++){	
						LogShow.Log_Show("Auth Check", fieldname + ": " + Convert_collect.get_DownCollectList.tbPRC_TID.size() + ": " + Integer.toString(k) );
						convert_co.StoreToDB(fieldname, k, down_list);
					}	
				}
				if (fieldname.equals("tbNewSeqNO")){
					String sql1= "Delete FROM " + fieldname;
					Infos.singleton().W_db_Open("Delete", sql1, null, mContext, false, null, "");
					for (int k=0; k< Convert_collect.get_DownCollectList.tbNewSeqNO.size(); k++){	
						convert_co.StoreToDB(fieldname, k, down_list);
					}	
				}
				if (fieldname.equals("tbGatewayList")){
					String sql1= "Delete FROM " + fieldname;
					Infos.singleton().W_db_Open("Delete", sql1, null, mContext, false, null, "");
					for (int k=0; k< Convert_collect.get_DownCollectList.tbGatewayList.size(); k++){	
						convert_co.StoreToDB(fieldname, k, down_list);
					}	
				}	
				// tbWifi_Response is emptied along with tbWifi_Request in the same branch.
				if (fieldname.equals("tbWifi_Request")){
					String sql1= "Delete FROM " + fieldname;
					Infos.singleton().W_db_Open("Delete", sql1, null, mContext, false, null, "");
					String sql2= "Delete FROM tbWifi_Response";
					Infos.singleton().W_db_Open("Delete", sql2, null, mContext, false, null, "");
					for (int k=0; k< Convert_collect.get_DownCollectList.tbWifi_Request.size(); k++){	
						convert_co.StoreToDB(fieldname, k, down_list);
					}	
				}
				// Once all log rows are stored the table is printed through SQL_Print, then
				// DropLogTables and SplitLog run, so the split works on the complete tbLog.
				if (fieldname.equals("tbLog")){
					String sql1= "Delete FROM " + fieldname;
					Infos.singleton().W_db_Open("Delete", sql1, null, mContext, false, null, "");
					for (int k=0; k< Convert_collect.get_DownCollectList.tbLog.size(); k++){	
						LogShow.Log_Show("Auth Check", fieldname + ": " + Convert_collect.get_DownCollectList.tbLog.size() + ": " + Integer.toString(k) );
						convert_co.StoreToDB(fieldname, k, down_list);
					}					
					new SQL_Print(mContext).GeneralSQL("tbLog", "", "", "select * from tbLog");
					TransferDB db = new TransferDB(mContext);
					db.DropLogTables();
					db.SplitLog();
				}
			}
		}
	}
	/**
	 * Fills get_tbDeviceList from down.locks[i] along one of three paths picked by the first
	 * element of GetClientInfo: "-2" returns early, "-1" builds the row as the user's own lock
	 * with the user's FID and serial 0000, and any other value is an index into down.clients. The
	 * last two paths then fill auto-unlock settings, lock-wide fields and Wi-Fi state, and on the
	 * "-1" path modal-parameter rows too. Modal rows go straight into the collect list, while the
	 * device row is added by the caller.
	 */
	private void ConvertDeviceList(BackupDownloader down, int i) {
		String mFID = Infos.singleton(mContext).getFid();
		file_stream.writeText_continue("Info1", "sign.txt", "after PersonalFID" + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
		get_tbDeviceList.DID_Str = down.locks[i].DID;
		get_tbDeviceList.DeviceNM = down.locks[i].name;   
		get_tbDeviceList.DeviceNO = "";   
		get_tbDeviceList.Administrator = ConvertMap.FindAdminNM(get_tbDeviceList.DID_Str, down);    		
		get_tbDeviceList.SIMNO = "";    
		get_tbDeviceList.DID = String_Byte.HextoByteArray(get_tbDeviceList.DID_Str); 
		get_tbDeviceList.RollingNO = down.locks[i].roll;
		file_stream.writeText_continue("Info1", "sign.txt", "after String_Byte.HextoByteArray(get_tbDeviceList.DID_Str)" + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
		
		ArrayList<String> client_info = ConvertMap.GetClientInfo(get_tbDeviceList.DID_Str, mFID, down); 
		// When the user is neither admin nor client ("-2"), the method returns with only name,
		// DID, admin name and rolling number set, and the caller still adds the row.
		if (client_info.get(0).equals("-2")) {
			return;
		}
		// Any value other than "-2" must parse as an integer; non-numeric text throws
		// NumberFormatException, which the caller's catch handles by leaving this lock out.
		int ClientIndex = Integer.parseInt(client_info.get(0));
		file_stream.writeText_continue("Info1", "sign.txt", "after int ClientIndex" + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
		if (ClientIndex==-1) {
			// The "-1" path stores serial bytes 00 00 and the text "0000"; SaveDB treats that text
			// as the owner marker and calls insertAdminClient.
			get_tbDeviceList.DID_FID_SN = new byte[2];
			get_tbDeviceList.DID_FID_SN[0] = (byte)0;
			get_tbDeviceList.DID_FID_SN[1] = (byte)0;
			get_tbDeviceList.SN_Str = "0000";
			
			get_tbDeviceList.Admin_FID_Str= mFID;
			int admin_index = ConvertMap.GetAdminInfo(get_tbDeviceList.DID_Str, down);
			// With an admins entry for the lock, a fresh 16-byte random value is kept as
			// DID_Key_RandomSimNO, ConvertMap.RandomSimNO derives the block that is AES-encrypted
			// with the admin's DID_FID_Key, and the first 16 bytes of the result become
			// SDID_FID_Key. Time zone and this year's DST pairing are set only here, so without an
			// admins entry they stay unset.
			if (admin_index>-1){
				byte[] modal_Key = String_Byte.HextoByteArray(down.admins[admin_index].DID_FID_Key);							
				byte[] ran_sim = new byte[16];
				SecureRandom random = new SecureRandom();
				random.nextBytes(ran_sim);		
				get_tbDeviceList.DID_Key_RandomSimNO = ran_sim;
				byte[] sim =  ConvertMap.RandomSimNO(ran_sim);
				byte[] encSim = NDKactivity.CallAesEncrypt(modal_Key, sim);
				get_tbDeviceList.SDID_FID_Key = Arrays.copyOf(encSim, 16);	
				get_tbDeviceList.TimeZone_country = down.locks[i].country;
				get_tbDeviceList.PairDST = new time_zone_scan().ThisYearDST(get_tbDeviceList.TimeZone_country);
			}
			// CommSeq_SN is the newest modification time, in whole seconds, among this lock's
			// "stat", "is_suspended" and "dec_access_right" property rows, and 0 when none exist.
			// For example rows modified at 5000 ms and 12999 ms give 5 and 12, so CommSeq_SN is
			// 12.
			int Compare_SN = 0;
			
			for (int k=0; k<down.propertyInfos.length; k++){
				if (down.propertyInfos[k].instance_id.equals(get_tbDeviceList.DID_Str)){
					if (down.propertyInfos[k].property_name.equals("stat")){
						if ((int)(down.propertyInfos[k].modified_in_millis/1000L)>Compare_SN) {
							Compare_SN = (int)(down.propertyInfos[k].modified_in_millis/1000L);
						}
					}else if (down.propertyInfos[k].property_name.equals("is_suspended")){
						if ((int)(down.propertyInfos[k].modified_in_millis/1000L)>Compare_SN) {
							Compare_SN = (int)(down.propertyInfos[k].modified_in_millis/1000L);
						} 
					}else if (down.propertyInfos[k].property_name.equals("dec_access_right")){
						if ((int)(down.propertyInfos[k].modified_in_millis/1000L)>Compare_SN) {
							Compare_SN = (int)(down.propertyInfos[k].modified_in_millis/1000L);
						} 
					} 										
				}
			}			
			get_tbDeviceList.CommSeq_SN = Compare_SN;			
			get_tbDeviceList.FID_Str=  mFID;
			get_tbDeviceList.IsPairing =1;
		}else {
			// On the client path the serial comes from the user's client entry and Admin_FID_Str
			// from the first admins entry of the lock, when one exists.
			get_tbDeviceList.DID_FID_SN = String_Byte.HextoByteArray(down.clients[ClientIndex].DID_FID_SN);		
			get_tbDeviceList.SN_Str = down.clients[ClientIndex].DID_FID_SN;		
			int admin_index = ConvertMap.GetAdminInfo(get_tbDeviceList.DID_Str, down);
			if (admin_index>-1){
				get_tbDeviceList.Admin_FID_Str = down.admins[admin_index].auto_FID;
			} 
			
			byte[] ran_sim = new byte[16];
			SecureRandom random = new SecureRandom();
			random.nextBytes(ran_sim);				
			// A non-empty DID_FID_Key uses the same derive-and-encrypt steps as the owner path;
			// otherwise the raw random bytes themselves are encrypted with DID_TID_Key, without
			// the RandomSimNO step. Either way DID_Key_RandomSimNO keeps the random input and
			// SDID_FID_Key the first 16 bytes of the output.
			if (! down.clients[ClientIndex].DID_FID_Key.equals("")) {
				byte[] DID_FID_key = String_Byte.HextoByteArray(down.clients[ClientIndex].DID_FID_Key);
				get_tbDeviceList.DID_Key_RandomSimNO = ran_sim;
				byte[] sim =  ConvertMap.RandomSimNO(ran_sim);
				byte[] encSim = NDKactivity.CallAesEncrypt(DID_FID_key, sim);
				get_tbDeviceList.SDID_FID_Key = Arrays.copyOf(encSim, 16);						
			}else {
				byte[] DID_TID_key = String_Byte.HextoByteArray(down.clients[ClientIndex].DID_TID_Key);
				get_tbDeviceList.DID_Key_RandomSimNO = ran_sim;
				byte[] encSim = NDKactivity.CallAesEncrypt(DID_TID_key, get_tbDeviceList.DID_Key_RandomSimNO);
				get_tbDeviceList.SDID_FID_Key = Arrays.copyOf(encSim, 16);
			}
			
			String ClientFID = down.clients[ClientIndex].auto_FID;
			get_tbDeviceList.FID_Str =  ClientFID;
			file_stream.writeText_continue("Info1", "sign.txt", "after get_tbDeviceList.FID_Str= ClientFID" + 
					MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
		}
		file_stream.writeText_continue("Info1", "sign.txt", "before down.autoUnlocks.length" + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
		// Only the first auto-unlock entry for this DID is applied; a lock with none keeps the
		// values a new tbDeviceList starts with for these fields.
		for(int k=0; k< down.autoUnlocks.length; k++) {
			if (down.autoUnlocks[k].auto_DID.equals(get_tbDeviceList.DID_Str)) {
				// Mode 2 sets ConstraintEnable to "1"; any other mode clears it.
				if (down.autoUnlocks[k].mode ==2) {
					get_tbDeviceList.ConstraintEnable = "1";
				}else {
					get_tbDeviceList.ConstraintEnable = "";
				}   
				get_tbDeviceList.Rssi_Distance = down.autoUnlocks[k].threshold;  
				// The threshold is stored negated, so a threshold of 70 becomes -70.
				get_tbDeviceList.Rssi_Distance = get_tbDeviceList.Rssi_Distance*-1;
				if (down.autoUnlocks[k].radius != null) {
					// radius is parsed as text and truncated toward zero, so "12.9" gives 12.
					// Double.parseDouble throws on non-numeric text, which ends this lock's
					// conversion in the caller's catch.
					Double get_radius = Double.parseDouble(down.autoUnlocks[k].radius);
					get_tbDeviceList.Locate_Distance = get_radius.intValue();  
				}
				if (down.autoUnlocks[k].latitude != null) {
					get_tbDeviceList.Locate_X = Double.parseDouble(down.autoUnlocks[k].latitude); 
				}			
				if (down.autoUnlocks[k].longitude != null) {
					get_tbDeviceList.Locate_Y = Double.parseDouble(down.autoUnlocks[k].longitude);  
				}
				// trigger_by_location turns on GPS unlock and sets AutoUnlock to "0"; is_on then
				// sets AutoUnlock to "1". When both are true, every auto-unlock field, including
				// location, distances and the RSSI value, is reset to empty or zero.
				if (down.autoUnlocks[k].trigger_by_location){
					get_tbDeviceList.IsGPS_Unlock = "1";  
					get_tbDeviceList.AutoUnlock = "0";  
				}
				if (down.autoUnlocks[k].is_on){
					get_tbDeviceList.AutoUnlock = "1";   
				}
				if (down.autoUnlocks[k].is_on && down.autoUnlocks[k].trigger_by_location){
					get_tbDeviceList.AutoUnlock = "";   
					get_tbDeviceList.IsGPS_Unlock = "";  
					get_tbDeviceList.Locate_X = 0.0;  
					get_tbDeviceList.Locate_Y = 0.0;  
					get_tbDeviceList.Locate_Distance = 0;  				
					get_tbDeviceList.ConstraintEnable = "";   
					get_tbDeviceList.Rssi_Distance = 0;    									
				}
				break;
			}
		}
		file_stream.writeText_continue("Info1", "sign.txt", "after down.autoUnlocks.length" + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
		// The remaining fields are fixed defaults except the login hash, battery date, battery
		// status, firmware version, log serial, claim flag and MAC addresses, which come from the
		// lock.
		get_tbDeviceList.DID_LoginHash = down.locks[i].login_hash;
		get_tbDeviceList.BatteryDate = down.locks[i].battery_updated;
		get_tbDeviceList.Notes = "";
		get_tbDeviceList.EnablePIN = "";
		get_tbDeviceList.EnableGIN = "";
		get_tbDeviceList.NeedDel_Sync = "0";
		get_tbDeviceList.NeedPIN_Sync = "0";
		get_tbDeviceList.NeedGIN_Sync = "0";
		get_tbDeviceList.HideLock = "1";
		get_tbDeviceList.EnableBLT = "";
		get_tbDeviceList.NeedBLT_Sync = "";
		get_tbDeviceList.GIN = "";
		get_tbDeviceList.FPIN = "";
		get_tbDeviceList.LowBattery = ConvertMap.LowBattery_down(down.locks[i].battery_status);
		get_tbDeviceList.UR_NM_Sync = "";
		get_tbDeviceList.NeedFPIN_Sync = "";
		get_tbDeviceList.OriginalPIN = "";
		get_tbDeviceList.OriginalGIN = "";
		get_tbDeviceList.FW_Ver = down.locks[i].firmware_version;
		
		file_stream.writeText_continue("Info1", "sign.txt", "after firmware_version" + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
		// The log serial takes the first four bytes of last_log_sn, so the value needs at least
		// four bytes; fewer make the index throw out of this method, and the caller leaves the
		// lock out.
		byte[] lockSN = String_Byte.HextoByteArray(down.locks[i].last_log_sn);
		get_tbDeviceList.LogSN = (int)String_Byte.BytesToInt(new byte[]{lockSN[0], lockSN[1], lockSN[2], lockSN[3]});
		get_tbDeviceList.LockNM_Sync = "0";
		get_tbDeviceList.Lock_NickNM = "";
		// Otp1 carries the claim state as "1" or "0".
		if (down.locks[i].is_claimed){
			get_tbDeviceList.Otp1 = "1";
		}else{
			get_tbDeviceList.Otp1 = "0";
		}
		file_stream.writeText_continue("Info1", "sign.txt", "after down.locks[Index].is_claimed" + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
		get_tbDeviceList.Otp2 = ""; 
		get_tbDeviceList.Otp3 = ""; 
		get_tbDeviceList.Otp4 = ""; 
		get_tbDeviceList.Otp5 = "";
		get_tbDeviceList.MimeType = GlobalVar.MimeType;
		get_tbDeviceList.SimKeyFlag = "";
		get_tbDeviceList.SeqHashKey = null;
		get_tbDeviceList.PhoneClient = "";
		get_tbDeviceList.OTA_Lock = "1";
		get_tbDeviceList.UnRead = "1";
		get_tbDeviceList.DuplicateNM = "";
		get_tbDeviceList.SetEvent = "1";
		get_tbDeviceList.NewClientEvent = "1";
		get_tbDeviceList.Lock_TwoNM = "";
		file_stream.writeText_continue("Info1", "sign.txt", "after get_tbDeviceList.Lock_TwoNM" + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
		// OriginalMACID keeps the form from MAC_Convert_iOS; MACID takes characters 6 through 16
		// of the Android form, the last 11 characters of a 17-character string, and a shorter
		// string throws.
		get_tbDeviceList.OriginalMACID = ConvertMap.MAC_Convert_iOS(down.locks[i].mac_address);  	
		get_tbDeviceList.MACID = ConvertMap.MAC_Convert_Android(down.locks[i].mac_address).substring(6, 17);  
		file_stream.writeText_continue("Info1", "sign.txt", "after get_tbDeviceList.MACID" + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
		// Both indices stay -1 unless some gateway's device_id matches a Wi-Fi entry's gateway_id
		// and that entry names this lock; the inner break and the check after the inner loop stop
		// both loops at the first such pair.
		int Gateway_Index= -1;
		int WifiInfo_Index= -1;
		file_stream.writeText_continue("Info1", "sign.txt", "before int Gateway_Index= -1;" + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
		if (down.wifiGateways != null && down.wifiInfos != null){
			for (int k=0; k< down.wifiGateways.length; k++){
				for (int n=0; n< down.wifiInfos.length; n++){
					if (down.wifiGateways[k].device_id.equals(down.wifiInfos[n].gateway_id)){
						if (down.wifiInfos[n].auto_DID.equals(get_tbDeviceList.DID_Str)){
							Gateway_Index = k;
							WifiInfo_Index = n;
							break;
						}
					}
				}
				if (Gateway_Index > -1){
					break;
				}
			}
		}
		// The first two and the next two hex characters of the DID are copied into every
		// modal-parameter row as its customer and model columns.
		String SubCustomerLine = down.locks[i].DID.substring(0,2);
		String TypeLine = down.locks[i].DID.substring(2,4);
		byte[] Value_Byte=null;
		file_stream.writeText_continue("Info1", "sign.txt", "after String Vaule_Str= " + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
		// WifiEnable is "2" when the matching Wi-Fi entry is on and "1" when it is off; without a
		// match it is left unset.
		if (WifiInfo_Index >-1){
			if (down.wifiInfos[WifiInfo_Index].is_on){
				get_tbDeviceList.WifiEnable = "2";
			}else{
				get_tbDeviceList.WifiEnable = "1";
			}
			if (ClientIndex==-1) {
					// Gateway parameters for the owner path. ssid, plan_id and enroll_token are
					// stored as the string's bytes, while model name, code version, device id, MAC
					// and firmware version must be hex strings. Loop values 1-3 give no row.
					for (int k=0; k<= 12; k++){
						// Each parameter row gets its own tbModalParam. The add sits outside the
						// try, so a row whose fields failed to fill, for instance when a null ssid
						// makes getBytes throw, is still added with only the fields set before the
						// failure.
						try{
							get_tbModalParam = new tbModalParam(mContext);
							String ParamID="";
								switch (k){
									case 0:
										ParamID= "20";
										get_tbModalParam.Value_Str = down.wifiGateways[Gateway_Index].ssid;
										Value_Byte =get_tbModalParam.Value_Str.getBytes();
										break;
									case 4:
										ParamID= "0e";
										get_tbModalParam.Value_Str = "01";
										Value_Byte = String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
										break;
									case 5:
										ParamID= "0b";
										get_tbModalParam.Value_Str = "01";
										Value_Byte = String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
										break;
									case 6:
										ParamID= "26";
										get_tbModalParam.Value_Str =down.wifiGateways[Gateway_Index].plan_id;
										Value_Byte = get_tbModalParam.Value_Str.getBytes();
										break;
									case 7:
										ParamID= "27";
										get_tbModalParam.Value_Str = down.wifiGateways[Gateway_Index].enroll_token;
										Value_Byte = get_tbModalParam.Value_Str.getBytes();
										break;
									case 8:
										ParamID= "37";
										get_tbModalParam.Value_Str =down.wifiGateways[Gateway_Index].model_name;
										Value_Byte = String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
										break;
									case 9:
										ParamID= "38";
										get_tbModalParam.Value_Str =down.wifiGateways[Gateway_Index].code_version;
										Value_Byte = String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
										break;
									case 10:
										ParamID= "39";
										get_tbModalParam.Value_Str =down.wifiGateways[Gateway_Index].device_id;

										Value_Byte = String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
										break;
									case 11:
										ParamID= "3a";
										get_tbModalParam.Value_Str =down.wifiGateways[Gateway_Index].mac_address;
										Value_Byte = String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
										break;
									case 12:
										ParamID= "3b";
										get_tbModalParam.Value_Str =down.wifiGateways[Gateway_Index].firmware_version;
										Value_Byte = String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
										break;
									default:
										continue;
								}
								// The parameter ID is kept both as text and as bytes, and every
								// row carries the lock DID.
								byte[] ParamID_byte = String_Byte.HextoByteArray(ParamID);
								get_tbModalParam.DID_Str = down.locks[i].DID;
								get_tbModalParam.CustomerID_Str = SubCustomerLine;
								get_tbModalParam.ModalID_Str = TypeLine;
								get_tbModalParam.Value = Value_Byte;
								get_tbModalParam.ParamID = ParamID_byte;
								get_tbModalParam.ParamID_Str = ParamID;
								// Gateway parameter rows carry an empty ParamSync.
								get_tbModalParam.ParamSync= "";
						}catch(Exception e){
							new LogException(e);

						}										
						Convert_collect.get_DownCollectList.tbModalParam.add(get_tbModalParam);										
					}		
			}
		}
		// On the "-1" path every k from -3 to 15 has a case, so each lock gets 19 parameter rows,
		// added even when filling one threw. ComeSync comes from the *_changed flags ("1" or "")
		// for 00 and 03, is "" for 0f and 2c and for an empty 25 or a keypad_illum of "28", and is
		// otherwise "1" or "0" from ParamSync_Flag.
		if (ClientIndex==-1) {
			for (int k=-3; k<=15; k++){
				try{
					get_tbModalParam = new tbModalParam(mContext);
					String ParamID="";
					String ComeSync="";
					switch (k){
						case -3:
							ParamID= "00";
							if(down.locks[i].is_mute){
								get_tbModalParam.Value_Str = "01";
							}else{
								get_tbModalParam.Value_Str = "00";
							}
							if(down.locks[i].is_mute_changed){
								ComeSync ="1";   
							}else{
								ComeSync ="";
							}
							Value_Byte = String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
							break;
						case -2:
							ParamID= "03";
							if(down.locks[i].is_channel_mode){
								get_tbModalParam.Value_Str = "01";
							}else{
								get_tbModalParam.Value_Str = "00";
							}
							if(down.locks[i].is_channel_mode_changed){
								ComeSync ="1";   
							}else{
								ComeSync ="";
							}
							Value_Byte = String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
							break;
						case -1:
							ParamID= "04";
							if(down.locks[i].is_double_auth){
								get_tbModalParam.Value_Str = "01";
							}else{
								get_tbModalParam.Value_Str = "00";
							}
							Value_Byte = String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
							ComeSync = ParamSync_Flag(down, down.locks[i].DID, ParamID);
							break;
						case 0:
							ParamID= "06";
							// netcode_mode is written in decimal and then read as hex after
							// padding to two characters, so 5 gives "05" and byte 0x05, and 12
							// gives "12" and byte 0x12.
							get_tbModalParam.Value_Str = Integer.toString(down.locks[i].netcode_mode);
							if(get_tbModalParam.Value_Str.length()==1){
								get_tbModalParam.Value_Str = "0"+ get_tbModalParam.Value_Str;
							}
							Value_Byte = String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
							ComeSync = ParamSync_Flag(down, down.locks[i].DID, ParamID);
							break;
						case 1:
							ParamID= "0a";
							// Casting to byte keeps the low 8 bits of the delay, so 300 seconds
							// becomes 44. The padding step covers a one-character hex result.
							int Auto_Second=	down.locks[i].auto_locking_delay;
							byte[] bytes=new byte[1];
							bytes[0]=(byte) Auto_Second;
							get_tbModalParam.Value_Str = String_Byte.bytArrayToHex(bytes);
							if(get_tbModalParam.Value_Str.length()==1){
								get_tbModalParam.Value_Str = "0"+ get_tbModalParam.Value_Str;
							}
							Value_Byte = String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
							ComeSync = ParamSync_Flag(down, down.locks[i].DID, ParamID);
							break;
						case 2:
							ParamID= "0d";
							// Enabled features add bits: code 1, card 2, netcode 4. Code and
							// netcode together give 5; all three give 7.
							int Feature_Mask=0;
							if (down.locks[i].is_code_enabled){
								Feature_Mask = Feature_Mask+1;	
							}
							if (down.locks[i].is_card_enabled){
								Feature_Mask = Feature_Mask+2;	
							}
							if (down.locks[i].is_netcode_enabled){
								Feature_Mask = Feature_Mask+4;	
							}
							byte[] bytes1=new byte[1];
							bytes1[0]=(byte) Feature_Mask;
							Value_Byte = bytes1;
							get_tbModalParam.Value_Str = String_Byte.bytArrayToHex(Value_Byte);
							ComeSync = ParamSync_Flag(down, down.locks[i].DID, ParamID);
							break;
						case 3:
							ParamID= "0f";
							// day_lock_out is stored as received and its ComeSync is always empty.
							get_tbModalParam.Value_Str = down.locks[i].day_lock_out;
							Value_Byte = String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
							ComeSync = "";
							break;
						case 4:
							ParamID= "11";
							get_tbModalParam.Value_Str = down.locks[i].touch_ignore_prefix;
							Value_Byte = String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
							ComeSync = ParamSync_Flag(down, down.locks[i].DID, ParamID);
							break;
						case 5:
							ParamID= "13";
							get_tbModalParam.Value_Str = down.locks[i].touch_random_digits;
							Value_Byte = String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
							ComeSync = ParamSync_Flag(down, down.locks[i].DID, ParamID);
							break;
						case 6:
							ParamID= "25";
							get_tbModalParam.Value_Str = down.locks[i].code_free_mode;
							Value_Byte = String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
							// An empty code-free value skips both converters. A 16-byte value is
							// masked through AccessRight.AR_Portion_mask; any other length goes
							// through AccessRight_4byte.AR_Portion with the lock DID.
							if (!get_tbModalParam.Value_Str.equals("")){
								if (Value_Byte.length == 16){
									Value_Byte = new AccessRight(mContext).AR_Portion_mask(Value_Byte);
								}else{
									Value_Byte = new AccessRight_4byte().AR_Portion(get_tbDeviceList.DID_Str, "", Value_Byte);
								}
								ComeSync = ParamSync_Flag(down, down.locks[i].DID, ParamID);
							}else{
								ComeSync = "";
							}
							break;
						case 7:
							ParamID= "28";
							// keypad_illum "28" sets no Value_Str and no sync flag for this
							// parameter. Otherwise the type is 01 for "proximity", 02 for
							// "pressing" and 00 for anything else. Start and end hours follow,
							// one byte each, as the illumination page reads them: "proximity",
							// 7, 22 gives bytes 01 07 16.
							if(! down.locks[i].keypad_illum.equals("28")){
								String IllumType="00";
								String s_Start="";
								String s_end="";
								if (down.locks[i].keypad_illum.equals("proximity")){
									IllumType = "01";
								}else if(down.locks[i].keypad_illum.equals("pressing")){
									IllumType = "02";	
								}										
								s_Start  = Integer.toHexString(down.locks[i].keypad_illum_start);
								if (s_Start.length()==1){
									s_Start = "0"+s_Start;
								}
								s_end  = Integer.toHexString(down.locks[i].keypad_illum_end);
								if (s_end.length()==1){
									s_end = "0"+s_end;
								}
								get_tbModalParam.Value_Str = IllumType + s_Start + s_end; 
								Value_Byte = String_Byte.HextoByteArray(get_tbModalParam.Value_Str);											

								ComeSync = ParamSync_Flag(down, down.locks[i].DID, ParamID);
							}else{
								ParamID = "28";
								ComeSync = "";
							}																					
							break;
						case 8:
							ParamID= "2c";
							if(down.locks[i].is_cancelling_emergency_open){
								get_tbModalParam.Value_Str = "01";
							}else{
								get_tbModalParam.Value_Str = "00";
							}
							Value_Byte = String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
							ComeSync = "";
							break;
						case 9:
							ParamID= "30";								
							if(down.locks[i].is_locking_status_led_enabled){
								get_tbModalParam.Value_Str = "01";
							}else{
								get_tbModalParam.Value_Str = "00";
							}
							Value_Byte = String_Byte.HextoByteArray(get_tbModalParam.Value_Str);		
							ComeSync = ParamSync_Flag(down, down.locks[i].DID, ParamID);
							break;	
						case 10:
							ParamID= "31";								
							if(down.locks[i].is_lock_down_enabled){
								get_tbModalParam.Value_Str = "01";
							}else{
								get_tbModalParam.Value_Str = "00";
							}
							Value_Byte = String_Byte.HextoByteArray(get_tbModalParam.Value_Str);		
							ComeSync = ParamSync_Flag(down, down.locks[i].DID, ParamID);
							break;	
						case 11:
							ParamID= "33";

							// The two DST flags map to four values: default and off 0, default and
							// on 1, custom and off 2, custom and on 3. The value is written to the
							// device row, not to this parameter row.
							if(down.locks[i].dst_use_default && (!down.locks[i].dst_enable)){
								get_tbDeviceList.DST_Enable = "0";
							}
							if (down.locks[i].dst_use_default && down.locks[i].dst_enable){
								get_tbDeviceList.DST_Enable = "1";
							}
							if (!down.locks[i].dst_use_default && !down.locks[i].dst_enable){
								get_tbDeviceList.DST_Enable = "2";
							}	
							if (!down.locks[i].dst_use_default && down.locks[i].dst_enable){
								get_tbDeviceList.DST_Enable = "3";
							}
							
							String DST_Start_Month= Integer.toString(down.locks[i].dst_start_month);
							String DST_Start_Day= Integer.toString(down.locks[i].dst_start_day);
							String DST_End_Month= Integer.toString(down.locks[i].dst_end_month);
							String DST_End_Day= Integer.toString(down.locks[i].dst_end_day);
							int DST_Start_Hour= down.locks[i].dst_start_hour;
							String ThisYear = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
							// Start and end dates are taken in the current year and parsed to
							// local midnight in seconds; text the format cannot parse throws
							// ParseException into the catch, and this parameter row is still added
							// with none of its fields filled.
							int dst_start_second = (int)(dateFormat.parse(ThisYear+"/"+ DST_Start_Month+ "/"+ DST_Start_Day).getTime()/1000);
							int dst_end_second = (int)(dateFormat.parse(ThisYear+"/"+ DST_End_Month+ "/"+ DST_End_Day).getTime()/1000);
							byte[] Start_byte = String_Byte.IntToBytes(dst_start_second);
							byte[] End_byte = String_Byte.IntToBytes(dst_end_second);
							// hour byte, then 4-byte start and 4-byte end timestamps
							Value_Byte = new byte[9];
							Value_Byte[0] = (byte)DST_Start_Hour;
							for (int k1=0;k1<4;k1++){
								Value_Byte[k1+1] = Start_byte[k1];
							}
							for (int k1=0;k1<4;k1++){
								Value_Byte[k1+5] = End_byte[k1];
							}
							get_tbModalParam.Value_Str = String_Byte.bytArrayToHex(Value_Byte);
							ComeSync = ParamSync_Flag(down, down.locks[i].DID, ParamID);
							break;
						case 12:
							ParamID= "40";
							// bytes was declared in case 1 and shares the switch block's scope, so
							// later cases reassign it instead of declaring a new variable.
							bytes=new byte[1];
							bytes[0]= (byte)down.locks[i].netcode_grace_period;
							get_tbModalParam.Value_Str = String_Byte.bytArrayToHex(bytes);
							Value_Byte = String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
							ComeSync = ParamSync_Flag(down, down.locks[i].DID, ParamID);
							break;
						case 13:
							ParamID= "45";
							bytes=new byte[1];
							// rem_sensors is cut to one byte in the same way as the grace period
							// above.
							bytes[0]= (byte)down.locks[i].rem_sensors;
							get_tbModalParam.Value_Str = String_Byte.bytArrayToHex(bytes);
							Value_Byte = String_Byte.HextoByteArray(get_tbModalParam.Value_Str);
							ComeSync = ParamSync_Flag(down, down.locks[i].DID, ParamID);
							break;	
						case 14:
							ParamID= "47";								
							if(down.locks[i].netcode_block_previous){
								get_tbModalParam.Value_Str = "01";
							}else{
								get_tbModalParam.Value_Str = "00";
							}
							Value_Byte = String_Byte.HextoByteArray(get_tbModalParam.Value_Str);		
							ComeSync = ParamSync_Flag(down, down.locks[i].DID, ParamID);
							break;	
						case 15:
							ParamID= "4c";								
							if(down.locks[i].is_first_man_in){
								get_tbModalParam.Value_Str = "01";
							}else{
								get_tbModalParam.Value_Str = "00";
							}
							Value_Byte = String_Byte.HextoByteArray(get_tbModalParam.Value_Str);		
							ComeSync = ParamSync_Flag(down, down.locks[i].DID, ParamID);
							break;	
					}
					byte[] ParamID_byte = String_Byte.HextoByteArray(ParamID);
					get_tbModalParam.DID_Str = down.locks[i].DID;
					get_tbModalParam.CustomerID_Str = SubCustomerLine;
					get_tbModalParam.ModalID_Str = TypeLine;
					get_tbModalParam.Value = Value_Byte;
					get_tbModalParam.ParamID = ParamID_byte;
					get_tbModalParam.ParamID_Str = ParamID;
					get_tbModalParam.ParamSync= ComeSync;
				}catch(Exception e){
					new LogException(e);


				}										
				Convert_collect.get_DownCollectList.tbModalParam.add(get_tbModalParam);
			}
		}
		file_stream.writeText_continue("Info1", "sign.txt", "final " + 
				MyApp.mSDF_min.format(new java.util.Date(Calendar.getInstance().getTimeInMillis()))+ "\n", true);
	}

	/**
	 * Builds a client row for down.clients[i], using GetClientInfo on that client's lock. With
	 * "-1" every client entry of the lock is stored, together with a tbNewSeqNO row; with any
	 * other value only the entry whose FID is the user's own is stored, with Administrator "Y". On
	 * both paths an account with the client's FID, when one exists, supplies names, type and
	 * email.
	 */
	private void ConvertClientList( BackupDownloader down, int i) {

		String mFID = Infos.singleton(mContext).getFid();
		get_tbClientList.DID_Str = down.clients[i].auto_DID;
		get_tbClientList.DID = String_Byte.HextoByteArray(get_tbClientList.DID_Str);
		ArrayList<String> client_info = ConvertMap.GetClientInfo(get_tbClientList.DID_Str,  mFID, down); 
		// A client row of a lock that the user neither administers nor is a client of gives "-2",
		// and no row is stored for it.
		int ClientIndex = Integer.parseInt(client_info.get(0));
		if (ClientIndex==-1) {
			// DN comes from the first lock with the same DID and stays unset when no lock matches.
			int LockIndex = -1;
			for (int k=0; k< down.locks.length; k++) {
				if (down.locks[k].DID.equals(get_tbClientList.DID_Str)) {
					LockIndex = k;	
					break;
				}
			}
			if (LockIndex>-1) {
				get_tbClientList.DN =  down.locks[LockIndex].name;
			} 
			get_tbClientList.FID =  String_Byte.HextoByteArray(down.clients[i].auto_FID);
			get_tbClientList.FID_Str =  down.clients[i].auto_FID;
			int user_index = -1;
			for (int k=0; k< down.accounts.length; k++){
				if (down.accounts[k].FID.equals(get_tbClientList.FID_Str)) {
					user_index = k;	
					break;
				}
			}
			if (user_index >-1){
				// The name is cut or zero-padded to 16 bytes before trimming, and trim also strips
				// the padding zeros: "Ann" gives 3 bytes plus 13 zeros and comes back as "Ann".
				byte[] user_name_byte = Arrays.copyOf(down.accounts[user_index].name.getBytes(), 16);
				get_tbClientList.UserName = new String(user_name_byte);
				get_tbClientList.UserName = get_tbClientList.UserName.trim();
				if (down.accounts[user_index].nick_name !=null) {
					get_tbClientList.NickNM = down.accounts[user_index].nick_name.trim();
				}else {
					get_tbClientList.NickNM = "";
				}
				get_tbClientList.IsCard = ConvertMap.ClientType(down.accounts[user_index].type);
				get_tbClientList.Email = down.accounts[user_index].email;
			}
			// Each client on this path also gets a sequence-number row, built before the property
			// scan below.
			get_tbNewSeqNO = new tbNewSeqNO(mContext);
			ConvertNewSeqNO( down, i);
			// For property rows of this lock and this client, "is_suspended" sets SuspendSync and
			// "dec_access_right" sets AR_TimeStamp in seconds and AccessSync, then ends the scan,
			// so an "is_suspended" row listed after it is not read.
			for (int k=0; k< down.propertyInfos.length; k++){
				if (down.propertyInfos[k].instance_id.equals(get_tbClientList.DID_Str)){
					if (down.propertyInfos[k].instance_id_2.equals(get_tbClientList.FID_Str)){
						if (down.propertyInfos[k].property_name.equals("is_suspended")){
							if  (down.propertyInfos[k].require_sync_to_user){
								get_tbClientList.SuspendSync = "1";
							}else{
								get_tbClientList.SuspendSync="0";
							}
						}else if (down.propertyInfos[k].property_name.equals("dec_access_right")){
							get_tbClientList.AR_TimeStamp = (int)(down.propertyInfos[k].modified_in_millis/1000L);

							if  (down.propertyInfos[k].require_sync_to_user){
								get_tbClientList.AccessSync = "1";
							}else{
								get_tbClientList.AccessSync = "0";
							}
							break;
						}
					}
				}
			}
			get_tbClientList.ClientStatus = ConvertMap.getClientStatus(down.clients[i].state);
			// A client without a serial gets "ffff" and takes status and PIN from its account,
			// reading down.accounts[user_index] without the bounds check used above, so an account
			// with this FID must exist here. Types other than 1 and 2 keep the status from
			// getClientStatus.
			if (down.clients[i].DID_FID_SN==null || down.clients[i].DID_FID_SN.equals("")){
				get_tbClientList.SN_Str = "ffff";
				if (down.accounts[user_index].type == 1){
					get_tbClientList.ClientStatus = "C";
				}else if (down.accounts[user_index].type == 2){
					get_tbClientList.ClientStatus = "KnownCard";
				}
				get_tbClientList.PIN = down.accounts[user_index].code;
			}else{
				get_tbClientList.SN_Str = down.clients[i].DID_FID_SN;	
			}
			get_tbClientList.UserID = String_Byte.HextoByteArray(down.clients[i].DID_FID_SN);			
			// The cast to long happens before multiplying, so values beyond the int millisecond
			// range still convert: 3000000 seconds gives 3000000000.
			long Long_JoinTime =  (long)down.clients[i].create_date*1000L;
			get_tbClientList.JoinTime = Long.toString(Long_JoinTime);
			get_tbClientList.PhoneNM = "";
			get_tbClientList.ForceEnablePIN = "";
			get_tbClientList.FPIN_Sync = "0";
			if (down.clients[i].is_suspended){
				get_tbClientList.SuspendFlag = "1";
			}else{
				get_tbClientList.SuspendFlag = "";
			} 
			get_tbClientList.AR_Type = Integer.toString(down.clients[i].type);
			get_tbClientList.NotifyFlag = "1";
			get_tbClientList.UnRead = "1";
			get_tbClientList.DuplicateNM = "";
			get_tbClientList.SetEvent = "1";
			// The encrypted access right is kept as temp_Credential only when it is non-empty.
			if (!down.clients[i].enc_access_right.equals("")){
				get_tbClientList.temp_Credential = String_Byte.HextoByteArray(down.clients[i].enc_access_right);
			}
			Convert_collect.get_DownCollectList.tbClientList.add(get_tbClientList);
		}else {
			// On this path only the client entry whose FID is the user's own becomes a row;
			// entries of other users on the lock are dropped.
			if (mFID.equals(down.clients[i].auto_FID)){
				get_tbClientList.FID =  String_Byte.HextoByteArray(mFID);
				get_tbClientList.FID_Str =  mFID;
				int user_index = -1;
				for (int k=0; k< down.accounts.length; k++){
					if (down.accounts[k].FID.equals(get_tbClientList.FID_Str)) {
						user_index = k;	
						break;
					}
				}
				if (user_index >-1){
					// This path trims the account name without the 16-byte cut used on the other
					// path.
					get_tbClientList.UserName = down.accounts[user_index].name.trim();
					if (down.accounts[user_index].nick_name !=null) {
						get_tbClientList.NickNM = down.accounts[user_index].nick_name.trim();
					}else {
						get_tbClientList.NickNM = "";
					}
					get_tbClientList.IsCard = ConvertMap.ClientType(down.accounts[user_index].type);
					get_tbClientList.Email = down.accounts[user_index].email;
				}			
				int Compare_SN = 0;
				for (int k=0; k<down.propertyInfos.length; k++){
					if (down.propertyInfos[k].instance_id.equals(get_tbDeviceList.DID_Str)){
						if (down.propertyInfos[k].property_name.equals("stat")){
							if ((int)(down.propertyInfos[k].modified_in_millis/1000L)>Compare_SN) {
								Compare_SN = (int)(down.propertyInfos[k].modified_in_millis/1000L);
							}
						}
						if (down.propertyInfos[k].property_name.equals("is_suspended")){
							if ((int)(down.propertyInfos[k].modified_in_millis/1000L)>Compare_SN) {
								Compare_SN = (int)(down.propertyInfos[k].modified_in_millis/1000L);
							} 										
						} 
						if (down.propertyInfos[k].property_name.equals("dec_access_right")){
							if ((int)(down.propertyInfos[k].modified_in_millis/1000L)>Compare_SN) {
								Compare_SN = (int)(down.propertyInfos[k].modified_in_millis/1000L);
							} 										
						} 			
					}
				}			
				if (down.clients[i].DID_FID_SN.equals("")) {
					get_tbClientList.UserID = new byte[2];
					get_tbClientList.UserID[0] = (byte)255;
					get_tbClientList.UserID[1] = (byte)255;	
					get_tbClientList.SN_Str = String_Byte.bytArrayToHex(get_tbClientList.UserID);					
				}else {
					get_tbClientList.SN_Str = down.clients[i].DID_FID_SN;				
				}
				get_tbClientList.UserID = String_Byte.HextoByteArray(down.clients[i].DID_FID_SN);
				get_tbClientList.PIN = "";
				long Long_JoinTime =  (long)down.clients[i].create_date*1000L;
				get_tbClientList.JoinTime = Long.toString(Long_JoinTime);
				get_tbClientList.PhoneNM = "";
				get_tbClientList.ForceEnablePIN = "";
				get_tbClientList.FPIN_Sync = "0";
				// AccessSync follows the client's update_access_right, as "1" or "".
				if (down.clients[i].update_access_right){
					get_tbClientList.AccessSync = "1";
				}else{
					get_tbClientList.AccessSync = "";
				}
				
				if (down.clients[i].is_suspended){
					get_tbClientList.SuspendFlag = "1";
				}else{
					get_tbClientList.SuspendFlag = "";
				} 
				get_tbClientList.ClientStatus = ConvertMap.getClientStatus(down.clients[i].state);
				
				if (get_tbClientList.ClientStatus.equals("F") ){
					
				}
				get_tbClientList.AR_Type = Integer.toString(down.clients[i].type);
				get_tbClientList.NotifyFlag = "1";
				get_tbClientList.UnRead = "1";
				get_tbClientList.DuplicateNM = "";
				get_tbClientList.SetEvent = "1";
				// Rows from this path are marked with Administrator "Y".
				get_tbClientList.Administrator="Y";

				if (!down.clients[i].enc_access_right.equals("")){
				}				
				Convert_collect.get_DownCollectList.tbClientList.add(get_tbClientList);
			}				
		}
	}
	
	/**
	 * One delete-list row per account: FID, email, a name cut to 16 bytes as in ConvertClientList,
	 * type as text, and the DID of the first client entry with the same FID. An account with no
	 * client entry keeps DID_Str unset, and NickNM is set only for a non-empty nick name.
	 */
	private void ConvertDeleteList( BackupDownloader down, int d) {
		get_tbDeleteList.FID_Str = down.accounts[d].FID;
		get_tbDeleteList.DelEmail = down.accounts[d].email;
		byte[] user_name_byte = Arrays.copyOf(down.accounts[d].name.getBytes(), 16);
		get_tbDeleteList.UserName = new String(user_name_byte);
		get_tbDeleteList.UserName = get_tbDeleteList.UserName.trim();
		if (down.accounts[d].nick_name !=null && !down.accounts[d].nick_name.equals("")) {
			get_tbDeleteList.NickNM = down.accounts[d].nick_name.trim();
		}
		get_tbDeleteList.ClientType = Integer.toString(down.accounts[d].type);	
		for (int k=0; k< down.clients.length; k++){
			if (get_tbDeleteList.FID_Str.equals(down.clients[k].auto_FID)) {
				get_tbDeleteList.DID_Str = down.clients[k].auto_DID;
				break;
			}
		}
		Convert_collect.get_DownCollectList.tbDeleteList.add(get_tbDeleteList);
	}
	
	/**
	 * Writes the login and parameter flags into tbParam. When the login state is "3", message 78
	 * is sent to the MyHandler singleton and LoginOK runs before any write. The parameter block
	 * uses only down.params[0]; a null or empty array gives "0" flags and an empty SecretKey.
	 */
	private static void ConvertParam( BackupDownloader down) {
		if (Infos.singleton().getLogin()!=null && Infos.singleton().getLogin().equals("3")) {
			Message msg = new Message();
			msg.what = 78;
			QuaretorMain_1.mMsg = MyHandler.getInstance();
			QuaretorMain_1.mMsg.sendMessage(msg);
			RegisterValidateController_1.LoginOK();
		}
		
		ContentValues values = new ContentValues();
		values.put("IsLogin", "1");
		values.put("CloudCentric", "0");
		values.put("BackupNO", "0");	
		values.put("Email", MyApp.register_email);		
		values.put("IsPassword", "1");	
		values.put("IsBackup", "1");	
		if (down.params!=null && down.params.length>0) {
			if (down.params[0].is_lock_list_tutorial_showed) {
				values.put("TutorialShow", "1");	
			}else {
				values.put("TutorialShow", "0");
			}
			if (down.params[0].maker_channel_access_denied) {
				values.put("IFTTT_Denied", "1");	
			}else {
				values.put("IFTTT_Denied", "0");
			}
			if (down.params[0].maker_channel_self_unlocking) {
				values.put("IFTTT_Lock", "1");	
			}else {
				values.put("IFTTT_Lock", "0");
			}
			values.put("SecretKey", down.params[0].maker_channel_key);	
			if (down.params[0].upload_diagnosis_logs) {
				values.put("DiagnosisLog", "1");
			}else {
				values.put("DiagnosisLog", "0");
			}
		}else {
			values.put("TutorialShow", "0");
			values.put("IFTTT_Denied", "0");
			values.put("IFTTT_Lock", "0");
			values.put("SecretKey", "");
			values.put("DiagnosisLog", "0");	
		}
		
		Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, values, "tbParam");
		
		// CloudCentric is first written as "0" with the other values, then set to "1" by this
		// second update, which is the value left in tbParam.
		ContentValues values1 = new ContentValues();
		values1.put("CloudCentric", "1");	
		file_stream.writeText_continue("Info1", "Param.txt", "CloudCentric: " + 
				"\n", true);									
		Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, values1, "tbParam");
	}
	/**
	 * Fills get_tbLog from down.logs[i]: event, time, FID, serial, initiator and a display name.
	 */
	private void ConvertLog( BackupDownloader down, int i) {
		get_tbLog.Adjust_Flag = down.logs[i].adjust_flag;
		get_tbLog.DID_Str= down.logs[i].auto_DID;
		get_tbLog.DID= String_Byte.HextoByteArray(get_tbLog.DID_Str);
		get_tbLog.Event= down.logs[i].event;
		// The hex time is read as seconds; multiplying by the long 1000L keeps the millisecond
		// value in long arithmetic.
		int Seconds= (int) String_Byte.BytesToInt(String_Byte.HextoByteArray(down.logs[i].time));
		long EventT = Seconds* 1000L;
		get_tbLog.EventTime = Long.toString(EventT);
		get_tbLog.FID_Str= down.logs[i].FID ;
		try {
			// A serial of "0" is stored as -1; otherwise the hex bytes are read as an integer, and
			// a conversion failure is logged with LogSN left unchanged.
			if (down.logs[i].SN.equals("0")) {
				get_tbLog.LogSN= -1;
			}
			else {
				byte[] lock_sn_byte = String_Byte.HextoByteArray(down.logs[i].SN);
				get_tbLog.LogSN= (int) String_Byte.BytesToInt(lock_sn_byte);
			}
		}catch(Exception e){
			new LogException(e);

		}
		
		// Names come from the tbClientList stored in phase one; when no row matches, the first
		// account with the same FID supplies them, and with no account either they stay unset.
		Cursor cursor = Infos.singleton().W_db_Open("Run", "select UserName, NickNM from tbClientList where FID_Str= ?", 
				new String[]{get_tbLog.FID_Str}, mContext, true, null, "");
		if (cursor.getCount() <=0 ) {
			for (int k=0; k<down.accounts.length; k++) {
				if (get_tbLog.FID_Str.equals(down.accounts[k].FID)) {
					get_tbLog.UserNM = down.accounts[k].name.trim();
					if (down.accounts[k].nick_name !=null) {
						get_tbLog.NickNM = down.accounts[k].nick_name.trim();
					}
					break;
				}
			}
		}else {
			cursor.moveToFirst();
			get_tbLog.UserNM = cursor.getString(0);
			get_tbLog.NickNM = cursor.getString(1);
		}		
		// Only the event's low byte is used, so an event above 127 becomes negative. For events 60
		// and 61 with additional data, the first four bytes of that data, read as a number,
		// replace the name from NoNameLog. Both UserNM and NickNM end as this display name.
		byte[] Event = new byte[4];
		Event[3] = (byte)get_tbLog.Event; 
		String LogName = NewShowUI.NoNameLog(Event[3], get_tbLog.UserNM);   
		get_tbLog.additional_data = down.logs[i].additional_data;
		if (get_tbLog.additional_data !=null && !get_tbLog.additional_data.equals("")) {
			if (Event[3] == 60 || Event[3] == 61) {
				byte[] _time = String_Byte.HextoByteArray(get_tbLog.additional_data);
				long _unplug_time = String_Byte.BytesToInt(new byte[]{_time[0], _time[1], _time[2], _time[3]});
				LogName= Long.toString(_unplug_time);
			}
		}
		get_tbLog.UserNM=LogName;
		get_tbLog.NickNM=LogName;			
		get_tbLog.initiator = down.logs[i].initiator;
		cursor.close();		
	}
         
	/**
	 * For gateway i, adds one row per Wi-Fi entry with status 2 linked to this gateway, each
	 * carrying that entry's lock DID, and then always one more row without a DID that holds the
	 * plan, token, rolling number, SSID and key. A gateway with no linked entry still gets that
	 * last row.
	 */
	private void ConvertGatewayList(BackupDownloader down, int i){
		if (down.wifiInfos != null){
			for (int k=0; k<down.wifiInfos.length; k++){
				// Wi-Fi entries with a null gateway_id are skipped.
				if (down.wifiInfos[k].gateway_id != null) {
					if (down.wifiInfos[k].status == 2){				
						if (down.wifiInfos[k].gateway_id.equals(down.wifiGateways[i].device_id)){
							get_tbGatewayList = new tbGatewayList(mContext);
							get_tbGatewayList.GatewayID = down.wifiGateways[i].device_id;
							get_tbGatewayList.MACID = down.wifiGateways[i].mac_address;
							get_tbGatewayList.GatewayModel = down.wifiGateways[i].model_name;
							get_tbGatewayList.GatewayNM = down.wifiGateways[i].name;
							get_tbGatewayList.Code_Ver = down.wifiGateways[i].code_version;
							get_tbGatewayList.FW_Ver = down.wifiGateways[i].firmware_version;
			
							get_tbGatewayList.DID_Str = down.wifiInfos[k].auto_DID;
							Convert_collect.get_DownCollectList.tbGatewayList.add(get_tbGatewayList);
						}
					}
				}
			}
		}
		get_tbGatewayList = new tbGatewayList(mContext);
		get_tbGatewayList.GatewayID = down.wifiGateways[i].device_id;
		get_tbGatewayList.MACID = down.wifiGateways[i].mac_address;
		get_tbGatewayList.GatewayModel = down.wifiGateways[i].model_name;
		get_tbGatewayList.GatewayNM = down.wifiGateways[i].name;
		get_tbGatewayList.Code_Ver = down.wifiGateways[i].code_version;
		get_tbGatewayList.PlainID = down.wifiGateways[i].plan_id;
		get_tbGatewayList.Token = down.wifiGateways[i].enroll_token;
		get_tbGatewayList.FW_Ver = down.wifiGateways[i].firmware_version;
		get_tbGatewayList.GW_Rolling = down.wifiGateways[i].roll;
		get_tbGatewayList.SSID = down.wifiGateways[i].ssid;
		// A key that fails to convert is logged and the gateway row is added without it.
		try {
			get_tbGatewayList.APP_MAC_Key = String_Byte.HextoByteArray(down.wifiGateways[i].FID_MAC_Key);
		}catch(Exception e){
			new LogException(e);


		}
		Convert_collect.get_DownCollectList.tbGatewayList.add(get_tbGatewayList);

	}
	/**
	 * Writes the user's FID as bytes and the user name into tbSecurity.
	 */
	private void ConvertSecurity(BackupDownloader down){
		ContentValues values = new ContentValues();
		byte[] FID_byte = String_Byte.HextoByteArray(Infos.singleton(mContext).getFid());
		values.put("FID", FID_byte);
		values.put("UserName", Infos.singleton(mContext).getUserName());		
		Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, values, "tbSecurity");
	}
	/**
	 * Builds a temporary-key row for down.tempKeys[i] with the user's FID, the key's DID and
	 * serial, and the rolling number Infos holds for that DID.
	 */
	private void ConvertTID_Key(BackupDownloader down, int i){
		get_tbPRC_TID.FID =  String_Byte.HextoByteArray(Infos.singleton(mContext).getFid());
		get_tbPRC_TID.DID_Str = down.tempKeys[i].auto_DID;
		get_tbPRC_TID.DID = String_Byte.HextoByteArray(get_tbPRC_TID.DID_Str);
		get_tbPRC_TID.SN_Str = down.tempKeys[i].DID_TID_SN;
		get_tbPRC_TID.TID_SN = String_Byte.HextoByteArray(get_tbPRC_TID.SN_Str);
		get_tbPRC_TID.RollingNO = Infos.singleton(mContext).getClientRolling(get_tbPRC_TID.DID_Str);
		
		byte[] DID_FID_Key=null;
		try{
			DID_FID_Key = Infos.singleton(mContext).getDID_FID_Key(get_tbPRC_TID.DID_Str);
		}catch (Exception e) {
			new LogException(e);
		}
		// RandomKey is a 16-byte array left at zero.
		get_tbPRC_TID.RandomKey = new byte[16];
		// The stored key is the lock's DID_FID_Key encrypted with DID_TID_Key as the key, cut to
		// 16 bytes; when no DID_FID_Key is found, or the lookup throws, no row is added.
		if (DID_FID_Key != null) {
			byte[] DID_TID_Key = String_Byte.HextoByteArray(down.tempKeys[i].DID_TID_Key);
			get_tbPRC_TID.SDID_TID_Key = NDKactivity.CallAesEncrypt(DID_TID_Key, DID_FID_Key);
			get_tbPRC_TID.SDID_TID_Key = Arrays.copyOf(get_tbPRC_TID.SDID_TID_Key, 16);
			Convert_collect.get_DownCollectList.tbPRC_TID.add(get_tbPRC_TID);
		}
	}
	/**
	 * Adds a row only when the first admins entry for the lock has another FID and the current
	 * user has a client entry on that lock. With an empty DID_FID_Key, the credential and
	 * DID_TID_Key are stored as received and Admin_Client is "C". With a DID_FID_Key and a
	 * DID_TID_Key, the credential is stored, and the row marked as an update once stored.
	 */
	private void ConvertTID_Key_Client(BackupDownloader down, int i){
		String DID = down.locks[i].DID;
		String FID = Infos.singleton().getFid();
		boolean Admin = false;
		for (int k=0; k< down.admins.length; k++){
			if (down.admins[k].auto_DID.equals(DID)){
				if (! down.admins[k].auto_FID.equals(FID)){
					Admin = true;
				}
				break;
			}
		}
		// The client search needs both the lock DID and the user's FID; the first such entry is
		// used.
		int ClientIndex= -1;
		for (int k=0; k< down.clients.length; k++){
			if (down.clients[k].auto_DID.equals(DID)){
				if (down.clients[k].auto_FID.equals(FID)){
					ClientIndex = k;
					break;
				}
			}
		}
		if (Admin){
			if (ClientIndex > -1){
				get_tbPRC_TID.FID =  String_Byte.HextoByteArray(FID);
				get_tbPRC_TID.DID_Str = down.clients[ClientIndex].auto_DID;
				get_tbPRC_TID.DID = String_Byte.HextoByteArray(get_tbPRC_TID.DID_Str);
				get_tbPRC_TID.SN_Str = down.clients[ClientIndex].DID_FID_SN;
				get_tbPRC_TID.TID_SN = String_Byte.HextoByteArray(get_tbPRC_TID.SN_Str);
				// The rolling number comes from Infos for the DID, as in ConvertTID_Key.
				get_tbPRC_TID.RollingNO = Infos.singleton(mContext).getClientRolling(get_tbPRC_TID.DID_Str);

				boolean Admin_client= false;
				if (down.clients[ClientIndex].auto_FID.equals(Infos.singleton(mContext).getFid())){
					if (down.clients[ClientIndex].DID_FID_Key.equals("")){
						get_tbPRC_TID.Credential = String_Byte.HextoByteArray(down.clients[ClientIndex].enc_access_right);
						get_tbPRC_TID.SDID_TID_Key = String_Byte.HextoByteArray(down.clients[ClientIndex].DID_TID_Key);
						Admin_client = true;
					} else if (!"".equals(down.clients[ClientIndex].DID_TID_Key)) {
						// registered, and her admin has sent her a credential since (under a TID): it updates her right
						get_tbPRC_TID.Credential = String_Byte.HextoByteArray(down.clients[ClientIndex].enc_access_right);
					}
					// An entry with a DID_FID_Key and an empty DID_TID_Key still gets a row, with
					// Admin_Client "" and no Credential.
					if (Admin_client){
						get_tbPRC_TID.Admin_Client = "C";
					}else{
						get_tbPRC_TID.Admin_Client = "";
					}
				}
				Convert_collect.get_DownCollectList.tbPRC_TID.add(get_tbPRC_TID);
			}
		}
	}
	/**
	 * Builds a sequence row for the lock of down.clients[i], with that lock's rolling number when
	 * a lock matches.
	 */
	private void ConvertNewSeqNO( BackupDownloader down, int i) {
		get_tbNewSeqNO.DID_Str = down.clients[i].auto_DID;
		for (int k=0; k< down.locks.length; k++){
			if (get_tbNewSeqNO.DID_Str.equals(down.locks[k].DID)){
				get_tbNewSeqNO.RollingNO =down.locks[k].roll;	
				break;
			}
		}
		// The scan reads property rows whose instance_id and instance_id_2 are both the user's
		// FID. SeqNO is the newest of their "stat" and "is_suspended" times in seconds,
		// AR_TimeStamp the "dec_access_right" time, and the scan stops after three matching rows,
		// counted by row rather than by name. For "stat" at 8000 ms and "is_suspended" at 9500 ms,
		// SeqNO is 9.
		int Compare_SN = 0;
		int count = 0;
		for (int k=0; k<down.propertyInfos.length; k++){
			if (down.propertyInfos[k].instance_id.equals(Infos.singleton(mContext).getFid())){
				if (down.propertyInfos[k].instance_id_2.equals(Infos.singleton(mContext).getFid())){
					if (down.propertyInfos[k].property_name.equals("stat")){
						if ((int)(down.propertyInfos[k].modified_in_millis/1000L)>Compare_SN) {
							Compare_SN = (int)(down.propertyInfos[k].modified_in_millis/1000L);
						} 
						count = count+1;
					}
					if (down.propertyInfos[k].property_name.equals("is_suspended")){
						if ((int)(down.propertyInfos[k].modified_in_millis/1000L)>Compare_SN) {
							Compare_SN = (int)(down.propertyInfos[k].modified_in_millis/1000L);
						} 	
						count = count+1;
					}
					if (down.propertyInfos[k].property_name.equals("dec_access_right")){
						get_tbNewSeqNO.AR_TimeStamp = (int)(down.propertyInfos[k].modified_in_millis/1000L);
						count = count+1;
					}
					if (count==3){
						break;
					}
				}
			}
		}
		get_tbNewSeqNO.SeqNO = Compare_SN;
		Convert_collect.get_DownCollectList.tbNewSeqNO.add(get_tbNewSeqNO);
	}

	/**
	 * Adds a 16-byte access right only when phase one stored a tbClientList row for the same DID
	 * and FID; that row supplies the serial. AccessStatus follows one_time_used as "1" or "0",
	 * AccessSync is "1" only with update_access_right, and the encrypted right is passed only when
	 * non-empty. AccessRight.UpdateClientAccessText does the conversion itself.
	 */
	private void ConvertAccessRight( BackupDownloader down, int d, tbAccessRight get_tbAccessRight) {	
		get_tbAccessRight.DID_Str = down.clients[d].auto_DID;
		get_tbAccessRight.FID_Str = down.clients[d].auto_FID;
		if (down.clients[d].one_time_used){
			get_tbAccessRight.AccessStatus = "1";
		}else{
			get_tbAccessRight.AccessStatus = "0";
		}
		String Where = "select SN_Str, AccessSync from tbClientList where DID_Str= ? and FID_Str= ?";
		String[] Col = new String[2];
		Col[0] = get_tbAccessRight.DID_Str;
		Col[1] = get_tbAccessRight.FID_Str;
		Cursor cursor = Infos.singleton().W_db_Open("Run", Where , Col,  mContext, true, null, "");
		if (cursor.getCount()>0){
			cursor.moveToFirst();
			byte[] SN = String_Byte.HextoByteArray(cursor.getString(0));
			String AccessSync = "";
			if (down.clients[d].update_access_right){
				AccessSync = "1";
			}
			byte[] Dec = String_Byte.HextoByteArray(down.clients[d].dec_access_right);
			byte[] Enc = null;
			if (down.clients[d].enc_access_right != null && !down.clients[d].enc_access_right.equals("")){
				Enc = String_Byte.HextoByteArray(down.clients[d].enc_access_right);
			}
			// DayString is the PrimitiveData of a new AccessData, replaced by "" when null.
			String DayString = new AccessData().PrimitiveData;
			if (DayString==null){DayString ="";}
			AccessRight.UpdateClientAccessText(Dec, Enc, get_tbAccessRight.DID_Str, get_tbAccessRight.FID_Str, SN, DayString, AccessSync);
			Convert_collect.get_DownCollectList.tbAccessRight.add(get_tbAccessRight);
		}		
	}
	/**
	 * Same lookup and flags as ConvertAccessRight for 12- or 40-byte rights: a 12-byte right is
	 * converted with the "kic" profile and any other length with "codelocks". The
	 * tbAccessRight_4byte row for this DID and FID is then updated with the encrypted right, sync
	 * flag, day string and type.
	 */
	private void ConvertAccessRight_4byte( BackupDownloader down, int d, tbAccessRight_4byte get_tbAccessRight, AccessRight_4byte AR_4byte_Converter) {	
		get_tbAccessRight.DID_Str = down.clients[d].auto_DID;
		get_tbAccessRight.FID_Str = down.clients[d].auto_FID;
		if (down.clients[d].one_time_used){
			get_tbAccessRight.AccessStatus = "1";
		}else{
			get_tbAccessRight.AccessStatus = "0";
		}
		String Where = "select SN_Str, AccessSync from tbClientList where DID_Str= ? and FID_Str= ?";
		String[] Col = new String[2];
		Col[0] = get_tbAccessRight.DID_Str;
		Col[1] = get_tbAccessRight.FID_Str;
		Cursor cursor = Infos.singleton().W_db_Open("Run", Where , Col,  mContext, true, null, "");
		if (cursor.getCount()>0){
			cursor.moveToFirst();
			// The stored SN_Str of the client row is turned back into bytes for the converter.
			byte[] SN = String_Byte.HextoByteArray(cursor.getString(0));
			String AccessSync = "1";
			if (! down.clients[d].update_access_right){
				AccessSync = "";
			}
			get_tbAccessRight.AR_Type = Integer.toString(down.clients[d].type);
			byte[] Dec = String_Byte.HextoByteArray(down.clients[d].dec_access_right);
			byte[] Enc = null;
			if (down.clients[d].enc_access_right != null && !down.clients[d].enc_access_right.equals("")){
				Enc = String_Byte.HextoByteArray(down.clients[d].enc_access_right);
			}
			String DayString = new AccessData().PrimitiveData;
			if (DayString==null){DayString ="";}
			if (Dec.length==12){
				AR_4byte_Converter.Byte40ToDB_DownLoad(Dec, get_tbAccessRight.DID_Str, get_tbAccessRight.FID_Str, SN, "kic");
			}else{
				AR_4byte_Converter.Byte40ToDB_DownLoad(Dec, get_tbAccessRight.DID_Str, get_tbAccessRight.FID_Str, SN, "codelocks");
			}
			
			// The update targets the row for this DID and FID after Byte40ToDB_DownLoad has run
			// for the same pair.
			ContentValues values = new ContentValues();
			values.put("TempAccessCode", Enc);
			values.put("Access_Sync", AccessSync);
			values.put("SettingStr", DayString);
			values.put("AR_Type", get_tbAccessRight.AR_Type);
			Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", 
						new String[]{get_tbAccessRight.DID_Str, get_tbAccessRight.FID_Str}, 
						MyApp.mContext, false, values, "tbAccessRight_4byte");
			Convert_collect.get_DownCollectList.tbAccessRight_4byte.add(get_tbAccessRight);

		}		
	}

	/**
	 * Forwards a progress step to the UI. With login state "1" nothing is sent; getLogin() is
	 * called there without a null check, so it must not be null. When LastPhase is set and percent
	 * is 20 nothing is sent either, and every call in this class passes false. Otherwise message
	 * 91 (login "3") or 92 goes to a handler built with percent plus 50, so Show_Msg(8, false)
	 * reports 58.
	 */
	public static void Show_Msg(int percent, boolean LastPhase) {
		LogShow.Log_Show("Auth Check", "Show_Msg getLogin(): " + Infos.singleton(MyApp.mContext).getLogin());
		LogShow.Log_Show("Auth Check", "LastPhase: " + LastPhase);
		LogShow.Log_Show("Auth Check", "Percent: " + Integer.toString(percent) );
		if (Infos.singleton(MyApp.mContext).getLogin().equals("1")){
		}else{
			if (LastPhase && (percent+50) == 70){
			}else{
				Message msg = new Message();
				if (Infos.singleton().getLogin()!=null && Infos.singleton().getLogin().equals("3")) {
					msg.what = 91;
				}else {
					msg.what=92;
				}
				QuaretorMain_1.mMsg = MyHandler.getInstance(percent+50, MyApp.mContext);
				QuaretorMain_1.mMsg.sendMessage(msg);
				 
			}			
		}
		
	}
	/**
	 * Adds a client-list entry for the owner of device row i, passing the row's DID, name and FID,
	 * the user's name from Infos, and fixed values that include the bytes 00 00 and the text "M".
	 * The join time is the matching lock's create_date in milliseconds; the fallback 12345 stays
	 * when no lock matches.
	 */
	private void insertAdminClient(int i, BackupDownloader down){
		byte[] DID = Convert_collect.get_DownCollectList.tbDeviceList.get(i).DID;
		String DID_Str = String_Byte.bytArrayToHex(DID);
		String DeviceNM = Convert_collect.get_DownCollectList.tbDeviceList.get(i).DeviceNM;
		String UserNM = Infos.singleton(mContext).getUserName();
		String FID_Str = Convert_collect.get_DownCollectList.tbDeviceList.get(i).FID_Str;
		byte[] FID =String_Byte.HextoByteArray(FID_Str);
		long JoinD = 12345L;
		for (int k=0; k<down.locks.length; k++){
			if (down.locks[k].DID.equals(DID_Str)){
				JoinD = (long)down.locks[k].create_date*1000L;
				break;
			}
		}
		Infos.singleton().appendClientList(DID, DeviceNM, new byte[]{0x00, 0x00}, UserNM, "1", "", JoinD, "", "", "", "", 
				"", FID, FID_Str, "M", null, null, null, 0L, 0L, "", "", "", "1", 0, "1", "1", "0",
				"tbClientList");
	}
	
	/**
	 * Maps a parameter ID to a property name: 03 channel_mode, 04 is_double_auth, 06 netcode_mode,
	 * 0a auto_locking_delay, 0d feature_selection, 0f day_lock_out, 11 touch_ignore_prefix, 13
	 * touch_random_digits, 25 code_free_mode, 28 keypad_illum, 30 is_locking_status_led_enabled,
	 * 31 is_lock_down_enabled, 33 dst, 40 netcode_grace_period, 45 rem_sensors, 47
	 * netcode_block_previous, 4c is_first_man_in. The first property row of the lock with that
	 * name decides: "1" when require_sync_to_lock is set, otherwise "0", which is also the result
	 * when no row matches.
	 */
	private String ParamSync_Flag(BackupDownloader down, String DID, String Param_id){
		boolean sync = false;
		for (int k=0; k<down.propertyInfos.length; k++){
			if (down.propertyInfos[k].instance_id.equals(DID)){
				if (down.propertyInfos[k].property_name.equals("channel_mode")){
					if (Param_id.equals("03")){
						sync = down.propertyInfos[k].require_sync_to_lock;
						break;
					}
				}else if (down.propertyInfos[k].property_name.equals("is_double_auth")){
					if (Param_id.equals("04")){
						sync = down.propertyInfos[k].require_sync_to_lock;
						break;
					}
				}else if (down.propertyInfos[k].property_name.equals("netcode_mode")){
					if (Param_id.equals("06")){
						sync = down.propertyInfos[k].require_sync_to_lock;
						break;
					}
				}else if (down.propertyInfos[k].property_name.equals("auto_locking_delay")){
					if (Param_id.equals("0a")){
						sync = down.propertyInfos[k].require_sync_to_lock;
						break;
					}
				}else if (down.propertyInfos[k].property_name.equals("feature_selection")){
					if (Param_id.equals("0d")){
						sync = down.propertyInfos[k].require_sync_to_lock;
						break;
					}
				}else if (down.propertyInfos[k].property_name.equals("day_lock_out")){
					if (Param_id.equals("0f")){
						sync = down.propertyInfos[k].require_sync_to_lock;
						break;
					}
				}else if (down.propertyInfos[k].property_name.equals("touch_ignore_prefix")){
					if (Param_id.equals("11")){
						sync = down.propertyInfos[k].require_sync_to_lock;
						break;
					}
				}else if (down.propertyInfos[k].property_name.equals("touch_random_digits")){
					if (Param_id.equals("13")){
						sync = down.propertyInfos[k].require_sync_to_lock;
						break;
					}
				}else if (down.propertyInfos[k].property_name.equals("code_free_mode")){
					if (Param_id.equals("25")){
						sync = down.propertyInfos[k].require_sync_to_lock;
						break;
					}
				}else if (down.propertyInfos[k].property_name.equals("keypad_illum")){
					if (Param_id.equals("28")){
						sync = down.propertyInfos[k].require_sync_to_lock;
						break;
					}
				}else if (down.propertyInfos[k].property_name.equals("is_locking_status_led_enabled")){
					if (Param_id.equals("30")){
						sync = down.propertyInfos[k].require_sync_to_lock;
						break;
					}
				}else if (down.propertyInfos[k].property_name.equals("is_lock_down_enabled")){
					if (Param_id.equals("31")){
						sync = down.propertyInfos[k].require_sync_to_lock;
						break;
					}
				}else if (down.propertyInfos[k].property_name.equals("dst")){
					if (Param_id.equals("33")){
						sync = down.propertyInfos[k].require_sync_to_lock;
						break;
					}
				}else if (down.propertyInfos[k].property_name.equals("netcode_grace_period")){
					if (Param_id.equals("40")){
						sync = down.propertyInfos[k].require_sync_to_lock;
						break;
					}
				}else if (down.propertyInfos[k].property_name.equals("rem_sensors")){
					if (Param_id.equals("45")){
						sync = down.propertyInfos[k].require_sync_to_lock;
						break;
					}
				}else if (down.propertyInfos[k].property_name.equals("netcode_block_previous")){
					if (Param_id.equals("47")){
						sync = down.propertyInfos[k].require_sync_to_lock;
						break;
					}
				}else if (down.propertyInfos[k].property_name.equals("is_first_man_in")){
					if (Param_id.equals("4c")){
						sync = down.propertyInfos[k].require_sync_to_lock;
						break;
					}
				}
			}
		}
		
		if (sync){
			return "1";
		}else{
			return "0";
		}
		
	}

}
