/*
 * Builds a password-add payload and sends it through IdoDep_Access.TransceiveTag, returning the
 * reply. The payload holds a 4-byte command serial number from Infos for the DID, the 16-byte FID,
 * 16 bytes of access data, a length byte with the password, then a length byte with a 16-byte user
 * name. It is then wrapped in a record with a 3-byte header and the GlobalVar.MimeType header
 * before Wrap_NDEF.
 */
package com.melrato.quaretor.tabpage;

import android.content.Context;

import quaretor.wifi.comm.password_class;

import com.melrato.keybutler.ota.storage.Infos;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;

import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;
import nfc.api.MimeTypeWrape;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;

public class a_Password_BLE_way {
	public static password_class temp_Password;
	public static byte[] Password_BLE_In(password_class pwd_obj, String DID, Context context){
		ArrayList<Byte> temp_ByteArray = new ArrayList<Byte>();
		byte[] temp_password = pwd_obj.PWD;
		int temp_leng = temp_password.length;
		// user name, at most 15 bytes, padded to 16
		byte[] user_nm = new byte[16];
		byte[] user_nm_byte = pwd_obj.UserNM.getBytes();
		for(int i=0; i<user_nm_byte.length && i<15 ; i++){
			user_nm[i] = user_nm_byte[i];
		}
		// FID_Str must decode to at least 16 bytes and Access_Data must hold at least 16, because
		// exactly 16 of each are copied.
		byte[] fid = String_Byte.HextoByteArray(pwd_obj.FID_Str);
		byte[] Access_Data = pwd_obj.Access_Data;
		byte[] comm_sn =String_Byte.IntToBytes(Infos.singleton(context).getAddCommSN(DID,1));
		for(int i=0; i<4 ; i++){
			temp_ByteArray.add(comm_sn[i]);
		}
		for(int i=0; i<16 ; i++){
			temp_ByteArray.add(fid[i]);
		}
		for(int i=0; i<16 ; i++){
			temp_ByteArray.add(Access_Data[i]);
		}
		temp_ByteArray.add((byte)temp_leng);
		for(int i=0; i<temp_password.length ; i++){
			temp_ByteArray.add(temp_password[i]);
		}
		temp_ByteArray.add((byte)user_nm.length);
		for(int i=0; i<user_nm.length ; i++){
			temp_ByteArray.add(user_nm[i]);
		}

		byte[] ret_data = new byte[temp_ByteArray.size()];
		for(int i=0; i<temp_ByteArray.size() ; i++){
			ret_data[i] = temp_ByteArray.get(i);
		}
		// The added 3 counts the TNF_temp header that is put in front of ret_data below.
		byte[] mimeHeader = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, ret_data.length + 3);
		byte[] TNF_temp = new byte[3];
		TNF_temp[0] = 0x5;
		TNF_temp[1] = 0xd;
		// Example: a 6-byte password gives 4+16+16+1+6+1+16 = 60 bytes, and BigInteger 60 gives
		// the single byte 0x3C, which becomes the third header byte.
		int string_leng = ret_data.length;
		byte[] Leng_temp = BigInteger.valueOf(string_leng).toByteArray();
		TNF_temp[2] = Leng_temp[0];
		byte[] NDEF_temp = IdoDep_Access.NDEF_data(TNF_temp, ret_data);
		// The header goes on first and the MIME header goes in front of it, so the MIME header
		// leads the wrapped data.
		NDEF_temp = IdoDep_Access.NDEF_data(mimeHeader, NDEF_temp);
		byte[] wrapped = null;
		try {
			wrapped = IdoDep_Access.Wrap_NDEF(NDEF_temp);
		} catch (UnsupportedEncodingException e) {
			new LogException(e);
		} 
		return IdoDep_Access.TransceiveTag(wrapped);

	}

}
