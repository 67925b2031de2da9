/*
 * Pairs the phone with a lock over an NFC IsoDep link and records the new lock in the local
 * databases. PairingNFC_Procedure builds a pairing-in packet from the user, lock and use names and
 * writes it to the tag in two NDEF steps. It reads back the lock's response and hands it to native
 * code, whose result is split into the static key fields. It then replaces the stored device,
 * client and modal rows with this lock, recreates its log table, sends a closing command and posts
 * a UI refresh.
 */
package mfg.quaretor.pairing_request.nfc.rs;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.tech.IsoDep;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.getAgen;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.Call_SSL;

import java.security.SecureRandom;
import java.util.Arrays;

import nfc.api.API_DBHelper;
import nfc.api.API_General_Fun;
import nfc.api.API_Pairing;
import nfc.api.API_SHA204;
import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;
import nfc.api.IdoDep_Interface;
import nfc.api.TransferDB;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

public class PairProcedure {
	
	/**
	 * Pairing results live in static fields, so other classes can read them after the method
	 * returns, and every new pairing overwrites them.
	 */
	private static byte[] Pair_DID = new byte[16];
	private static byte[] Pair_DID_FID_Key = new byte[16];
	private static byte[] Pair_DID_FID_SN = new byte[1];
	private static byte[] Pair_RandomSimNO = new byte[16];
	private static byte[] Pair_RandomKey = new byte[16];
	public static byte[] SDID_FID_Key = new byte[16];
	public static byte[] Auth_Challenge2 = new byte[16];
	public static byte[] FW_Version = new byte[16];
	public static int intRolling = 0;
	private static long NewLongTime;
	public static byte[] newTime;
	public static byte[] Pair_response_time = new byte[4];
	public static byte[] auth_time = new byte[4];
	public static long[] LogTime = new long[1];
	public static int LogState = 0;
	public static byte[] DeviceNM = new byte[16];			
	public static byte[] PowerValue = new byte[1];			
	public static byte[] AccessCode = new byte[16];			
	private static byte[] SeqHashKey = new byte[16];
	private static byte[] OriginalCode = new byte[16];
	private static byte[] Seq_NO = new byte[4];
	 
	/**
	 * Returns the 16-byte lock DID. It returns null when native parsing fails, when the lock
	 * reports status 6 or 7, or when any step inside the try throws. Failures before the try, such
	 * as an empty tbParam, propagate to the caller.
	 */
	@SuppressLint("NewApi")
	public static byte[] PairingNFC_Procedure(String UserNM,String LockNM,IsoDep ins_isoDep,Context contx)throws Exception {
		byte[] Tag_Cmd;
		byte[] pairResponseIN = null;
		byte[] PairIN_packet;
		byte[] pairResponseData = null;
		SQLiteDatabase dbInfos = API_DBHelper.getInstance(contx).getWritableDatabase();		
		String LockName =LockNM.replace("'", " ");
		
		String SQL = "SELECT UseNM FROM tbParam";
		// UseNM comes from the first tbParam row. An empty table makes getString throw before the
		// try block, so that exception reaches the caller.
		Cursor cursor  = Infos.singleton().W_db_Open("Run", SQL, null, contx, true, null, "");
		cursor.moveToFirst();

		// Names are formatted to width 16 with String_Byte.GetByte before their bytes go into the
		// pairing packet.
		String strByteUserNM = String_Byte.GetByte(UserNM, 16);
		String strByteLockNM = String_Byte.GetByte(LockName, 16);
		String strByteUseNM = String_Byte.GetByte(cursor.getString(0), 16);
		
		GlobalVar.DeviceProtocol = 8;
		new ParamConvert(contx).IsProtocol_08();	
		
		Cursor csr = dbInfos.rawQuery("SELECT * FROM tbMfg_PLM5100", null);
		csr.moveToFirst();
		
		byte[] MfgID ;
		// The manufacturer ID comes from the second column of the first tbMfg_PLM5100 row, with a
		// fixed hex fallback when the table is empty.
		if(csr.getCount()>0){
			MfgID = String_Byte.HextoByteArray(csr.getString(1));
		}else{
			MfgID = String_Byte.HextoByteArray("12345678");
		}
		byte[] Model_Ver = String_Byte.HextoByteArray("0700");
		MyApp.MyModel = "Mfg_PLM5100";
		if(!MyApp.MyModel.equals("Mfg_PLM5100")){
			MfgID = null;
			Model_Ver = null;
		}
		GlobalVar.ErrorStatus = "";
		
		// An empty user name falls back to rs2100. An empty lock name falls back to NLock1, which
		// also replaces byteLockNM.
		if(strByteUserNM.trim().equals(""))strByteUserNM="rs2100";		
		byte[] byteUserNM=strByteUserNM.getBytes();
		byte[] byteLockNM=strByteLockNM.getBytes();
		byte[] byteUseNM = strByteUseNM.getBytes();
		if(!strByteLockNM.trim().equals(""))strByteLockNM=String_Byte.GetByte(strByteLockNM.trim(), 16);
        else {
            strByteLockNM = String_Byte.GetByte("NLock1", 16);
            byteLockNM = strByteLockNM.getBytes();
        }
        long Client_Time = System.currentTimeMillis();
        newTime = String_Byte.IntToBytes((int) (Client_Time/1000));
        API_Pairing.newTime = newTime;
		SecureRandom RandomLib = new SecureRandom();
		// Fresh random bytes in IdoDep_Interface.OriginalCode are passed to the native
		// pairing-response call below, so this must run first.
		RandomLib.nextBytes(IdoDep_Interface.OriginalCode);		
        PairIN_packet = PairingIN.PairingIn_Data(byteUserNM,byteLockNM, byteUseNM, Model_Ver, MfgID);
		
		
		try{
			//------------------------write pairIn Data------------------------------------------------------------------
			Tag_Cmd=IdoDep_Access.Wrap_NDEF(PairIN_packet);
			ins_isoDep.connect();
			IdoDep_Access.TransceiveTag(ins_isoDep,Tag_Cmd,"Pairing_Write","write");
			IdoDep_Access.TransceiveTag(ins_isoDep,IdoDep_Access.Wrap_NDEF_2nd(PairIN_packet),"Pairing_Write","");
			byte[] NotFound_SW = {(byte) 0x6A,(byte) 0x82};

			//-------------------------------------read pairing response--------------------------------------------------
			byte[] NDEF_Len = IdoDep_Access.TransceiveTag(ins_isoDep,IdoDep_Access.Read_NDEF_Len(),"Pairing_Read","");
			pairResponseData=IdoDep_Access.TransceiveTag(ins_isoDep,IdoDep_Access.Read_NDEF_Data(new byte[]{NDEF_Len[1]}),"Pairing_Read","");
			
			//-------------------------------------send pairresposne data-------------------------------------------------
			RandomLib.nextBytes(Pair_RandomKey);  
			
			// If GetSID throws, Pair_RandomSimNO keeps its previous contents and pairing
			// continues.
			try {
				byte[] sid = Call_SSL.GetSID(MyApp.simNum, Pair_RandomKey);
				Pair_RandomSimNO = Arrays.copyOf(sid, 16);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String DIO_DID;
			// The two response layouts differ. The non-08 path reads the sequence hash key at
			// bytes 129..144 and the sequence number at 145..148. The 08 path also reads a device
			// string at 95..110 and shifts both fields by two, to 131 and 147.
			if(!new ParamConvert(contx).IsProtocol_08()){
				pairResponseIN=NDKactivity.CallPairingResponse(pairResponseData,Pair_RandomSimNO, API_SHA204.App_Key,IdoDep_Interface.OriginalCode,GlobalVar.MimeType.getBytes(),newTime,new byte[]{1});
				if(pairResponseIN==null)return null;
				 for (int j=0;j<16;j++) SeqHashKey[j]=pairResponseData[j+129];
				 for (int i=0;i<4;i++) Seq_NO[i] = pairResponseData[145+i]; 
				 Pair_DID_FID_SN[0]=pairResponseIN[48];		
				 DIO_DID = "";
			}else{
				pairResponseIN=NDKactivity.CallPairingResponse08NoCheck(pairResponseData,Pair_RandomSimNO, API_SHA204.App_Key,IdoDep_Interface.OriginalCode,GlobalVar.MimeType.getBytes(),newTime,new byte[]{1});
				if(pairResponseIN==null)return null;
				byte[] DIO_DID_Byte = new byte[16];	
				 for (int j=0;j<16;j++) DIO_DID_Byte[j]=pairResponseData[j+95];
				 DIO_DID = new String(DIO_DID_Byte).trim();
				 for (int j=0;j<16;j++) SeqHashKey[j]=pairResponseData[j+131];
				 for (int i=0;i<4;i++) Seq_NO[i] = pairResponseData[147+i]; 				 
				 byte[] chain = {(byte)0}; 
				 // The serial field becomes two bytes: the serial from result byte 48 plus a zero
				 // chain byte. The static array then stays two bytes long for later calls.
				 Pair_DID_FID_SN= new byte[2];Pair_DID_FID_SN[0]=pairResponseIN[48];Pair_DID_FID_SN[1]=chain[0];
			}
			
			 byte[] DID_FID_Key = new byte[16];
			 // Native result layout: bytes 0..15 are SDID_FID_Key, 16..31 the DID, 32..47 a second
			 // key, 48 the serial and 49..52 the rolling counter.
			 for (int j=0;j<16;j++) SDID_FID_Key[j]=pairResponseIN[j];  
			 for (int j=0;j<16;j++) Pair_DID[j]=pairResponseIN[16+j];
			 for (int j=0;j<16;j++) DID_FID_Key[j]=pairResponseIN[32+j];
			 byte[] HexRolling = new byte[4];
			 for (int j=0;j<4;j++)HexRolling[j]=pairResponseIN[49+j];
			 intRolling= (int) String_Byte.BytesToInt(HexRolling);
			 		 
			// The status byte sits three bytes past the MIME type length. Values 7 and 6 abort
			// only after the keys above are already copied into the static fields.
			if(pairResponseData[GlobalVar.MimeType.length()+3] == 7){
				GlobalVar.ErrorStatus = "WrongDIN";				
				return null;
			}else if (pairResponseData[GlobalVar.MimeType.length()+3] == 6){
				GlobalVar.ErrorStatus = "NoPairing";
				return null;
			}			 
			//------------------------------------complete pairing------------------------------------------------------					
			//-----------------------------database-----------------------------------------------------------------------
			String DID = String_Byte.bytArrayToHex(Pair_DID);		
			API_General_Fun.DeleteClientLock(Pair_DID,true, -1, contx,false);
			
			byte[] HexLastSN = new byte[4];
			int LastSN=0;
			for (int j=0;j<4;j++)HexLastSN[j]=Seq_NO[j];
			LastSN= (int) String_Byte.BytesToInt(HexLastSN);

			// MAC address is in the last bytes of the response, stored in reverse order
			byte[] HexMac = new byte[6];
			byte[] RMac = new byte[6];
			// Example: for a 200-byte response, bytes 192..197 are taken and reversed, so byte 197
			// becomes the first octet of Mac.
			for (int j=0;j<6;j++)HexMac[j]=pairResponseData[pairResponseData.length+j-8];
			for (int j=0;j<6;j++)RMac[j]=HexMac[5-j];
			String Mac = String_Byte.bytArrayToHex_Spliter(RMac,":",true).toUpperCase();
			// The top two bits of the third octet are cleared before ShortMac is built. Substring
			// 6..17 drops the first two octets when each octet is two hex digits and a colon.
			RMac[2]= (byte) (RMac[2] & 0x3F);
			String ShortMac = String_Byte.bytArrayToHex_Spliter(RMac,":",true).toUpperCase().substring(6,17);
						
	        String FID = Infos.singleton(contx).getFid();
			byte[] Phone_ID =String_Byte.HextoByteArray(FID);

			//---------- write to DeviceList -----------------			
			Infos.singleton().W_db_Open("Delete", "Delete FROM tbDeviceList", null, contx , false, null, "");		
			Infos.singleton().W_db_Open("Delete", "Delete FROM tbClientList", null, contx , false, null, "");		
			Infos.singleton().W_db_Open("Delete", "Delete FROM tbModalParam", null, contx , false, null, "");
	       
	        Infos.singleton().appendDeviceList(strByteLockNM.trim(), strByteUserNM, strByteUseNM.trim(), MyApp.simNum,
	        		Pair_DID, Pair_DID_FID_SN, Pair_RandomKey, SDID_FID_Key, "", "", "", "", "", "", "0", "", "", "", "", "", "", "",
	        		"", "", DIO_DID, 0, FID, "", "", "0", "", "", "", "", intRolling, GlobalVar.MimeType, "1", LastSN, "", SeqHashKey, "", "1", "1", ShortMac, Mac, "", "1", 0, "1", "tbDeviceList");
			
			Infos.singleton().appendClientList(Pair_DID, strByteLockNM.trim(), Pair_DID_FID_SN, strByteUseNM.trim(), "1", "", Client_Time, "", "", "", "", "", Phone_ID, FID, "M", null, null, null, 0L, 0L, "","","","1", 0, "1", "1", "0", "tbClientList");
	        Infos.singleton().appendModalParam(DID);
	        ParamActivity_1.MakeDeviceChange(DID);
	         
	        getAgen.getAgent_time(DID, contx);
    		String sql ="DROP TABLE IF EXISTS tbLog_" + DID;
			Infos.singleton().W_db_Open("Delete", sql, null, contx , false, null, "");					

			sql = "Create table IF not EXISTS tbLog_" + DID + TransferDB.CreateLog_sql;
			Infos.singleton().W_db_Open("Create", sql, null, contx , false, null, "");
	        LogState=11;
	        LogTime[0]=Client_Time;
	        // The pairing log row is written with LogSN -2. It is switched to -1 below only after
	        // the closing tag command has gone out.
	        Infos.singleton().appendLog(LogTime[0], strByteUseNM.trim(), LogState, Pair_DID, FID, -2, "", "", "0", "", 0,"0000","tbLog");
			byte[] Sleep={(byte) 0x0F,(byte) 0x02};
			Tag_Cmd=IdoDep_Interface.NoData_Combine(Sleep);
			IdoDep_Access.TransceiveTag(ins_isoDep,IdoDep_Access.Wrap_NDEF(Tag_Cmd),"Pairing_Write","write");
			IdoDep_Access.TransceiveTag(ins_isoDep,IdoDep_Access.Wrap_NDEF_2nd(Tag_Cmd),"Pairing_Write","");
			
			ContentValues newValue = new ContentValues();
	        newValue.put("HideLock", "1");
	        dbInfos.update("tbDeviceList", newValue, "DID_Str=?", new String[] { DID.trim() });
	        newValue.clear();
	        newValue.put("LogSN", "-1");
	        dbInfos.update("tbLog", newValue,"DID_Str=? and LogSN='-2'", new String[] { DID });
	        GlobalVar.ErrorStatus = "Pairing_OK";
	        MyApp.ClosePage = "pair_done";
	        GlobalVar.first_run = true;
	        ins_isoDep.close();	   
	        cursor.close();
            CoreDB.RefreshUI RefreshUI = new CoreDB.RefreshUI("Pairing_Finish",true);		
			MyApp.handler_event_UI.post(RefreshUI);
	        return Pair_DID;
		}catch(Exception e){				
			// Any failure inside the try is reported as Pair_Fail, and rows already written to the
			// database are left in place.
			new LogException(e," PairingNFC_Procedure");
			GlobalVar.ErrorStatus = "Pair_Fail";
			return null;
		}
		
        
	}
		
	
	
}
