/*
 * Finishes an NFC lock session and clears local lock records. AuthFinishCode writes the final
 * authentication result to the tag in two wrapped NDEF frames and reads back the lock's reply. It
 * turns the status byte of that reply into the shared GlobalVar.ErrorStatus string, then passes
 * the reply to GetAdminLockNM. GetAdminLockNM walks the reply's TLV records into database rows,
 * queued log requests and UI refreshes. AuthAbort and DeleteClientLock handle the abort path, and
 * the latter removes the lock's rows from a long list of tables. State is shared through
 * GlobalVar, MyApp and the database behind Infos.singleton(), and the delayed ClientSync runnable
 * starts a scan only once the BLE link is reported down.
 */
package nfc.api;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.GetParam_Parse;

import com.melrato.quaretor.BluetoothLeService;
import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.adjustProtocol.adjust_protocol;
import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.event.LocalEvent_DenounceLock;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_AddLog;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;

import java.math.BigInteger;
import java.util.Arrays;

import nfc.api.comm.nfc_communication;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

/**
 * The class has no fields of its own; its static helpers share state through GlobalVar, MyApp and
 * Infos.singleton().
 */
public class API_General_Fun {
	
	/**
	 * Can first remove the lock's local records, then sends a two-byte command with no payload to
	 * the tag. The same payload goes out twice, wrapped first by Wrap_NDEF and then by
	 * Wrap_NDEF_2nd. Only the second exchange's reply is checked, and a 90 00 status word clears
	 * MyApp.NowState. Exceptions are logged and swallowed. Every path returns
	 * GlobalVar.ErrorStatus unchanged.
	 */
	@SuppressLint("NewApi")
	public static String AuthAbort(boolean Delete_Client, byte[] DID_bt, int NewSeq, Context mContext)throws Exception {
		try {			
			
			// Passes ResetSeq=false and RealDelete=false, so the sequence row is rebuilt with
			// NewSeq and no denounce event is saved.
			if (Delete_Client)
				DeleteClientLock(DID_bt, false, NewSeq, mContext, false);
			
			byte[] cmd_NDEF_bt=IdoDep_Interface.NoData_Combine(new byte[]{0x02,0x05});
			byte[] Wrap_bt=IdoDep_Access.Wrap_NDEF(cmd_NDEF_bt);
			byte[] ApduOK=new byte[]{(byte) 0x90,0x00};
			// The reply to the first exchange is not examined.
			IdoDep_Access.TransceiveTag(GlobalVar.myCard,Wrap_bt,"AuthAbort_Write" ,"write");
						
		    Wrap_bt=IdoDep_Access.Wrap_NDEF_2nd(cmd_NDEF_bt);
		    if (Arrays.equals(IdoDep_Access.TransceiveTag(GlobalVar.myCard,Wrap_bt,"AuthAbort_Write","" ),ApduOK)){
		    	MyApp.NowState="";
		    }
						    		    			
			GlobalVar.myCard.close();	
									
			return GlobalVar.ErrorStatus ;
		} catch (Exception e) {
			new LogException(e);	
		}
		return GlobalVar.ErrorStatus;
	}	
	
	/**
	 * If tbtemp_DeviceList holds a pending row for this DID, its key material is copied into
	 * tbDeviceList and a fresh response is built from the signature. Otherwise the caller's
	 * AuthResult_bt is used. The first 16 bytes of that response, the result code and an optional
	 * notice form the payload. The lock's reply then decides ErrorStatus and the battery level,
	 * and supplies the TLV data stored by GetAdminLockNM.
	 */
	@SuppressLint("NewApi")
	public static String AuthFinishCode(byte[] AuthResult_Code,byte[] AuthResult_bt,String NoticeToClient,byte[] DID_bt,int NewSeq,byte[] signature,Context mContext,boolean SignCheck)throws Exception {
		//NoticeToClient: 通知說明
		byte[] cmd_NDEF_bt;
		byte[] AuthData_bt;
		Cursor mCursor;
			
		// The converted signature is used only on the temp-list branch below, where AuthRespose
		// builds the response from it.
		if (SignCheck)
			signature=adjust_protocol.NFCtoBLE(signature);
		
		String DID_Str = String_Byte.bytArrayToHex(DID_bt);
		String QueryDID = "Select * FROM tbtemp_DeviceList where DID_Str= '" + DID_Str + "'";
		mCursor = Infos.singleton().W_db_Open("Run",QueryDID,null,mContext,true,null,"");
		// Columns 2 to 4 are read by position, so this depends on the column order of
		// tbtemp_DeviceList. moveToLast takes the last row the query returns.
		if (mCursor.getCount()>0){
			mCursor.moveToLast();
			ContentValues cv = new ContentValues();
			cv.put("SDID_FID_Key", mCursor.getBlob(2));
			cv.put("DID_FID_SN", mCursor.getBlob(3));
			cv.put("DID_Key_RandomSimNO", mCursor.getBlob(4));
			cv.put("EnablePIN", "");
			Infos.singleton().W_db_Open("Update","DID_Str=?",new String[]{DID_Str},MyApp.mContext,false,
					cv,"tbDeviceList");
						    
		    //從反白名單轉移到白名單
		    AuthData_bt = IdoDep_Interface.AuthRespose(signature,"Response",false, mContext, false, true);
		    // Once its data is in tbDeviceList the temp row is deleted, so a later call for this
		    // DID takes the else branch.
		    String tempQuery = "Delete FROM tbtemp_DeviceList where DID_Str= '" + DID_Str + "'";
	 	    Infos.singleton().W_db_Open("Delete", tempQuery, null,MyApp.mContext,false,null,"");						    
		    mCursor.close();
						    
		}else
			AuthData_bt = AuthResult_bt;
		
		try {
			int AuthData_length=0;

			// AuthData_length is the payload plus the 3-byte inner header described below. For a
			// 2-byte notice it is 2+18+3=23, giving a 20-byte array: response bytes 0–15, code at
			// 16, length at 17, text at 18–19. With no notice it is 20, giving a 17-byte array.
			if (!NoticeToClient.equals(""))				
				AuthData_length=NoticeToClient.getBytes().length+18+3;
			else
				AuthData_length = 20;
				
			//MimeType先預留    	
		    byte[] MimeType_bt=MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,AuthData_length);
		            
		    // AuthData_bt must hold at least 16 bytes or the copy throws. The throw lands in the
		    // catch, which sets ComError only if ErrorStatus is empty.
		    byte[] byte_AuthFinishCode= new byte[AuthData_length-3];
		    for (int i=0;i<=15;i++)
		      byte_AuthFinishCode[i]=AuthData_bt[i];
			byte_AuthFinishCode[16]=AuthResult_Code[0];
				
			if (!NoticeToClient.equals("")){//desc
				// Byte 17 carries the notice's byte count and bytes 18 onward carry its text, both
				// from getBytes() in the platform default charset.
				byte_AuthFinishCode[17]=BigInteger.valueOf(NoticeToClient.getBytes().length).toByteArray()[0];		      
				for (int i=0;i<NoticeToClient.getBytes().length;i++)
					byte_AuthFinishCode[i+18]=NoticeToClient.getBytes()[i];																		
			}
					
			//header type: 2 byte, 長度: 1 byte
		    cmd_NDEF_bt=IdoDep_Access.NDEF_data(MimeType_bt, IdoDep_Access.NDEF_data(new byte[]{0x02,0x02,
		    		BigInteger.valueOf(NoticeToClient.equals("")?17:NoticeToClient.getBytes().length+18).toByteArray()[0]}, byte_AuthFinishCode));
		    // The inner header is 02 02 followed by a length: 17 with no notice, or the notice
		    // bytes plus 18, which matches the size of byte_AuthFinishCode. That record is nested
		    // under the MIME-type prefix sized by AuthData_length.
		    byte[] Wrap_bt=IdoDep_Access.Wrap_NDEF(cmd_NDEF_bt);
		    				    	    			
		    byte[] ApduOK=new byte[]{(byte) 0x90,0x00};

		    //鑒別碼結果
		    IdoDep_Access.TransceiveTag(GlobalVar.myCard,Wrap_bt,"AuthFinishCode_Write" ,"write");
			// Same two-part write as in AuthAbort; neither response is checked here.
			Wrap_bt=IdoDep_Access.Wrap_NDEF_2nd(cmd_NDEF_bt);
			IdoDep_Access.TransceiveTag(GlobalVar.myCard,Wrap_bt,"AuthFinishCode_Write","" );

			//讀取參數
			byte[] StatIPA=new byte[] {0x01};//啟動IPA功能.
			byte[] UnLock_bt=new byte[] {0x00};//解鎖
			byte[] RemoveGIN_bt=new byte[] {0x03};//移除GIN
			byte[] UpNM_bt=new byte[] {0x05};//更新暱稱

			// The first read returns the reply length, and only byte 1 of it is kept as a one-byte
			// length for Read_NDEF_Data.
			byte[] ReceiveLength={IdoDep_Access.TransceiveTag(GlobalVar.myCard,IdoDep_Access.Read_NDEF_Len(),"AuthFinishCode_Finish_Read", "")[1]};
			byte[] ReAdd_bt=new byte[]{0x04};
			byte[] data=IdoDep_Access.TransceiveTag(GlobalVar.myCard,IdoDep_Access.Read_NDEF_Data(ReceiveLength),"AuthFinishCode_Finish_Read", "");
			// The byte after the MIME type and three header bytes holds two fields: the status in
			// its low six bits and the battery level in its top two bits. For example, 0xC6 gives
			// status 0x06 and battery 0xC0.
			byte[] status=new byte[]{(byte) (data[GlobalVar.MimeType.length()+3] &(byte) 0x3f) };
			byte[] Battery_bt={(byte) (data[GlobalVar.MimeType.length()+3] &(byte) 0xc0) };

			// If an earlier step already set Delete_Client, status handling and the success
			// mapping are skipped, and the flow goes straight to battery, storage and sync.
			if (!GlobalVar.ErrorStatus.equals("Delete_Client")){

				// Any nonzero status returns here. Only 0x06 and 0x08 get their own strings; other
				// codes return whatever ErrorStatus already held.
				if (status[0]!=0x00 ){
					//0x06 沒有權限
					if (status[0]==0x06)
					{
						GlobalVar.ErrorStatus="NoPermission";
						return GlobalVar.ErrorStatus;
					}
					//0x08 手動把鎖皮開到開鎖狀態
					if (status[0]==0x08){
						GlobalVar.ErrorStatus="Unlock_OK";
						return GlobalVar.ErrorStatus;
					}

					//移除指定ClientLock
					if (data[GlobalVar.MimeType.length()+4]==0x02 && data[GlobalVar.MimeType.length()+5]==0x02 && status[0]==0x01){
						GlobalVar.ErrorStatus="Delete_Client";
						String sqlCmd = "Delete from tbClientList where DID_Str='" + DID_Str + "'";
						Infos.singleton().W_db_Open("Delete",sqlCmd,null,MyApp.mContext,false,null,"");
						sqlCmd = "Delete from tbDeviceList where DID_Str='" + DID_Str + "'";
						Infos.singleton().W_db_Open("Delete",sqlCmd,null,MyApp.mContext,false,null,"");
						sqlCmd = "Delete from tbPRC_TID where DID_Str='" + DID_Str + "'";
						Infos.singleton().W_db_Open("Delete",sqlCmd,null,MyApp.mContext,false,null,"");
						sqlCmd = "Delete from tbAccessRight where DID_Str='" + DID_Str + "'";
						Infos.singleton().W_db_Open("Delete",sqlCmd,null,MyApp.mContext,false,null,"");
						AuthAbort(true, DID_bt, NewSeq, mContext);
					}
					return GlobalVar.ErrorStatus;			   
				}		    		   
		    		   	
			    // Reached only with status 0.
			    ContentValues cv = new ContentValues();
			    cv.put("HideLock", "1");
			    Infos.singleton().W_db_Open("Update","DID_Str=?",new String[]{DID_Str},MyApp.mContext,false,
		    			cv,"tbDeviceList");
	    		   
		    	// Bypass, DND_Mode and Channel_Mode set earlier are kept. Otherwise the result
		    	// code that was sent picks the success string, and a code other than 0x00, 0x01,
		    	// 0x03 or 0x05 leaves ErrorStatus as it was.
		    	if (!GlobalVar.ErrorStatus.equals("Bypass") && !GlobalVar.ErrorStatus.equals("DND_Mode") && !GlobalVar.ErrorStatus.equals("Channel_Mode")){
			    	if (AuthResult_Code[0]==StatIPA[0])
			    		GlobalVar.ErrorStatus="StatIPA_OK";
			    	else if (AuthResult_Code[0]==UnLock_bt[0])
			    		GlobalVar.ErrorStatus="Unlock_OK";
			    	else if (AuthResult_Code[0]==RemoveGIN_bt[0])
			    		GlobalVar.ErrorStatus="RemoveGIN_OK";
			    	else if (AuthResult_Code[0]==UpNM_bt[0])
			    		GlobalVar.ErrorStatus="ChangeNM_OK";
		    	} 		   
	    		   
		    	// A confirmed nickname change sets the UR_NM_Sync mark of this DID to 0 and resets
		    	// NowState.
		    	if (GlobalVar.ErrorStatus.equals("ChangeNM_OK")){
		    		API_DB_Check_Write.SetDB_Mark("tbDeviceList", "UR_NM_Sync", "0", DID_Str, mContext);	      
		    		MyApp.NowState="";
		    	}
			}

			String PowerLow="";
			// The masked byte can only be 0x00, 0x40, 0x80 or 0xC0, mapping to "4" through "1", so
			// PowerLow is never left empty here.
			if (Battery_bt[0]==(byte)0x00 ) PowerLow="4";
			else if (Battery_bt[0]==(byte)0x40 ) PowerLow="3";
			else if (Battery_bt[0]==(byte)0x80 ) PowerLow="2";
			else if (Battery_bt[0]==(byte)0xC0 ) PowerLow="1";
			
			if (status[0]==ReAdd_bt[0]){
				GlobalVar.ErrorStatus="IPA_ReAdd";
			}
			
			//寫入資料到DB; 此段必須在ErrorStatus判斷完
			GetAdminLockNM(data,DID_Str, mContext,false,false,PowerLow,"");

			QuaretorMain_1.handler.postDelayed(nfc_communication.timerRun_Sync_Block, 5000);
	    	     
	    	nfc_communication.GoRead();
	    	
	    	file_stream.writeText_continue("Info", "flow.txt", "run GoRead()\n", true);
	    	
	    	if (GlobalVar.CloseTimer )
	    		file_stream.writeText_continue("Info", "Timer.txt", "CloseTimer: true out\n", true);	    		
	    	else
	    		file_stream.writeText_continue("Info", "Timer.txt", "CloseTimer: false out\n", true);
	    	
	    	// CloseTimer is logged to Timer.txt before being reset. ErrorStatus then becomes
	    	// Unlock_OK, replacing any string set above, such as StatIPA_OK or IPA_ReAdd.
	    	GlobalVar.CloseTimer=false;
	    	GlobalVar.ErrorStatus="Unlock_OK";
	    		    	
		    // The broadcast carries an empty sender_pass.
		    UpdateUI("",mContext);
		    return GlobalVar.ErrorStatus;
	    
		} catch (Exception e) {
		    new LogException(e);
		    // A status set before the failure is kept; ComError fills in only when none was set.
		    if (GlobalVar.ErrorStatus.equals(""))
			 GlobalVar.ErrorStatus="ComError";
		}

		return GlobalVar.ErrorStatus;
    }
	    	
	/**
	 * Reads the reply as a run of TLV records. The record count sits at index 18+OffSet, and each
	 * record has a type byte, a length byte and a value, with the position advancing by length+2.
	 * With OffSet 0, a 3-byte first record has its type at 19, its length at 20 and its value at
	 * 21–23, and the next type is at 24. noAccessRight blocks only the name records (types 0 and
	 * 1). The walk stops on a length index past the array end or a negative length.
	 */
	public static void GetAdminLockNM(byte[] AdminLockNM,String DID_Str,Context mContext,boolean noAccessRight,boolean ad,String PowerLow,String ver4Lock) {
		/*
		 說明: 由AuthRespone把管理者...解開, 填入DB		
		 */
		GlobalVar.ble_Done=true;
		// Replies of 20 bytes or fewer hold no records and go straight to the sync check.
		if (AdminLockNM.length>20){
			if (AdminLockNM.length>18+GlobalVar.OffSet && AdminLockNM[18+GlobalVar.OffSet]>0){
				int L_ByteArr=0;
				for (int p=0;p< AdminLockNM[18+GlobalVar.OffSet] ;p++){
					int lenIndex=L_ByteArr+20+GlobalVar.OffSet;
					if (lenIndex>=AdminLockNM.length)
						break;
					int Slength=AdminLockNM[lenIndex];
					if (Slength<0)
						break;
					byte[] Data_bt= new byte[Slength];
										
	    		    // A record whose value would run past the end is not decoded, yet L_ByteArr
	    		    // still advances. The next lenIndex is then at or past the array length, so
	    		    // the walk ends.
	    		    if (AdminLockNM.length>=L_ByteArr+20+1+GlobalVar.OffSet+Slength){//LBI欄位可能是空的
										
	    		    	for (int q=0;q<Slength;q++)
	    		        	Data_bt[q]=AdminLockNM[L_ByteArr+1+q+20+GlobalVar.OffSet];
							    	        	
	    		    	switch (AdminLockNM[19+L_ByteArr+GlobalVar.OffSet])
						{
						// Types 0 and 1 decode the value with the platform default charset.
						case 0: {
							if (!noAccessRight){
								ContentValues cv = new ContentValues();
								cv.put("Administrator", new String(Data_bt));
								Infos.singleton().W_db_Open("Update","DID_Str= ? " ,new String[]{DID_Str},MyApp.mContext,false,
										cv,"tbDeviceList");
							}
							break;
						}
						case 1: { //更新DeviceNM
							if (!noAccessRight){
								ContentValues cv = new ContentValues();
								cv.put("DeviceNM", new String(Data_bt));
								// Also refreshes the name held in memory for the selected device.
								GlobalVar.SelectDeviceNM=new String(Data_bt);
								Infos.singleton().W_db_Open("Update","DID_Str= ? " ,new String[]{DID_Str},MyApp.mContext,false,
										cv,"tbDeviceList");
							}
							break;
						}
						// The role and weekday blob of the existing row (columns 2 and 3, read by
						// position) are saved before the delete, so ByteToDBAccess can carry them
						// into the rebuilt rows. With no row, it gets an empty role and an empty
						// array.
						case 2: {
							byte[] Temp_WeekDay_bt_root = new byte[0];
							String RoleType="";

							String query1="select * from tbAccessRight where DID_Str='"+DID_Str+"'";
							Cursor cursor=Infos.singleton().W_db_Open("Run", query1, null, mContext, true, null, "");
							cursor.moveToFirst();
							if (cursor.getCount()>0){
								Temp_WeekDay_bt_root=cursor.getBlob(3);
								RoleType=cursor.getString(2);
							}

							// 解出AccessRight之前先把舊的刪除
							Infos.singleton().W_db_Open("Delete","Delete from tbAccessRight where DID_Str= ?",new String[]{DID_Str},MyApp.mContext,false,null,"");
							AccessRight.ByteToDBAccess(Data_bt,new byte[0],DID_Str,RoleType,Temp_WeekDay_bt_root,"");
							cursor.close();
							break;
						}
						// Bytes 0–3 hold the rolling number. For protocol 08 the sequence is at
						// byte 6 and the time at bytes 7–10 (at least 11 bytes). Otherwise the
						// sequence is at byte 5 and the time at bytes 6–9 (at least 10). Shorter
						// values are skipped.
						case 3: {
							boolean isProtocol08 = new ParamConvert(mContext).IsProtocol_08();
							if (Data_bt.length < (isProtocol08 ? 11 : 10))
								break;
							byte[] Server_Rolling=new byte[]{Data_bt[0],Data_bt[1],Data_bt[2],Data_bt[3]};
							String Rolling = Integer.toString((int) String_Byte.BytesToInt(Server_Rolling));
							byte[] DateTime_bt=new byte[4];
							String SeqNO;
							if (isProtocol08){
								byte[] SeqNO_bt={0x00,0x00,0x00,Data_bt[6]};
								SeqNO=Integer.toString((int) String_Byte.BytesToInt(SeqNO_bt));
								for (int q=0;q<4;q++)
									DateTime_bt[q]=Data_bt[q+7];
							}else {
								SeqNO=Integer.toString((int) String_Byte.BytesToInt(new byte[]{0x00, 0x00, 0x00, Data_bt[5]}));
								for (int q=0;q<4;q++)
									DateTime_bt[q]=Data_bt[q+6];
							}
							// The time is in seconds and becomes milliseconds; for example, 1000
							// becomes 1000000.
							long SecondTime = String_Byte.BytesToInt(DateTime_bt) * 1000L;

							Infos _info=Infos.singleton(mContext);
							String SN_str = _info.getSN_Str(DID_Str);
							byte[] SN_BT=String_Byte.HextoByteArray(SN_str);
							// A one-byte SN becomes its unsigned value. Otherwise only its first
							// two bytes are used, as the low half of a four-byte input.
							if (SN_BT.length==1){
								byte[] SN_bt2={0x00,0x00,0x00,SN_BT[0]};
								SN_str=Integer.toString((int) String_Byte.BytesToInt(SN_bt2));
							}
							else{
								byte[] SN_bt2={0x00,0x00,SN_BT[0],SN_BT[1]};
								SN_str=Integer.toString((int) String_Byte.BytesToInt(SN_bt2));
							}

							String FID_Admin = _info.getAdminFID(DID_Str);
							String Rolling_Admin = Integer.toString(Infos.singleton().getAdminRollingNO(DID_Str));
														
							// Callers that pass no battery reading send -1.
							if (PowerLow.equals(""))
								PowerLow = "-1";
							Request_AddLog request = new Request_AddLog(mContext, DID_Str, "1", SeqNO,
									Long.toString(SecondTime), Rolling, "1", PowerLow, FID_Admin, Rolling_Admin, SN_str, "");
							// The log is queued through PendingRequestMaker rather than sent here.
							PendingRequestMaker.singleton(mContext).put(request);
							break;
						}
						// Only a single flag byte is accepted. Bit 0 sets AccessStatus 1 for this
						// phone's FID, in tbAccessRight_4byte for code locks and in tbAccessRight
						// otherwise. Bit 1 is the suspend flag.
						case 4: {
							if (Data_bt.length!=1)
								break;
							byte[] LockControlFlag={Data_bt[0]};
							int IPA=LockControlFlag[0] & 1;
							int Suspend = LockControlFlag[0] & 2;

							//ipa
							if (IPA==1 ){
								String FID= Infos.singleton().getFid();
								String tbName = new ParamConvert(mContext).IsCodeLock(DID_Str) ? "tbAccessRight_4byte" : "tbAccessRight";
								ContentValues cv = new ContentValues();
								cv.put("AccessStatus", "1");
								Infos.singleton().W_db_Open("Update","DID_Str=? and FID_Str= ?", new String[]{DID_Str, FID},MyApp.mContext,false,
										cv, tbName);
							}

							// Read before the updates below, so it holds the old flag for
							// comparison.
							String clientSuspend = Infos.singleton().getClientSuspend(DID_Str, Infos.singleton().getFid());
							boolean refresh;
							// refresh is true only when the flag flips. For example, flag byte
							// 0x02 with a stored 0 gives SuspendFlag 1 and a UI refresh, while
							// 0x00 with a stored 0 gives no refresh. The update hits every
							// tbClientList row of this DID.
							if (Suspend==2 ){
								refresh = clientSuspend==null || clientSuspend.equals("0") || clientSuspend.equals("");
								ContentValues cv = new ContentValues();
								cv.put("SuspendFlag", "1");
								Infos.singleton().W_db_Open("Update","DID_Str= ? ", new String[]{DID_Str},MyApp.mContext,false,
										cv, "tbClientList");
							}else{
								refresh = "1".equals(clientSuspend);
								ContentValues cv = new ContentValues();
								cv.put("SuspendFlag", "0");
								Infos.singleton().W_db_Open("Update","DID_Str= ? ", new String[]{DID_Str},MyApp.mContext,false,
										cv, "tbClientList");
							}

							//暫停狀態有改變時更新畫面
							if (refresh){
								CoreDB.Null_dataA_temp();
								CoreDB.RefreshUI uiAction = new CoreDB.RefreshUI("Refresh",true);
								MyApp.handler_event_UI.post(uiAction);
							}
							break;
						}
						case 5: { //要處理長度的TLV
							// Only a 48-byte value is accepted. This phone's rows are cleared
							// first, then the value is reduced by AR_PortionToAR_Byte and written
							// with the lock's SN bytes.
							if (Data_bt.length!=48 )
								break;
							String FID = Infos.singleton().getFid();
							Infos.singleton().W_db_Open("Delete", " delete from tbAccessRight_4byte where DID_Str= ? and FID_Str= ? " ,new String[]{DID_Str, FID}, MyApp.mContext, false, null, "");
						    byte[] SN_bt = String_Byte.HextoByteArray(Infos.singleton().getSN_Str(DID_Str));
						    byte[] b = new AccessRight_4byte().AR_PortionToAR_Byte(Data_bt, DID_Str);
						    new AccessRight_4byte().Byte40ToDB(b, DID_Str, FID, SN_bt);
							break;
						}
						// Type 6 and unknown types are stepped over by their length.
						case 6: { //要處理長度的TLV
							break;
						}
						default:
							break;
						}	    		    		                    
						
						L_ByteArr=L_ByteArr+Slength+2;//移到下一個TLV
				    }
				}
			}
		}

		// Sync is scheduled 2 s later whatever the data held (on older locks when this phone's new
		// name waits for the lock). It runs only if the link is down by then.
		if (GlobalVar.DeviceProtocol>=0x10 || API_DB_Check_Write.NameWaits(DID_Str, mContext)) {
			// Posted only for protocol 0x10 and above, or when NameWaits reports a pending name.
			// When ClientSync runs it calls SendLog, which acts only if the link is down and the
			// session is done by then.
			ClientSync clientSync = new ClientSync(DID_Str);
			Log_Service.mHandler_ClientSync.postDelayed(clientSync, 2000);
		}
	}	
	
	/**
	 * Removes what is stored for one lock, keyed by the hex form of DID_bt. tbNewSeqNO is deleted
	 * partway through and then, unless ResetSeq is set, written again with NewSeq and the rolling
	 * number read beforehand. RealDelete adds a saved denounce event, while pairing info and
	 * visible events are cleared in either case. Exceptions are logged and swallowed, leaving the
	 * removal partly done.
	 */
	public static void DeleteClientLock(byte[] DID_bt,boolean ResetSeq,int NewSeq,Context mContext,boolean RealDelete){
		try {
			
			String DID_Str=String_Byte.bytArrayToHex(DID_bt);
	        Cursor mCursor;
	        int _currentRolling=0;
	        // Must run before the tbNewSeqNO delete below or the rolling number is lost; it stays
	        // 0 when no row exists.
	        mCursor = Infos.singleton().W_db_Open("Run", "SELECT RollingNO FROM tbNewSeqNO where DID_Str=? ", new String[]{DID_Str} , mContext, true, null, "");
	        if (mCursor.getCount()>0){
	        	mCursor.moveToFirst();
	        	_currentRolling=mCursor.getInt(0);
	        }

			// 刪除時, 自動把lock pairing info delete
			new GetParam_Parse(mContext).LockPairedByOther_Info_Gateway(DID_Str);

			if (RealDelete){
				// Built before any table rows are deleted.
				LocalEvent_DenounceLock denounceLock = new LocalEvent_DenounceLock(mContext, DID_Str, Infos.singleton().getLockNameByDID(DID_Str));
				denounceLock.saveAndRefreshUI();
			}

			VisibleEventKeeper.singleton(mContext).deleteSpecificDID(DID_Str);

			String sqlCmd = "Delete FROM tbLog where DID_Str= '" + DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",sqlCmd,null, mContext, false, null, "");

			sqlCmd = "Delete FROM tbLog_Trigger where DID_Str= '" + DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",sqlCmd,null, mContext, false, null, "");

			// Each lock may have its own tbLog_ table suffixed with the DID, dropped here.
			String dropLogTable="DROP TABLE IF EXISTS tbLog_" + DID_Str;
			Infos.singleton().W_db_Open("Delete",dropLogTable,null, mContext, false, null, "");

			sqlCmd = "Delete FROM tbNewSeqNO where DID_Str= '" + DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",sqlCmd,null, mContext, false, null, "");

			sqlCmd = "Delete FROM tbGatewayList where DID_Str= '" + DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",sqlCmd,null, mContext, false, null, "");

	       		
			sqlCmd = "Delete FROM tbDeviceList where DID_Str= '" + DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",sqlCmd,null, mContext, false, null, "");	       		
	       		
			sqlCmd = "Delete FROM tbClientList where DID_Str= '" + DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",sqlCmd,null, mContext, false, null, "");
					    	              		
			sqlCmd = "Delete FROM tbModalParam where DID_Str= '" + DID_Str + "'";  	
			Infos.singleton().W_db_Open("Delete",sqlCmd,null, mContext, false, null, "");
			
			sqlCmd = "Delete FROM tbPRC_TID where DID_Str= '" + DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",sqlCmd,null, mContext, false, null, "");

			sqlCmd = "Delete FROM tbAccessRight where DID_Str= '" + DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",sqlCmd,null, mContext, false, null, "");

			sqlCmd = "Delete FROM tbAccessRight_4byte where DID_Str= '" + DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",sqlCmd,null, mContext, false, null, "");
	    		    	
			sqlCmd = "Delete FROM tbtemp_DeviceList where DID_Str= '" + DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",sqlCmd,null, mContext, false, null, "");
	    				    	
			sqlCmd = "Delete FROM tbTempPRC_TID where DID_Str= '" + DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",sqlCmd,null, mContext, false, null, "");

			sqlCmd = "Delete FROM tbWifi_Response where DID_Str= '" + DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",sqlCmd,null, mContext, false, null, "");

			sqlCmd = "Delete FROM tbWifi_Request where DID_Str= '" + DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",sqlCmd,null, mContext, false, null, "");

			sqlCmd = "Delete FROM tbGatewayList where DID_Str= '" + DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",sqlCmd,null, mContext, false, null, "");

			sqlCmd = "Delete FROM tbTempBackup where DID_Str= '" + DID_Str + "'";
			Infos.singleton().W_db_Open("Delete",sqlCmd,null, mContext, false, null, "");
			

			// MyApp.getLock runs on a new thread, off the calling thread.
			new Thread(){ //Use thread instead of runnable
				  @Override
			      public void run() 
			      {
				   MyApp.getLock();
			      }
			}.start();
			
	     
	        if (!ResetSeq){		       
	        	// The delete above already removed this DID's rows, so this normally finds none
	        	// and appends a new row.
	        	mCursor = Infos.singleton().W_db_Open("Run","SELECT * FROM tbNewSeqNO where DID_Str= ? " ,new String[]{DID_Str}, mContext,true, null,"");
	          	if (mCursor.getCount()>0){
	          		ContentValues cv = new ContentValues();
					cv.put("SeqNO", NewSeq);
					cv.put("RollingNO", _currentRolling);
					file_stream.writeText_continue("Info1", "Rolling.txt", "DeleteClientLock: " + Integer.toString(_currentRolling) + "\n", true);
					Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID_Str}, mContext, false, cv, "tbNewSeqNO");
				}else				
	        		Infos.singleton().appendNewSeqNO(DID_Str, NewSeq, _currentRolling, "tbNewSeqNO");	
	        	mCursor.close();
	        }else{
	    		//清除DID_Str的SeqNO
	    		sqlCmd = "Delete FROM tbNewSeqNO where DID_Str= '" + DID_Str + "'";
	    		Infos.singleton().W_db_Open("Delete",sqlCmd,null, mContext, false, null, "");
	    	} 
	        mCursor = Infos.singleton().W_db_Open("Run","SELECT * FROM tbPRC_TID " ,null, mContext,true, null,"");
	        mCursor.close();
	        
	        // The refresh is posted only while the HomeLock list is shown.
	        if (MyApp.ListPage.equals("HomeLock")){
				CoreDB.RefreshUI uiAction = new CoreDB.RefreshUI("Refresh",true);
				MyApp.handler_event_UI.post(uiAction);
			}

		} catch(Exception e){
			new LogException(e);
		}
	}


	/**
	 * Removes one client's rows for a lock from four tables, matched on both DID and FID. A call
	 * for this phone's own FID returns before anything is touched.
	 */
	public static void DeletePureClient(String did, String fid, Context context) {

		if (Infos.singleton().getFid().equals(fid)){
			return;
		}

		String clientName = "";
		String deviceSN = "";
		Cursor mCursor= Infos.singleton().W_db_Open("Run", "SELECT UserName, SN_Str, NickNM FROM tbClientList where DID_Str= ? and FID= ?", new String[]{ did, fid}, context,true, null, "" );
		mCursor.moveToFirst();
		if (mCursor.getCount()>0){
			// NickNM is preferred, and a null or empty one falls back to UserName.
			if (mCursor.getString(2)!=null && !mCursor.getString(2).equals(""))
				clientName = mCursor.getString(2);
			else
				clientName = mCursor.getString(0);
			if (mCursor.getString(1)!=null)
				deviceSN = mCursor.getString(1);
		}
		mCursor.close();

		String clientEmail = Infos.singleton().GetEmailByFID(fid);
		Infos.singleton().W_db_Open("Delete","Delete from tbDeviceList where DID_Str= ? and FID_Str= ?", new String[]{ did, fid}, context, false, null, "" );
		Infos.singleton().W_db_Open("Delete","Delete from tbClientList where DID_Str= ? and FID_Str= ?", new String[]{ did, fid}, context, false, null, "" );
		Infos.singleton().W_db_Open("Delete","Delete from tbAccessRight where DID_Str= ? and FID_Str= ?", new String[]{ did, fid}, context, false, null, "" );
		Infos.singleton().W_db_Open("Delete","Delete from tbAccessRight_4byte where DID_Str= ? and FID_Str= ?", new String[]{ did, fid}, context, false, null, "" );

	}

	//更新UI
				private static void UpdateUI(String sender_Pass,Context mContext){			
					// Sent through the context as an implicit broadcast; receivers read
					// sender_pass.
					Intent intent = new Intent("com.android.list_filter");
					intent.putExtra("sender_pass", sender_Pass);			
					mContext.sendBroadcast(intent);
				}
				
				/**
				 * Runs the removal of this lock's firmware-update events on a new thread and
				 * returns without waiting.
				 */
				public static void DeleteSpecificLock_FW(String DID_Str, Context mContext) {
					new Thread(new Runnable() {			
						@Override
						public void run() {		
							VisibleEventKeeper.singleton(mContext).deleteSpecificUpdateFirmware(DID_Str);
						}
					}).start();				
					
				}

				/**
				 * Carries a DID into the delayed post so SendLog runs for it on the thread of
				 * Log_Service.mHandler_ClientSync.
				 */
				private static class ClientSync implements Runnable {
					private String DID_Str;
					public ClientSync(String did_str){
						DID_Str=did_str;
					}
					@Override
					public void run() {
						SendLog(DID_Str);
					}
				}

				/**
				 * Does nothing unless the DID is non-empty, the BLE link is down and the session
				 * is done, and nothing here retries it. Otherwise it resets globals through
				 * ClearGlobal_Var, marks the scan manual, and uses AutoScan_21 on Lollipop and
				 * later or AutoScan before that. It then posts Log_Service.Close_Sync 15 s later.
				 */
				private static void SendLog(String DID_Str){
					if (!DID_Str.equals("") && GlobalVar.BLE_DisConnected && BluetoothLeService.SessionDone){//必須斷線後才能執行

						new ClearGlobal_Var();
						GlobalVar.ManualLock=true;
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
							new AutoScan_21(true,DID_Str, "Client_Sync");
						else
							new AutoScan(true,DID_Str, "Client_Sync");


						Log_Service.mHandler_ClientSync.postDelayed(Log_Service.Close_Sync,15000);
					}
				}

}
