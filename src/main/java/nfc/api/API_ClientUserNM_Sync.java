/*
 * Sends admin rename commands to the NFC tag in GlobalVar.myCard: one changes the client use name,
 * the other the lock name. Each builds a payload of a three-byte command prefix plus name bytes,
 * puts a MIME-type NDEF header sized by HeaderLen in front, and writes it in two transceive steps.
 * A second reply equal to the ISO 7816 success word 90 00 clears the matching sync flag in
 * tbDeviceList, sets GlobalVar.ErrorStatus and returns true.
 */
package nfc.api;

import android.annotation.SuppressLint;
import android.content.Context;

import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateLock;
import com.melrato.keybutler.ota.storage.Infos;

import java.math.BigInteger;
import java.util.Arrays;

import nfc.api.general_fun.LogException;

public class API_ClientUserNM_Sync {

	@SuppressLint("NewApi")
	public static boolean Admin_ChangeNM(byte[] ChangedClientUseNM,String DID_Str_Admin,Context contx){
 		try{		

			// Example: a 5-byte name gives a 6-byte NameByte starting with 5, a cmd_part1 ending
			// in 6, and HeaderLen 9, which is the three prefix bytes plus NameByte.
			// toByteArray()[0] equals the length only below 128; for a length of 200 it is the
			// sign byte 0.
			byte[] NameByte = new byte[ChangedClientUseNM.length+1];
			int HeaderLen = ChangedClientUseNM.length + 1 + 3;
			NameByte[0] = BigInteger.valueOf(ChangedClientUseNM.length).toByteArray()[0];
			int indexbyte = 0;
			for(int i=0;i<ChangedClientUseNM.length;i++){
				indexbyte = i+1;
				NameByte[indexbyte] = ChangedClientUseNM[i];						
			}
			byte[] cmd_part1 = new byte[]{(byte)0x05,(byte)0x05,BigInteger.valueOf(ChangedClientUseNM.length+1).toByteArray()[0]};
			byte[] NDEF_header = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, HeaderLen);

			byte[] UseName = IdoDep_Access.NDEF_data(cmd_part1, NameByte);
			byte[] Device = IdoDep_Access.NDEF_data(NDEF_header, UseName);

			byte[] ChangeUserNM_Cmd=IdoDep_Access.Wrap_NDEF(Device);
			byte[] readChangeUserNM_Cmd = {(byte) 0x90,(byte) 0x00};

			// Only the reply to the second transceive is checked.
			IdoDep_Access.TransceiveTag(GlobalVar.myCard,ChangeUserNM_Cmd,"Register_Read","write");

			ChangeUserNM_Cmd=IdoDep_Access.Wrap_NDEF_2nd(Device);

			if (Arrays.equals(IdoDep_Access.TransceiveTag(GlobalVar.myCard,ChangeUserNM_Cmd,"Admin_ChangeNM_Write",""),readChangeUserNM_Cmd)){
				API_DB_Check_Write.SetDB_Mark("tbDeviceList", "UR_NM_Sync", "0", DID_Str_Admin, contx);
				GlobalVar.ErrorStatus = "ChangeNM_OK";
				return true;
			}else{
				return false;
			}
			

 		}catch(Exception e){	
 			new LogException(e,"Admin_ChangeNM");
 			// A status already set is kept; only an empty one becomes ComError.
 			if(GlobalVar.ErrorStatus.equals("")){
 				GlobalVar.ErrorStatus = "ComError";
 				GlobalVar.ErrorCode = "ChNM";
 			}
 			return false;
 		}
 		
	}

	public static boolean Admin_ChangeLockNM(byte[] ChangedLockNM,String DID_Str_Admin,Context contx){
 		try{
 			// The lock name field is fixed at 16 bytes: longer names are cut and shorter ones
 			// zero-padded, so HeaderLen is always 19.
 			int LenLock = 16;
 			byte[] SegmentLockNM = new byte[LenLock];
			int HeaderLen = LenLock + 3;
			for(int i=0;i<ChangedLockNM.length;i++){
				if(i<LenLock) SegmentLockNM[i] = ChangedLockNM[i];
			}
			byte[] cmd_part1 = new byte[]{(byte)0x05,(byte)0x0C,BigInteger.valueOf(LenLock).toByteArray()[0]};
			byte[] NDEF_header = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, HeaderLen);				
	
			byte[] LockName = IdoDep_Access.NDEF_data(cmd_part1, SegmentLockNM);				
			byte[] Device = IdoDep_Access.NDEF_data(NDEF_header, LockName);
			byte[] SendLockNMCmd=IdoDep_Access.Wrap_NDEF(Device);
			byte[] readCmd = {(byte) 0x90,(byte) 0x00};
	
			IdoDep_Access.TransceiveTag(GlobalVar.myCard,SendLockNMCmd,"Admin_ChangeLockNM_Write","write");
			SendLockNMCmd=IdoDep_Access.Wrap_NDEF_2nd(Device);
			byte[] reply = IdoDep_Access.TransceiveTag(GlobalVar.myCard,SendLockNMCmd,"Admin_ChangeLockNM_Write","");
			
			// The server update is queued before the reply is checked, so it is queued even when
			// the method returns false. It carries the full, uncut name.
			String ModelVerfromLock = Infos.singleton().getFW_Version(DID_Str_Admin);
			Request_UpdateLock request_UpdateLock = new Request_UpdateLock(contx, DID_Str_Admin, new String(ChangedLockNM), ModelVerfromLock);
			PendingRequestMaker.singleton(contx).put(request_UpdateLock);
			
			if (Arrays.equals(reply,readCmd)){
				API_DB_Check_Write.SetDB_Mark("tbDeviceList", "LockNM_Sync", "0", DID_Str_Admin, contx);
				GlobalVar.ErrorStatus = "LockNM_OK";
				return true;
			}else{
				return false;
			}
						
 		}catch(Exception e){	
 			new LogException(e,"Admin_ChangeLockNM");
 			if(GlobalVar.ErrorStatus.equals("")){
 				GlobalVar.ErrorStatus = "ComError";
 				GlobalVar.ErrorCode = "ChLNM";
 			}
 			return false;
 		}

	}	
	
}
