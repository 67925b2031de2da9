package quaretor.server.backup;

import android.content.Context;

/**
 * A lock row of tbDeviceList as the restore builds it; SN_Str stays null for a lock the account
 * neither owns nor is a client of, and such a row is not stored. Public fields are named like the
 * table's columns; Convert_collect.StoreToDB writes them by name.
 */
public class tbDeviceList {
	public String DeviceNM;
	public String DeviceNO;
	public String Administrator;
	public String SIMNO;
	public byte[] DID;
	public byte[] DID_FID_SN;
	public byte[] DID_Key_RandomSimNO;
	public byte[] SDID_FID_Key;
	public String DID_Str;
	public int RollingNO;
	public String SN_Str;
	public String Notes;
	public String EnablePIN;
	public String EnableGIN;
	public String NeedDel_Sync;
	public String NeedPIN_Sync;
	public String NeedGIN_Sync;
	public String HideLock;
	public String EnableBLT;
	public String NeedBLT_Sync;
	public String GIN;
	public String FPIN;
	public String LowBattery;
	public String UR_NM_Sync;
	public String NeedFPIN_Sync;
	public String OriginalPIN;
	public String OriginalGIN;
	public int LogSN;
	public String FW_Ver;
	public int CommSeq_SN;
	public String FID_Str;
	public String LockNM_Sync;
	public String Lock_NickNM;
	public String Otp1;
	public String Otp2;
	public String Otp3;
	public String Otp4;
	public String Otp5;
	public String MimeType;
	public String SimKeyFlag;
	public String Lock_TwoNM;
	public byte[] SeqHashKey;
	public String PhoneClient;
	public String OTA_Lock;
	public String UnRead;
	public String MACID;
	public String OriginalMACID;
	public String DuplicateNM;
	public String SetEvent;
	public int Rssi_Distance;
	public String NewClientEvent;
	public String Admin_FID_Str;
	public String TimeZone_country;
	public byte[] PairDST;
	public String DST_Enable;
	public int IsPairing;
	public String AutoUnlock;
	public String IsGPS_Unlock;
	public String ConstraintEnable;
	public int Locate_Distance;
	public double Locate_X;
	public double Locate_Y;
	public String DID_LoginHash;
	public String BatteryDate;
	public String WifiEnable;

	private Context mContext;

	public tbDeviceList(Context context) {
		mContext = context;
	}
}
