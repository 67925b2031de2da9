/*
 * Holds process-wide static state that the NFC, firmware-upload and pairing code reads and writes
 * directly instead of passing it as arguments. No access is synchronized, and values persist
 * between taps until some code resets them.
 */
package nfc.api;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.melrato.quaretor.tabpage.a_DeleteableListInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class GlobalVar
{
	/**
	 * The card connection that IPAProcess and SendFirmWareCode send commands through; it must be
	 * connected before an exchange.
	 */
	public static IsoDep myCard ;
	/**
	 * The tag from which UploadFirmWare opens its own IsoDep connection.
	 */
	public static Tag tag ;
	public static boolean UseNDK = true ;
	public static a_DeleteableListInfo a_DeleteableListFragment ;

	public static byte[] PRC_TID = new byte[ 0 ] ;
	public static byte[] PreparePRC_TID = new byte[ 0 ] ;
	public static byte[] GetPRC_Data = new byte[ 0 ] ;

	public static byte[] HasGetPRC_Data = new byte[ 0 ] ;
	public static double x_ratio , y_ratio ;

	public static byte[][] Transfer_byte ;
	public static byte[] Get_byte ;
	public static int IncreaseSN ;

	public static byte[] FID_Get ;
	public static String FID_Get_Str 	= "" ;
	public static String FID_Other 		= "" ;
	/**
	 * DID passed to SyncData_08.SetMoliDB once a firmware upload reports its end code.
	 */
	public static String DID_Get_Str 	;
	public static String DID_Other 		;
	public static String uuid_str 		= "" ;
	public static String DID_Get_OTA 	;

	public static long unlock_start ;
	public static long unlock_end ;

	/**
	 * Empty means no error has been recorded yet; SendFirmWareCode writes "ComError" only while it
	 * is empty, and IPAProcess returns it as its status.
	 */
	public static String ErrorStatus = "" ;

	public static String ErrorCode = "" ;

	public static String NewClient = "" ;

	public static byte[] ActionCode_lock ;

	/**
	 * Set by IPAProcess to the de-duplicated name of the device just paired.
	 */
	public static String SelectDeviceNM = "";


	public static String imagePhth = "/QuareTor/";

	public static int Device_DB_LogSN = 0;
	public static int Device_Response_LogSN = 0;
	public static int LogSN_Current = -1;

	public static int MK_lowBattery = 0;

	public static int ADC_Value = 0 ;

	public static boolean ValidateFlag = true ;

	public static String ModalID_Str = "" ;


	public static ArrayList<String> MsgID = new ArrayList<String>() ;

	public static String OK_icon = "";

	/**
	 * Its length locates the reply status byte (length + 3) in both NFC exchanges, and a length
	 * above 19 makes IPAProcess store the reply's access bytes instead of the standard ones.
	 */
	public static String MimeType = "" ;
	public static String MimeType_Predefine = "pkinnomercy" ;
	public static int OffSet = 0 ;

	public static int nowProtocol = 19 ;
	public static int DeviceProtocol = 0 ;

	public static byte[] Protocol_Version = new byte[]{ (byte) 0x80 , (byte) 0x07 };


	/**
	 * Cleared in UploadFirmWare's finally block on every exit.
	 */
	public static boolean BlockSync = false;


	public static boolean first_run = true;


	/**
	 * When true, IPAProcess reads a 54-byte reply as key, access data, SN and FID; when false, the
	 * same length is split into key and access data only.
	 */
	public static boolean OTA_Enable = true ;

	public static boolean CloseTimer = false ;

	public static String ble_Comm	= "" ;
	public static String ble_Comm_Scan	= "" ;
	public static boolean ble_Done = false ;
	public static String ble_Diagnos = "" ;
	public static String Sync_silent 	= "" ;

	public static boolean Sync_GetFW = false ;

	public static boolean GatewayPair = false ;
	public static boolean GatewayStartScan = false ;
	public static int GatewayCount = 0 ;

	public static String ActMode = "" ;

	public static boolean Comm_Block = false ;

	public static boolean ManualLock = false ;

	public static boolean RunAutoEvent = false ;

	public static boolean RunGPS = false ;

	public static String OpenLock_DID = "" ;
	public static String New_OpenLock_DID = "" ;
	public static String New_ble_Comm = "" ;

	public static String Pairing_DID = "" ;

	public static String Re_Connecting = "" ;

	public static boolean EverRun = false ;

	public static int MonitorCount = 0 ;

	public static int Resend_CountQty = 0 ;

	public static boolean AutoCheck = false ;
	
	public static boolean BLE_DisConnected = true ;
	public static int BT_NoWork_Count = 0 ;
	
	public static int StepSN = 0 ;
	public static boolean PackDone = false ;
	public static boolean GoWrite = true ;
	public static boolean fromWithout = false ;
	public static boolean goFlow = false ;
	
	public static String LoginStatus = "" ;
	

	public static ArrayList<HashMap <String , Object> > list_mBluetoothGatt = new ArrayList<HashMap <String , Object> >() ;
	public static String ble_State ="";
	
	public static int GoScan = 0 ;

	public static boolean Continue_Link = false ;
	public static boolean Continue_OtherLink = false ;
	

}
