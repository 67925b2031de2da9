/*
 * At process start, loads lock rows from tbDeviceList and gateway rows from tbGatewayList into
 * static parallel-list holders, clears pending GPS unlock marks, restores saved settings, and
 * starts background work: the logging service, alarms, location tracking, the touch-unlock scan
 * and a push-token refresh. Its public static fields serve as app-wide shared state, and mContext
 * is the context every static helper here hands to database and system calls. onCreate must set
 * mContext before those helpers run, and getLock must fill LockMac before ResetData_GPS looks
 * locks up in it. The class also holds the intent extra keys and mode numbers that screens pass to
 * each other.
 */
package com.melrato.ble.quaretor;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.provider.Settings;
import android.widget.EditText;

import quaretor.gps.GPSTracker;
import quaretor.server.time_zone.time_zone_scan;
import quaretor.server.xml.parameter_HardCode;
import quaretor.wifi.comm.ParamList;

import com.google.firebase.iid.FirebaseInstanceId;
import com.melrato.keybutler.ota.Config;
import com.melrato.keybutler.ota.api.SigningApi;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateAccount;
import com.melrato.keybutler.ota.receiver.AlarmReceiver;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.Scramble_Fun;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import nfc.api.GlobalVar;
import nfc.api.Log_Service;
import nfc.api.general_fun.CrashHandler;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class MyApp extends Application
{
	/**
	 * Set in onCreate only when the user is registered and the stored login flag is "1"; otherwise
	 * it stays null.
	 */
	public static Intent intent_gps;
	/**
	 * Replaced whole by getGateway; its four lists are parallel, so index i in each refers to the
	 * same kept tbGatewayList row.
	 */
	public static UserInfoWrapper.nowGateway getGatewayList;
	/**
	 * Replaced whole by getLock; each list gets exactly one entry per tbDeviceList row, so one
	 * index picks the same lock in every list, and code that adds to one list must add to all of
	 * them.
	 */
	public static com.melrato.ble.quaretor.UserInfoWrapper.nowLock LockMac;

	/**
	 * Application context set first thing in onCreate; the static helpers here pass it to database
	 * and system calls, so calling them before onCreate runs would pass null.
	 */
	public static Context mContext;

	public static String Sync_Restart="";
	public static String State_ReStart="";
	public static String StartPairing="";


	//set login email
	public static String register_email="";
	public static String register_nm="";

	//網路請求等待時間顯示
	public static int Wait_Time=30 * 1000;

	/**
	 * MODE_EDIT_USER and MODE_PAIR_SUCCESS both equal 0, so the number alone does not tell which
	 * meaning is meant; the extra key it is stored under decides.
	 */
	public static final int MODE_EDIT_USER = 0;

	public static final int MODE_EDIT_LOCK = 1;

	public static final int MODE_PAIR_SUCCESS = 0;

	public static final String INPUT_MODE = "input_mode";

	public static final String INPUT_ITEM_MODE = "input_item_mode";

	public static final String INPUT_ACTION_MODE = "input_action_mode";

	public static final String OUTPUT_RETURN_HOME = "return_home";

	public static final String Brief_Hide = "BriefingHideHead";	
	
	public static final String AR_Type = "AR_Type";

	public static final String AR_Data = "4byte_AR_Data";

	public static final String AR_Position="4byte_AR_Position";

	/**
	 * Same string as INPUT_MODE and the other *_INPUT_MODE keys, so one Intent can carry only one
	 * of these modes, and a later put overwrites an earlier one.
	 */
	public static final String User_INPUT_MODE = "input_mode";

	public static final int User_MODE_EDIT_USER = 0;

	public static final int User_MODE_EDIT_LOCK = 1;


	public static final String Guest_INPUT_MODE = "input_mode";

	public static final int Guest_MODE_EDIT_LOCK = 1;


	public static final String ListFileter="com.android.list_filter";


	public static final String OnlyText_INPUT_MODE = "input_mode";

	public static final int  OnlyText_MODE_ADD_LOCK_PAIRING = 1;

	public static final int OnlyText_MODE_LEGAL_INFO = 2;

	public static final int OnlyText_MODE_ABOUT_MELRATO = 3;

	public static final int OnlyText_MODE_FW_UPDATE = 4;

	public static final String LogList_INPUT_MODE = "input_mode";

	public static final int LogList_MODE_VIEW_LOG = 0;

	public static final int LogList_MODE_VIEW_LOG_USER = 1;


	public static final String OnlyList_INPUT_MODE = "input_mode";

	public static final int OnlyList_MODE_USER_LIST = 1;

	public static final int OnlyList_MODE_LOCK_LIST = 2;

	public static final int OnlyList_MODE_EDIT_LOCK_LIST = 3;

	public static final int OnlyList_MODE_VIEW_LOGS = 4;

	public static final int OnlyList_MODE_FW_Update = 5;

	public static final int OnlyList_MODE_P2P = 6;

	public static final int OnlyList_MODE_OTA_Lock = 7;

	public static final int OnlyList_MODE_GET_MAIL = 8;

	public static final int OnlyList_MODE_ClaimLock = 9;

	/**
	 * OnlyList mode numbers run 1 to 16 with no repeats; a new mode needs a number not already
	 * taken.
	 */
	public static final int OnlyList_Register=10;

	public static final int OnlyList_IPA_Fob=11;

	public static final int OnlyList_IPA_Password=12;

	public static final int OnlyList_NetCode=13;

	public static final int OnlyList_VariCode=14;

	public static final int OnlyList_MODE_ChooseCard=15;

	public static final int OnlyList_CloneParam=16;

	public static final String Mode_AccessRight="Access_Mode";

	public static final String ACCESS_MODE = "access_mode";

	public static final int ACCESS_RIGHT_UPDATE = 1;

	public static final int ACCESS_RIGHT_IPA=2;

	public static final int ACCESS_RIGHT_P2P=3;

	public static final int ACCESS_RIGHT_OTA_Add=4;

	//ItemClickAction
	public static final int ACTION_MODE_ENTER = 1;

	public static final int ACTION_MODE_DELETE = 2;

	public static final String FW_Version="getFW";

	public static final String Wifi_Param = "Wifi_Param";

	//UI FW_desc修改
	public static final String FW_Desc="FW_Desc";

	public static final String Model_Mfg="Model_Mfg";


	//For GMS push
	public static final String IPA_1st="com.android.IPA_1st";

	public static final String RECI_COAST="com.android.http";
	public static final String tabPageFileter = "com.android.tabPage";
	public static final String FragActivity = "com.android.FragActivity";


	//FormType
	public static final String FormType="form_type";


	//For IPA
	public static final String Command_OTA_IPA="Command_OTA_IPA ";

	//MessageActivity extras
	public static final String MessageActivity_AccessRight = "AccessRight";
	public static final String MessageActivity_Account = "Account";
	public static final String MessageActivity_ClientNM = "ClientNM";
	public static final String MessageActivity_ClientVer = "ClientVer";
	public static final String MessageActivity_CommSN = "CommSN";
	public static final String MessageActivity_CredentialData = "CredentialData";
	public static final String MessageActivity_CredentialStr = "CredentialStr";
	public static final String MessageActivity_DID = "DID";
	public static final String MessageActivity_FID_Str = "FID_Str";
	public static final String MessageActivity_ProtocolVer = "ProtocolVer";
	public static final String MessageActivity_PublicKey = "PublicKey";
	/**
	 * The stored key is the exact string "SeesionKey"; senders and readers must both use this
	 * constant rather than retyping the name.
	 */
	public static final String MessageActivity_SessionKey = "SeesionKey";
	public static final String MessageActivity_UnCredentialData = "UnCredentialData";

	//ParamList
	public static ParamList.Gateway_List getGW_Xml=new ParamList.Gateway_List();
	public static ParamList.Param_List getParam=new ParamList.Param_List();

	public static boolean SupportBLE=true;

	public static int position_index=0;


	public static boolean TestMode = false;


	//Only_Text_Mode
	public static String versionName="";


	public static String ClosePage="";

	//Set OTA PIN
	public static String PIN_IPA="";

	//檢查是否再備份狀態
	public static boolean UnderBackup=false;
	public static boolean UnderBackup_Manual=false;
	public static boolean UnderBackup_Try=false;
	public static boolean IsAutoScan = false;

	//檢查BLE 是否在首頁狀態
	public static boolean BLE_Block=false;
	public static String MyModel="";


	public static final String ChooseClient_Email_MODE = "email_mode";

	//remote control UI
	public static String ModelSelect="";
	public static ArrayList<String> ShowRemoteUI=new ArrayList<String>();


	public static boolean GetCardID=false;

	public static String NowPage="";
	public static String NowState="";
	/**
	 * Holds the value read in InitialVar_Assign with its sign flipped; stays 0 unless that method
	 * finds the user logged in.
	 */
	public static int SetRssiValue=0;

	public static boolean mScanning=true;
	public static boolean block_freshUI=false;

	public static String temp_variable = "";

	//延遲Main畫面適應的PageListSet
	public static String ListPage="";

	public static boolean ShowGW_FW_Done=false;

	//MiFi  RSSI
	public static int tempRssi_Set=0;

	public static boolean IsLogin_Var=false;
	public static boolean IsAppRun=false;
	public static boolean IsFront = false;
	public static boolean IsTableWork_Var = false;
	public static boolean InP2P;

	public static String simNum="";
	public static final int RESULT_RESULT_HOME_HANDLE = 110;

	/**
	 * Filled in onCreate from time_zone_scan.ThisYearDST, called with an empty string argument.
	 */
	public static byte[] nowYearDST;


	public static boolean WriteDebug=false;


	public static boolean temp_leash=false;
	public static int temp_leash_varicode_limit=0;
	public static int temp_leash_OTA_limit=3;
	public static boolean OneLock_Model=false;

	public static final int ITEM_MODE_LOCK = 1;
	public static final int ITEM_MODE_KEY = 2;

	public static final String PureUpdateUI="PureUpdateUI";   //不送FW
	public static final String ChangeForm="ChangeForm";
	/**
	 * SimpleDateFormat keeps internal state while formatting or parsing, so these shared static
	 * formats must not be used by two threads at once.
	 */
	public static SimpleDateFormat mSDF_PureDate = new SimpleDateFormat("yyyy-MM-dd");
	public static SimpleDateFormat mSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static SimpleDateFormat mSDF_min = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	public static SimpleDateFormat mSDF_NoYear = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
	/**
	 * A Handler built with no arguments binds to the Looper of the thread that first initializes
	 * this class, and that thread must already have a Looper.
	 */
	public static Handler handler = new Handler();
	public static Handler handler_event_UI=new Handler();





	public static boolean fromIPA_Page=false;

	public static boolean Koffee_Test = false;

	
	public static boolean CloudAddClient=false;

	
	public static final String CoreDB_PassRegister = "PassRegister";
	
	public static final String LoginInfo_TYPE="LoginInfo_TYPE";     //For GW issue

	public static EditText pairing_nm;

	public static EditText pairing_din;

	public static String BLE_State="";

	//NFC
    public static String mDeviceAddress;
    public static NfcAdapter mAdapter;
    
    /**
     * Starting value given to each lock's TimeCount entry in getLock.
     */
    public static int wait_scan_count=8;



    /**
     * Filled by ResetData_GPS, the touch list with "1" and the GPS list with "0"; both stay null
     * if the device table check fails there.
     */
    public static String[] getAllAutoLock_Touch;
    public static String[] getAllAutoLock_GPS;

	/**
	 * Requires getLock to have filled LockMac first, since each changed row's DID is looked up
	 * there to mirror the new value; a DID absent from LockMac makes indexOf return -1, and the
	 * list set then throws.
	 */
	public static void ResetData_GPS()
	{		
		if(Infos.singleton().IsTableWork("tbDeviceList"))
		{
			// Selects only rows whose IsGPS_Unlock is "5" or "4"; each such row with a non-null
			// value is rewritten to "3" both in the table and in LockMac.GPS_Unlock_SetDB.
			Cursor cursor_gps=Infos.singleton().W_db_Open("Run", "select IsGPS_Unlock, DID_Str from tbDeviceList where IsGPS_Unlock= ? or IsGPS_Unlock= ? "
																,new String[]{"5","4"}, mContext,true, null, "");
			
			cursor_gps.moveToFirst();
			for(int i = 0;i <cursor_gps.getCount();i++)
			{
				if(!(cursor_gps.getString(0)==null)) 
				{
					String setGPS_Unlock=cursor_gps.getString(0);

					//取消設定GPS
					if(setGPS_Unlock!=null && (setGPS_Unlock.equals("") || !setGPS_Unlock.equals("3")))
					{
						setGPS_Unlock="3";
    		    		String DID_Str=(cursor_gps.getString(1));
	    				ContentValues values=new ContentValues();
	    				values.put("IsGPS_Unlock", setGPS_Unlock);
	    				Infos.singleton().W_db_Open("Update", "DID_Str= ? ", new String[]{DID_Str}, mContext, false, values, "tbDeviceList");
	    				int lockIndex=MyApp.LockMac.DID_Str.indexOf(DID_Str);   		    						    							    						    				
	    				//帶入目前狀態
	    				MyApp.LockMac.GPS_Unlock_SetDB.set(lockIndex, setGPS_Unlock);
					}
				}

	            cursor_gps.moveToNext();
			}
	        cursor_gps.close();
	        
	        // Read after the rewrites above, so these queries see the table with those rows
	        // already set to "3".
	        getAllAutoLock_Touch = Infos.singleton().getAllAutoLock("1");
	        getAllAutoLock_GPS =Infos.singleton().getAllAutoLock("0");    

			// Marks BLE as disconnected and clears the open-lock and command fields; this happens
			// only when the table check passed.
			GlobalVar.BLE_DisConnected = true;

			GlobalVar.OpenLock_DID="";

			GlobalVar.ble_Comm="";

			GlobalVar.ble_Comm_Scan="";

		}
	}

    @Override
    public void onCreate()
    {
        super.onCreate();

		// Set before anything else because getLock, ResetData_GPS, getGateway and the other static
		// helpers read mContext.
		mContext = getApplicationContext();


		// getDefaultAdapter returns null on devices without NFC, so mAdapter may be null.
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();

		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(this);

		scheduleForAlarms();

		// Starts Log_Service from a separate thread; onCreate goes on without waiting for it.
		new Thread() {
			@Override
			public void run() {
				Intent intent = new Intent(getApplicationContext(), Log_Service.class);

				startService(intent);
			}
		}.start();

		//location => gps
		if (Infos.singleton(mContext).isRegistered() && Infos.singleton(mContext).getLogin().equals("1")) {
			intent_gps = new Intent(mContext, GPSTracker.class);
			startService(intent_gps);

			// A location is requested right away only when IsAnyGPS returns true.
			if(Infos.singleton().IsAnyGPS())
			{
				GPSTracker gpsTracker=new GPSTracker(mContext);
				gpsTracker.getLocation();
			}
		}

		IsAppRun= true;

		Config config = new Config();

		// Order matters: getLock builds LockMac, which ResetData_GPS then updates by DID;
		// getGateway does not use either of them.
		getLock();
		ResetData_GPS();
		getGateway();		
		// touch auto-unlock's scan rounds
		Log_Service.mHandler_ScanBLE.removeCallbacks(Log_Service.ScanTouch);
		// Removing first drops any ScanTouch post still queued, so only one run, 1000 ms from now,
		// is pending from this call.
		Log_Service.mHandler_ScanBLE.postDelayed(Log_Service.ScanTouch, 1000);

		//parameter_HardCode
		parameter_HardCode.WriteHardCode();
		
		InitialVar_Assign();

		nowYearDST=new time_zone_scan().ThisYearDST("");
		time_zone_scan.ScanDST_Lock();

		// Returns at once; the token refresh runs on its own thread.
		GCM_Update();

		try {
			// On NameNotFoundException the error is logged and versionName keeps its initial empty
			// string.
			versionName = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			new LogException(e, "MyApp.onCreate()");
		}

    }

	/**
	 * Registers the poller, request and general alarms with AlarmReceiver on every app start.
	 */
	private void scheduleForAlarms(){
		AlarmReceiver.schedulePollerAlarm(this);
		AlarmReceiver.scheduleRequestAlarm(this);
		AlarmReceiver.scheduleGeneralAlarm(this);
	}

	//Restore variable from DB
	private void InitialVar_Assign()
	{
		// Nothing is restored unless the stored login flag is "1"; SetRssiValue and the FID fields
		// then keep their previous values.
		if(Infos.singleton(mContext).getLogin().equals("1"))
		{
			SetRssiValue=Infos.singleton().getRSSI();
			// Negated, so a stored 70 becomes -70.
			SetRssiValue=SetRssiValue*-1;
			// this phone's FID, which the IPA join stores as its own client's
			GlobalVar.FID_Get_Str = Infos.singleton().getFid();
			// Both the string and its byte array form are kept, so the two must be updated
			// together if the FID changes.
			GlobalVar.FID_Get = String_Byte.HextoByteArray(GlobalVar.FID_Get_Str);
		}
	}

	/**
	 * Builds a fresh LockMac from every tbDeviceList row; an exception is logged and leaves
	 * LockMac holding only what was added before it.
	 */
	public static void getLock()
	{
		try {
			CoreDB.Null_dataA_temp();

			//get Lock TableInfo
			LockMac = new UserInfoWrapper.nowLock();
			Cursor cursor = Infos.singleton().W_db_Open("Run","SELECT MACID, DID_Str, OriginalMACID, SN_Str, DeviceNM FROM tbDeviceList  ",null, mContext, true, null, "");

			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				LockMac.DID_Str.add((cursor.getString(1)));
				LockMac.MAC_Addr.add((cursor.getString(0)));
				//由SN 是否為 00 來判斷 AdminIdentification
				if(cursor.getString(3)!=null)
				{
					// An SN of "0000" or "00" gives AdminSync 2; any other SN, or a null one,
					// gives 0.
					if(cursor.getString(3).equals("0000") || cursor.getString(3).equals("00"))
					{
						LockMac.AdminSync.add(2);
					}
					else
					{
						LockMac.AdminSync.add(0);
					}
				}
				else
				{
					LockMac.AdminSync.add(0);
				}

				if(cursor.getString(2)!=null)
				{
					LockMac.OriginalMAC_Addr.add((cursor.getString(2)));
				}
				else
				{
					LockMac.OriginalMAC_Addr.add("");
				}
				
				// Defaults for per-lock runtime state; TYPE is always "2" here and TimeCount
				// starts at wait_scan_count.
				LockMac.TYPE.add("2");
				LockMac.GatewayLockStatus.add("");
				LockMac.TimeCount.add(wait_scan_count);
				LockMac.UpdateStatus.add(0);
				LockMac.GPS_Unlock.add(0);
				LockMac.GPS_Unlock_SetDB.add("");
				LockMac.LastGetTime.add(0);	            
				
				//"1" = touch, "0" = GPS
				boolean touch_autounlock =Infos.singleton().getAutounlock_Check(LockMac.DID_Str.get(i),"1");				
				boolean gps_autounlock =Infos.singleton().getAutounlock_Check(LockMac.DID_Str.get(i),"0");
				
				
				// Touch takes precedence: a lock with both checks true gets "1", one with only GPS
				// gets "0", and one with neither gets "".
				if (touch_autounlock) //autounlock start
				{
					LockMac.Autounlock_Flag.add("1");
				}
				else if(gps_autounlock)
				{
					LockMac.Autounlock_Flag.add("0");
				}
				else
				{
					LockMac.Autounlock_Flag.add("");			
				}
				
				
				//Rssi distance from DB
				int rssi_dis_get=Infos.singleton().getTouchConstrain(LockMac.DID_Str.get(i));
				LockMac.Autounlock_Rssi_Distance.add(rssi_dis_get);

				
				
				// A null DeviceNM becomes an empty name so LockNM keeps one entry per row.
				if(!(cursor.getString(4)==null))
				{
					LockMac.LockNM.add((cursor.getString(4)));
				}
				else
				{
					LockMac.LockNM.add("");
				}

				cursor.moveToNext();
			}

			cursor.close();
		}
		catch(Exception ex)
		{
			new LogException(ex,"getLock()");	
		}

		
	}
	
	/**
	 * Rebuilds getGatewayList from tbGatewayList, skipping rows whose DID_Str is null or empty; 3
	 * rows with one blank DID yield lists of 2 entries, so list index need not match cursor
	 * position.
	 */
	public static void getGateway() 
	{
		try
		{
			getGatewayList = new UserInfoWrapper.nowGateway();
			Cursor cursor = Infos.singleton().W_db_Open("Run","SELECT GatewayID, DID_Str, MACID, GatewayMiss, APP_MAC_Key FROM tbGatewayList", null, mContext, true, null, "");

			cursor.moveToFirst();

			for (int i = 0; i < cursor.getCount(); i++) {
				if(cursor.getString(1)!=null && !cursor.getString(1).equals("")) {


                    getGatewayList.GatewayID.add(cursor.getString(0));
                    getGatewayList.DID_Str.add(cursor.getString(1));
                    getGatewayList.MAC_Addr.add(cursor.getString(2));
                    // GatewayMiss is read as an int, unlike the three string columns before it.
                    getGatewayList.GatewayMiss.add(cursor.getInt(3));
                }
				cursor.moveToNext();
			}
			cursor.close();
		}
		catch(Exception ex){
			new LogException(ex,"getGateway()");
        }
	}

	/**
	 * Appends a line to Cloud.txt on every call, and a second line only after the two updates,
	 * which run only when the login flag is "1".
	 */
	public static void CloudCentricCheck()
	{
		file_stream.writeText_continue("Info1","Cloud.txt","CloudCheck \n",true);

		if( Infos.singleton(MyApp.mContext).getLogin().equals("1") )
		{
			//updata record table
			ContentValues values=new ContentValues();
			// Two updates run in order, writing "0" and then "1" to CloudCentric, so "1" is the
			// value left when both succeed.
			values.put("CloudCentric", "0");
			Infos.singleton().W_db_Open("Update", "", null, mContext, false, values, "tbParam");
			
			//set record
			ContentValues values2=new ContentValues();				
			values2.put("CloudCentric", "1");
			Infos.singleton().W_db_Open("Update", "", null, mContext, false, values2, "tbParam");
			
			file_stream.writeText_continue("Info1","Cloud.txt","CloudCheck Update\n",true);   
		}
	}
	
	/**
	 * Derives the value from the device's ANDROID_ID through Scramble_Fun.Scramble_SIM, and needs
	 * mContext to be set.
	 */
	public static String AssignSIMNO(){
		String SIM_NO="";

		String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

		//由Android ID加密得到
		SIM_NO=Scramble_Fun.Scramble_SIM(android_id);

		return SIM_NO;
	}

	/**
	 * Always returns true right after starting the thread, so the result says nothing about
	 * whether the token was fetched or saved.
	 */
	private static boolean GCM_Update(){

		Thread thread =new Thread(){
			public void run(){
				if(Infos.singleton(mContext).getLogin().equals("1"))
				{
					String temp_ID=Infos.singleton().getGcmRegistrationId();
					String current_gcm_id=Infos.singleton().get_GCMID();


					ContentValues values=new ContentValues();
					//得到token
					ResultWithData execResult = SigningApi.getGcmRegistrationId(mContext);
					// A JPUSH result also sets the JPUSH column to "1"; SUCCESS adds nothing, and
					// with any result the returned data is still written as gcmID below.
					if ( execResult.result== Result.JPUSH ) {
						values.put("JPUSH", "1");
					} else if (execResult.result == Result.SUCCESS ) {
					}

					String gcmToken=(String)execResult.data;
					values.put("gcmID", gcmToken);
					Infos.singleton().W_db_Open("Update", "", null, mContext, false, values, "tbParam");

					// The account update is queued through PendingRequestMaker with the new token,
					// after the token is saved locally.
					Request_UpdateAccount request_updateAccount = new Request_UpdateAccount(mContext, gcmToken);
					PendingRequestMaker.singleton(mContext).put(request_updateAccount);
				}
			}
		};
		thread.start();

		return true;
	}

}
