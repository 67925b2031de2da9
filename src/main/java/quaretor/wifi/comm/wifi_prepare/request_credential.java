/*
 * Packs lock command fields into fixed byte layouts, appends a two-byte checksum and encrypts the
 * result, with one static method per command. Each method fills a zeroed plaintext that starts
 * with did and the key id, passes it to NDKactivity.CallCRC, and copies the first two CRC bytes
 * after it. It then encrypts that buffer with NDKactivity.CallAesEncrypt under a key read from
 * Infos and overwrites the buffer with the ciphertext. Plaintext plus CRC always totals a multiple
 * of 16 bytes, either by a fixed size or by computed padding. A null return means the key lookup
 * threw, or for gateway methods that it gave null. Data_Combine_SyncParam also updates
 * tbModalParam and sets comm_request.Data_length.
 */
package quaretor.wifi.comm.wifi_prepare;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.gateway.Gateway_RequestData;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.ArrayList;
import java.util.List;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

public class request_credential {

	/**
	 * Builds a 30-byte plaintext: did at 0-3, fid at 4-7, keyid[0] at 8, counter_value at 9-12,
	 * timestamp at 13-16 and twelve reserved bytes at 17-28. Byte 29 is never written and stays
	 * zero. With the CRC at 30-31 the buffer is 32 bytes, two AES blocks. Each source array must
	 * hold at least the bytes read from it, or the copy loop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static byte[] Data_Combine_UnLock(String AppID, byte[] Encrypt_Key, byte[] random, byte[] did, byte[] fid, byte[] keyid, byte[] counter_value, byte[] timestamp, byte[] CommandAdditionalData, Context context){
		int output_blocksize = 0;
		int i;
		// Java zero-fills new arrays, so every reserved field in this class copies zeros into the
		// plaintext.
		byte[] Reserved = new byte[12];
		byte [] Data = new byte [30];
		for(i=0;i<4;i++){
			Data[i] = did[i];
		}
		for(i=0;i<4;i++){
			Data[i+4] = fid[i];
		}
		for(i=0;i<1;i++){
			Data[i+8] = keyid[i];
		}
		for(i=0;i<4;i++){
			Data[i+9] = counter_value[i];
		}
		for(i=0;i<4;i++){
			Data[i+13] = timestamp[i];
		}
		for(i=0;i<Reserved.length;i++){
			Data[i+17] = Reserved[i];
		}
		// The CRC is computed over the plaintext alone, before any CRC bytes exist in the output
		// buffer. Only the first two bytes it returns are used.
		byte [] CRC16 = NDKactivity.CallCRC ( Data );
		 //0~29

		output_blocksize = 32;
		byte [] Data_CRC = new byte [ output_blocksize ];
		for(i=0;i< Data.length;i++){
			Data_CRC[i] = Data[i];
		}
		for(i=0;i<2;i++){
			Data_CRC[i + 30] = CRC16[i];
		}
		//AES encrypt
		byte [] encrypt = null;
		try {
			// The key comes from the stored record for AppID, not from the Encrypt_Key argument.
			// If the lookup throws, the exception is logged and null is returned.
			encrypt = Infos.singleton(context).getDID_FID_Key ( AppID );
		}catch (Exception e){
			new LogException(e);
			return null;
		}
		// The whole 32-byte buffer, CRC included, is encrypted in one call. The loop below copies
		// Data_CRC.length bytes of the result back, so the native call must return at least that
		// many.
		byte [] result = NDKactivity.CallAesEncrypt ( Data_CRC ,encrypt );
		for(i=0;i<Data_CRC.length;i++){
			Data_CRC[i] =  result[i];
		}

		return Data_CRC;
	}

	/**
	 * Builds a 14-byte plaintext: did at 0-3, fid at 4-7, keyid[0] at 8 and five reserved zeros at
	 * 9-13. With the CRC at 14-15 it fills exactly one 16-byte AES block.
	 */
	public static byte[] Data_Combine_GetLog(String AppID, byte[] Encrypt_Key, byte[] random, byte[] did, byte[] fid, byte[] keyid, byte[] timestamp, Context context){
		int output_blocksize = 0;
		int i;

		byte [] Data = new byte [14];
        byte [] Reserved = new byte[5];

		for(i=0;i<4;i++) {
			Data[i] = did[i];
		}
		for(i=0;i<4;i++) {
			Data[i+4] = fid[i];
		}
		for(i=0;i<1;i++) {
			Data[i+8] = keyid[i];
		}
		for(i=0;i<Reserved.length;i++){
			Data[i+9] = Reserved[i];
		}

		byte [] CRC16 = NDKactivity.CallCRC ( Data );

		output_blocksize = 16;
		byte [] Data_CRC = new byte [ output_blocksize ];
		for(i=0;i< Data.length;i++){
			Data_CRC[i] = Data[i];
		}
		for(i=0;i<2;i++){
			// The CRC lands at Data.length, here 14, so the offset follows the plaintext size
			// rather than a fixed index.
			Data_CRC[i + Data.length] = CRC16[i];
		}
		//AES encrypt
		byte [] encrypt = null;
		try {
			encrypt = Infos.singleton(context).getDID_FID_Key ( AppID );
		}catch (Exception e){
			new LogException(e);
			return null;
		}
		byte [] result = NDKactivity.CallAesEncrypt ( Data_CRC ,encrypt );
		for(i=0;i<Data_CRC.length;i++){
			Data_CRC[i] =  result[i];
		}

		return Data_CRC;
	}

	/**
	 * Layout: did 0-3, fid 4-7, keyid 8, the first 16 bytes decoded from hex string skD2 at 9-24,
	 * SKD2_Encorded_Key at 25-40, and the password length byte at 41. The password then fills 42
	 * to 41+password_len, keylength sits at 42+password_len, 16 key bytes follow at
	 * 43+password_len, and padding starts at 59+password_len. skD2 must decode to at least 16
	 * bytes.
	 */
	public static byte[] Data_Combine_AddPassWord(String AppID, byte[] Encrypt_Key, byte[] random, byte[] did, byte[] fid, byte[] keyid, String skD2, byte[] SKD2_Encorded_Key, int password_len, byte[] password_data, int keylength, byte[] key, byte[] CommandAdditionalData , Context context) {
		int data_length = 0;

		int output_blocksize = 0;

		int i;

		byte[] SKD2 = String_Byte.HextoByteArray(skD2);

		// 42 fixed bytes before the password, the password itself, one keylength byte and a
		// 16-byte key. The sum is 59 + password_len, which is exactly where the padding starts.
		data_length = 42 + password_len + 1 + 16;
		// The padding is 16 - ((n + 2) % 16), which always lies between 1 and 16, so plaintext
		// plus the two CRC bytes reaches a multiple of 16. For password_len 6: n = 65, 67 % 16 =
		// 3, padding 13, Data 78 bytes, output 80 bytes. When n + 2 is already a multiple of 16, a
		// full 16-byte block of padding is added.
		byte[] data_Checksum_Padding = new byte[ 16-( (data_length+2) % 16 ) ];

		byte[] Data = new byte[data_length + data_Checksum_Padding.length];

		for(i=0;i<4;i++) {
			Data[i] = did[i];
		}
		for(i=0;i<4;i++) {
			Data[i+4] = fid[i];
		}
		for(i=0;i<1;i++) {
			Data[i+8] = keyid[i];
		}
		for(i=0;i<16;i++) {
			Data[i+9] = SKD2[i];
		}
		for(i=0;i<16;i++) {
			Data[i+25] = SKD2_Encorded_Key[i];
		}

		for(i=0;i<1;i++) {
			// The cast keeps only the low 8 bits, so a password_len above 255 is stored modulo 256
			// while all its bytes are still copied.
			Data[i+41] = (byte) (password_len);
		}
		for(i=0;i<password_len;i++) {
			Data[i+42] = password_data[i];
		}
		for(i=0;i<1;i++) {
			Data[i+42+password_len] = (byte) (keylength);
		}
		for(i=0;i<16;i++) {
			Data[i+43+password_len] = key[i];
		}
		for(i=0;i<data_Checksum_Padding.length;i++) {
			Data[i+59+password_len] = data_Checksum_Padding[i];
		}
		byte [] CRC16 = NDKactivity.CallCRC ( Data );
		output_blocksize = Data.length + 2;
		byte [] Data_CRC = new byte [ output_blocksize ];
		for(i=0;i< Data.length;i++){
			Data_CRC[i] = Data[i];

		}
		for(i=0;i<2;i++){
			Data_CRC[i+Data.length] = CRC16[i];
		}



		byte [] encrypt = null;
		try {
			encrypt = Infos.singleton(context).getDID_FID_Key ( AppID );
		}catch (Exception e){
			new LogException(e);
			return null;
		}
		byte [] result = NDKactivity.CallAesEncrypt ( Data_CRC , encrypt );
		for(i=0;i<Data_CRC.length;i++){
			Data_CRC[i] =  result[i];
		}



		return Data_CRC;
	}

	/**
	 * Builds 46 bytes: did, fid and keyid at 0-8, the decoded skD2 at 9-24, SKD2_Encorded_Key at
	 * 25-40 and five reserved zeros at 41-45. With the CRC this gives 48 bytes, three AES blocks.
	 */
	public static byte[] Data_Combine_UpdateAccess(String AppID, String skD2, byte[] SKD2_Encorded_Key, byte[] Encrypt_Key, byte[] random, byte[] did, byte[] fid, byte[] keyid, byte[] timestamp, Context context){
		int data_length = 0;
		int i;


		byte[] SKD2 = String_Byte.HextoByteArray(skD2);


		data_length = 41 + 5;

		byte[] Data = new byte[data_length];

		for(i=0;i<4;i++) {
			Data[i] = did[i];
		}
		for(i=0;i<4;i++) {
			Data[i+4] = fid[i];
		}
		for(i=0;i<1;i++) {
			Data[i+8] = keyid[i];
		}
		for(i=0;i<16;i++) {
			Data[i+9] = SKD2[i];
		}
		for(i=0;i<16;i++) {
			Data[i+25] = SKD2_Encorded_Key[i];
		}
		byte[] Reserved = new byte[5];
		for(i=0;i<Reserved.length;i++) {
			Data[i+41] = Reserved[i];
		}

		byte [] CRC16 = NDKactivity.CallCRC ( Data );

		byte [] Data_CRC = new byte [ Data.length + 2];
		for(i=0;i< Data.length;i++){
			Data_CRC[i] = Data[i];
		}
		for(i=0;i<2;i++){
			Data_CRC[i+Data.length] = CRC16[i];
		}



		byte [] encrypt = null;
		try {
			encrypt = Infos.singleton(context).getDID_FID_Key ( AppID );
		}catch (Exception e){
			new LogException(e);
			return null;
		}
		byte [] result = NDKactivity.CallAesEncrypt ( Data_CRC , encrypt );
		for(i=0;i<Data_CRC.length;i++){
			Data_CRC[i] =  result[i];
		}


		return Data_CRC;
	}




	/**
	 * Builds 30 bytes: did, fid and keyid at 0-8, the first 16 decoded skD2 bytes at 9-24 and five
	 * reserved zeros at 25-29. With the CRC this gives 32 bytes. SKD2_Encorded_Key is not placed
	 * in this layout.
	 */
	public static byte[] Data_Combine_DeleteClient(String AppID, String skD2, byte[] SKD2_Encorded_Key, byte[] random, byte[] did, byte[] fid, byte[] keyid, byte[] timestamp, Context context){
		int data_length = 0;
		int i;


		byte[] SKD2 = String_Byte.HextoByteArray(skD2);


		data_length = 25 + 5;

		byte[] Data = new byte[data_length];

		for(i=0;i<4;i++) {
			Data[i] = did[i];
		}
		for(i=0;i<4;i++) {
			Data[i+4] = fid[i];
		}
		for(i=0;i<1;i++) {
			Data[i+8] = keyid[i];
		}
		for(i=0;i<16;i++) {
			Data[i+9] = SKD2[i];
		}
		byte[] Reserved = new byte[5];
		for(i=0;i<Reserved.length;i++) {
			Data[i+25] = Reserved[i];
		}

		byte [] CRC16 = NDKactivity.CallCRC ( Data );

		byte [] Data_CRC = new byte [ Data.length + 2];
		for(i=0;i< Data.length;i++){
			Data_CRC[i] = Data[i];
		}
		for(i=0;i<2;i++){
			Data_CRC[i+Data.length] = CRC16[i];
		}



		byte [] encrypt = null;
		try {
			encrypt = Infos.singleton(context).getDID_FID_Key ( AppID );
		}catch (Exception e){
			new LogException(e);
			return null;
		}

		byte [] result = NDKactivity.CallAesEncrypt ( Data_CRC , encrypt );
		for(i=0;i<Data_CRC.length;i++){
			Data_CRC[i] =  result[i];
		}



		return Data_CRC;
	}



	/**
	 * Builds 14 bytes: did, fid and keyid at 0-8, the first four CancelUnlockID bytes at 9-12 and
	 * one reserved zero at 13. With the CRC this gives 16 bytes, one AES block.
	 */
	public static byte[] Data_Combine_CancelUnlock(String AppID, byte[] CancelUnlockID, byte[] random, byte[] Encrypt_Key, byte[] did, byte[] fid, byte[] keyid, byte[] timestamp, Context context){
		int data_length = 0;
		int i;


		byte[] Reserved = new byte[1];




		data_length = 13 + Reserved.length;

		byte[] Data = new byte[data_length];

		for(i=0;i<4;i++) {
			Data[i] = did[i];
		}
		for(i=0;i<4;i++) {
			Data[i+4] = fid[i];
		}
		for(i=0;i<1;i++) {
			Data[i+8] = keyid[i];
		}
		for(i=0;i<4;i++) {
			Data[i+9] = CancelUnlockID[i];
		}
		for(i=0;i<Reserved.length;i++) {
			Data[i+13] = Reserved[i];
		}



		byte [] CRC16 = NDKactivity.CallCRC ( Data );

		byte [] Data_CRC = new byte [ Data.length + 2];
		for(i=0;i< Data.length;i++){
			Data_CRC[i] = Data[i];
		}
		for(i=0;i<2;i++){
			Data_CRC[i+Data.length] = CRC16[i];
		}




		byte [] encrypt = null;
		try {
			encrypt = Infos.singleton(context).getDID_FID_Key ( AppID );
		}catch (Exception e){
			new LogException(e);
			return null;
		}
		byte [] result = NDKactivity.CallAesEncrypt ( Data_CRC , encrypt );
		for(i=0;i<Data_CRC.length;i++){
			Data_CRC[i] =  result[i];
		}


		return Data_CRC;
	}



	/**
	 * Builds 30 bytes: did, fid and keyid at 0-8, 16 bytes of schedule_ID at 9-24 and five
	 * reserved zeros at 25-29. With the CRC this gives 32 bytes. schedule_ID must hold at least 16
	 * bytes.
	 */
	public static byte[] Data_Combine_ScheduleChannel(String AppID, byte[] schedule_ID, byte[] random, byte[] Encrypt_Key, byte[] did, byte[] fid, byte[] keyid, byte[] timestamp, Context context){
		int data_length = 0;
		int i;




		data_length = 25 + 5;

		byte[] Data = new byte[data_length];

		for(i=0;i<4;i++) {
			Data[i] = did[i];
		}
		for(i=0;i<4;i++) {
			Data[i+4] = fid[i];
		}
		for(i=0;i<1;i++) {
			Data[i+8] = keyid[i];
		}
		for(i=0;i<16;i++) {
			Data[i+9] = schedule_ID[i];
		}
		byte[] Reserved = new byte[5];
		for(i=0;i<Reserved.length;i++) {
			Data[i+25] = Reserved[i];
		}

		byte [] CRC16 = NDKactivity.CallCRC ( Data );

		byte [] Data_CRC = new byte [ Data.length + 2];
		for(i=0;i< Data.length;i++){
			Data_CRC[i] = Data[i];
		}
		for(i=0;i<2;i++){
			Data_CRC[i+Data.length] = CRC16[i];
		}




		byte [] encrypt = null;
		try {
			encrypt = Infos.singleton(context).getDID_FID_Key ( AppID );
		}catch (Exception e){
			new LogException(e);
			return null;
		}

		byte [] result = NDKactivity.CallAesEncrypt ( Data_CRC , encrypt );
		for(i=0;i<Data_CRC.length;i++){
			Data_CRC[i] =  result[i];
		}



		return Data_CRC;
	}

	/**
	 * Builds 46 bytes: did, fid and keyid at 0-8, the current time at 9-12, the decoded skD2 at
	 * 13-28, a flag byte at 29, the same time again at 30-33 and twelve reserved zeros at 34-45.
	 * With the CRC this gives 48 bytes. The timestamp argument is not placed; the time comes from
	 * the device clock.
	 */
	public static byte[] Data_Combine_SuspendClient(String AppID, String skD2, byte[] SKD2_Encorded_Key, byte[] random, byte[] did, byte[] fid, byte[] keyid, byte[] timestamp, Context context, String enable){
		int data_length = 0;
		int i;
		byte[] device_time;



		byte[] SKD2 = String_Byte.HextoByteArray(skD2);

		long time;
		// Epoch milliseconds divided by 1000 give whole seconds, which are cast to int and turned
		// into bytes by String_Byte.IntToBytes. The first four bytes it returns are copied.
		time = System.currentTimeMillis();
		time /= 1000;
		device_time = String_Byte.IntToBytes((int)time);


		data_length = 34 + 12;

		byte[] Data = new byte[data_length];

		for(i=0;i<4;i++) {
			Data[i] = did[i];
		}
		for(i=0;i<4;i++) {
			Data[i+4] = fid[i];
		}
		for(i=0;i<1;i++) {
			Data[i+8] = keyid[i];
		}
		for(i=0;i<4;i++) {
			Data[i+9] = device_time[i];
		}
		for(i=0;i<16;i++) {
			Data[i+13] = SKD2[i];
		}

		// Only the exact string "1" sets the flag. Any other value gives 0, and a null enable
		// throws NullPointerException.
		if(enable.equals("1")){
			Data[29] = 1;
		}else{
			Data[29] = 0;
		}

        for(i=0;i<4;i++) {
            Data[i+30] = device_time[i];
        }
		byte[] Reserved = new byte[12];
		for(i=0;i<Reserved.length;i++) {
			Data[i+34] = Reserved[i];
		}

		byte [] CRC16 = NDKactivity.CallCRC ( Data );

		byte [] Data_CRC = new byte [ Data.length + 2];
		for(i=0;i< Data.length;i++){
			Data_CRC[i] = Data[i];
		}
		for(i=0;i<2;i++){
			Data_CRC[i+Data.length] = CRC16[i];
		}



		byte [] encrypt = null;
		try {
			encrypt = Infos.singleton(context).getDID_FID_Key ( AppID );
		}catch (Exception e){
			new LogException(e);
			return null;
		}
		byte [] result = NDKactivity.CallAesEncrypt ( Data_CRC , encrypt );

		for(i=0;i<Data_CRC.length;i++){
			Data_CRC[i] =  result[i];
		}



		return Data_CRC;
	}


	/**
	 * Layout: did, fid and keyid at 0-8, four bytes taken from key_07 at 9-12, the decoded skD2 at
	 * 13-28, all of key_07 from 29, and then padding from 81 - slition_aes. For the copy to end
	 * where the padding begins, key_07 must be 52 - slition_aes bytes long.
	 */
	public static byte[] Data_Combine_Update2(String AppID, byte[] key_07, byte[] random, byte[] Encrypt_Key, byte[] did, byte[] fid, byte[] keyid, String skD2_Slition_for_AES, byte[] seed,  byte[] SKD2_Encorded_Key, Context context, int slition_aes){
		int data_length = 0;
		int i;
		byte[] seed_Slition_for_AES = new byte[4];

		for(i=0;i<seed_Slition_for_AES.length;i++){
			// Reads key_07[48 - slition_aes] through key_07[51 - slition_aes]. With slition_aes 0
			// and a 52-byte key_07 these are indexes 48-51. With slition_aes 28 and a 24-byte
			// key_07 they are 20-23. In both cases they are the last four bytes.
			seed_Slition_for_AES[i] = key_07[51 - slition_aes - 3 +i];
		}


		byte[] SKD2 = String_Byte.HextoByteArray(skD2_Slition_for_AES);



		data_length = 81 - slition_aes;
		// For slition_aes 0: data_length 81, 83 % 16 = 3, padding 13, Data 94 bytes, output 96.
		// For slition_aes 28: data_length 53, 55 % 16 = 7, padding 9, Data 62 bytes, output 64.
		byte[] data_Checksum_Padding = new byte[ 16-( (data_length+2) % 16 ) ];

		byte[] Data = new byte[data_length + data_Checksum_Padding.length];

		for(i=0;i<4;i++) {
			Data[i] = did[i];
		}
		for(i=0;i<4;i++) {
			Data[i+4] = fid[i];
		}
		for(i=0;i<1;i++) {
			Data[i+8] = keyid[i];
		}
		for(i=0;i<seed_Slition_for_AES.length;i++) {
			Data[i+9] = seed_Slition_for_AES[i];
		}
		for(i=0;i<16;i++) {
			Data[i+13] = SKD2[i];
		}
		for(i=0;i< key_07.length;i++) {
			Data[i+29] = key_07[i];
		}
		for(i=0;i< data_Checksum_Padding.length;i++) {
			Data[i+81 - slition_aes] = data_Checksum_Padding[i];
		}

		byte [] CRC16 = NDKactivity.CallCRC ( Data );

		byte [] Data_CRC = new byte [ Data.length + 2];
		for(i=0;i< Data.length;i++){
			Data_CRC[i] = Data[i];
		}
		for(i=0;i<2;i++){
			Data_CRC[i+Data.length] = CRC16[i];
		}



		byte [] encrypt = null;
		try {
			encrypt = Infos.singleton(context).getDID_FID_Key ( AppID );
		}catch (Exception e){
			new LogException(e);
			return null;
		}
		byte [] result = NDKactivity.CallAesEncrypt ( Data_CRC , encrypt );

		for(i=0;i<Data_CRC.length;i++){
			Data_CRC[i] =  result[i];
		}



		return Data_CRC;
	}

	/**
	 * Layout: did, fid and keyid at 0-8, timestamp_seed[22..25] at 9-12, the decoded skD2 at
	 * 13-28, timestamp_seed from 29 and seven reserved zeros at 55-61. timestamp_seed must be 26
	 * bytes so that it ends at 54. The 62 plaintext bytes plus the CRC give 64.
	 */
	public static byte[] Data_Combine_Update2_16byte(String AppID, byte[] timestamp_seed, byte[] random, byte[] Encrypt_Key, byte[] did, byte[] fid, byte[] keyid, String skD2_Slition_for_AES, byte[] response_data, byte[] SKD2_Encorded_Key, Context context){
		int data_length = 0;
		int i;
		byte[] seed_Slition_for_AES = new byte[4];

		for(i=0;i<seed_Slition_for_AES.length;i++){
			seed_Slition_for_AES[i] = timestamp_seed[22 +i];
		}


		byte[] SKD2 = String_Byte.HextoByteArray(skD2_Slition_for_AES);



		data_length = 55;
		byte[] Reserved = new byte[7];

		byte[] Data = new byte[data_length + Reserved.length];

		for(i=0;i<4;i++) {
			Data[i] = did[i];
		}
		for(i=0;i<4;i++) {
			Data[i+4] = fid[i];
		}
		for(i=0;i<1;i++) {
			Data[i+8] = keyid[i];
		}
		for(i=0;i<seed_Slition_for_AES.length;i++) {
			Data[i+9] = seed_Slition_for_AES[i];
		}
		for(i=0;i<16;i++) {
			Data[i+13] = SKD2[i];
		}
		// Every byte of timestamp_seed is copied. If it is longer than 26 it overwrites the
		// reserved bytes, and if it is longer than 33 it runs past the array end.
		for(i=0;i< timestamp_seed.length;i++) {
			Data[i+29] = timestamp_seed[i];
		}
		for(i=0;i< Reserved.length;i++) {
			Data[i+55] = Reserved[i];
		}

		byte [] CRC16 = NDKactivity.CallCRC ( Data );

		byte [] Data_CRC = new byte [ Data.length + 2];
		for(i=0;i< Data.length;i++){
			Data_CRC[i] = Data[i];
		}
		for(i=0;i<2;i++){
			Data_CRC[i+Data.length] = CRC16[i];
		}



		byte [] encrypt = null;
		try {
			encrypt = Infos.singleton(context).getDID_FID_Key ( AppID );
		}catch (Exception e){
			new LogException(e);
			return null;
		}
		byte [] result = NDKactivity.CallAesEncrypt ( Data_CRC , encrypt );

		for(i=0;i<Data_CRC.length;i++){
			Data_CRC[i] =  result[i];
		}



		return Data_CRC;
	}

	/**
	 * Builds 46 bytes: did, fid and keyid at 0-8, the device time in seconds at 9-12, the decoded
	 * skD2 at 13-28, the same time again at 29-32 and thirteen reserved zeros at 33-45. With the
	 * CRC this gives 48 bytes. The timestamp argument is not placed.
	 */
	public static byte[] Data_Combine_DeleteClient2(String AppID, String skD2, byte[] SKD2_Encorded_Key, byte[] random, byte[] did, byte[] fid, byte[] keyid, byte[] timestamp, Context context){
		int data_length = 0;
		int i;
		byte[] device_time;



		byte[] SKD2 = String_Byte.HextoByteArray(skD2);

		long time;
		time = System.currentTimeMillis();
		time /= 1000;
		device_time = String_Byte.IntToBytes((int)time);


		data_length = 33 + 13;

		byte[] Data = new byte[data_length];

		for(i=0;i<4;i++) {
			Data[i] = did[i];
		}
		for(i=0;i<4;i++) {
			Data[i+4] = fid[i];
		}
		for(i=0;i<1;i++) {
			Data[i+8] = keyid[i];
		}
		for(i=0;i<4;i++) {
			Data[i+9] = device_time[i];
		}
		for(i=0;i<16;i++) {
			Data[i+13] = SKD2[i];
		}

		for(i=0;i<4;i++) {
			Data[i+29] = device_time[i];
		}

		byte[] Reserved = new byte[13];
		for(i=0;i<Reserved.length;i++) {
			Data[i+33] = Reserved[i];
		}

		byte [] CRC16 = NDKactivity.CallCRC ( Data );

		byte [] Data_CRC = new byte [ Data.length + 2];
		for(i=0;i< Data.length;i++){
			Data_CRC[i] = Data[i];
		}
		for(i=0;i<2;i++){
			Data_CRC[i+Data.length] = CRC16[i];
		}



		byte [] encrypt = null;
		try {
			encrypt = Infos.singleton(context).getDID_FID_Key ( AppID );
		}catch (Exception e){
			new LogException(e);
			return null;
		}
		byte [] result = NDKactivity.CallAesEncrypt ( Data_CRC , encrypt );

		for(i=0;i<Data_CRC.length;i++){
			Data_CRC[i] =  result[i];
		}



		return Data_CRC;
	}


	/**
	 * Builds a variable-length packet of parameter entries read from tbModalParam. The header is
	 * 14 bytes: did, fid, keyid, the current time in seconds and an entry count. Each entry then
	 * holds the first byte of its ParamID, a length byte, the data and the time again. The packet
	 * is padded, given a CRC and encrypted.
	 */
	public static byte[] Data_Combine_SyncParam(String AppID, String skD2, byte[] SKD2_Encorded_Key, byte[] random, byte[] did, byte[] fid, byte[] keyid, byte[] timestamp, Context context){
		int data_length = 0;
		int i;
		byte[] device_time;

		long time;
		time = System.currentTimeMillis();
		time /= 1000;
		device_time = String_Byte.IntToBytes((int)time);


		Cursor c_keylist;
		List<byte[]> Param_ID = new ArrayList<byte[]>();
		List<Integer> Param_ID_Length = new ArrayList<Integer>();
		List<byte[]> Param_Data = new ArrayList<byte[]>();

		// Selects this AppID's rows that are flagged ParamSync '1' and whose ParamID_Str is not
		// '34'. Column 7 supplies the parameter data and column 4 the ParamID.
		c_keylist = Infos.singleton().W_db_Open("Run","SELECT * FROM tbModalParam where DID_Str= ? and ParamSync='1' and ParamID_Str<> '34' " ,new String[]{AppID} ,MyApp.mContext,true,null,"");
     	c_keylist.moveToFirst();


		int WriteCount = 0;
		int length = 0;
		for(i=0;i < c_keylist.getCount() ;i++){

			// Rows whose data blob is null are skipped without changing length, so they take no
			// space and are not marked.
			if ( c_keylist.getBlob(7) != null ){
				length += 2;
				length += 4;
				length += c_keylist.getBlob(7).length;

				// The running entry length is held under 184 bytes, which bounds the packet size;
				// the entry that would cross it is left for the next sync.
				if(length >= 184){
					// Subtracting the six entry overhead bytes and the data length undoes the
					// addition above. length then counts only the accepted entries, which the
					// header sum below relies on.
					length -= 6 + c_keylist.getBlob(7).length;
					break;
				}else{
					Param_ID_Length.add( c_keylist.getBlob(7).length );
					Param_Data.add( c_keylist.getBlob(7) );
					Param_ID.add( c_keylist.getBlob(4) );

					String ParamID_Str = String_Byte.bytArrayToHex(c_keylist.getBlob(4));

					ContentValues value;
					value = new ContentValues();
					// Each accepted row is set to ParamSync "2" as soon as it is collected. This
					// happens before the key lookup, so the rows stay at "2" even when the method
					// later returns null.
					value.put("ParamSync", "2");
					String Where = "DID_Str= ? and ParamID_Str= ?";
					Infos.singleton().W_db_Open("Update", Where,new String[]{ AppID , ParamID_Str} ,MyApp.mContext, false ,value,"tbModalParam");

				}

			}
			c_keylist.moveToNext();

		}
		c_keylist.close();



		// The count is written as one byte at Data[13], so it holds up to 255 entries. The
		// 184-byte cap keeps the real count far below that.
		WriteCount = Param_Data.size();

		// 6 + 8 = 14 header bytes: did 4, fid 4, keyid 1, time 4 and count 1. The entries start at
		// 14.
		length += 6;
		length += 8;



		data_length = length;
		// Example with two entries of 2 and 4 data bytes: entries (6+2) + (6+4) = 18, plus 14
		// gives 32, 34 % 16 = 2, padding 14, Data 46 bytes, output 48.
		byte[] data_Checksum_Padding = new byte[ 16-( (data_length+2) % 16 ) ];

		byte[] Data = new byte[data_length + data_Checksum_Padding.length];

		for(i=0;i<4;i++) {
			Data[i] = did[i];
		}
		for(i=0;i<4;i++) {
			Data[i+4] = fid[i];
		}
		for(i=0;i<1;i++) {
			Data[i+8] = keyid[i];
		}
		for(i=0;i<4;i++) {
			Data[i+9] = device_time[i];
		}

		Data[13] = (byte) WriteCount;

		// each entry: ParamID, length, data, timestamp
		int datai = 0;
		// Continuing that example: entry one has its ID at 14, length at 15, data at 16-17 and
		// time at 18-21, leaving datai at 8. Entry two has its ID at 22, length at 23, data at
		// 24-27 and time at 28-31, leaving datai at 18. The padding then starts at 14 + 18 = 32.
		for(i=0;i<WriteCount;i++) {
			Data[datai+14] = Param_ID.get(i)[0];
			Data[datai+15] = Param_ID_Length.get(i).byteValue();
			for(int j=0;j<Param_Data.get(i).length;j++) {
				Data[j+16+datai] = Param_Data.get(i)[j];
			}
			for(int j=0;j<4;j++) {
				Data[j+16+ Param_Data.get(i).length + datai] = device_time[j];
			}

			datai += 2;
			datai += Param_Data.get(i).length + 4;
		}

		for(i=0;i<data_Checksum_Padding.length;i++) {
			Data[i+14+datai] = data_Checksum_Padding[i];
		}


		byte [] CRC16 = NDKactivity.CallCRC ( Data );

		byte [] Data_CRC = new byte [ Data.length + 2];
		for(i=0;i< Data.length;i++){
			Data_CRC[i] = Data[i];
		}
		for(i=0;i<2;i++){
			Data_CRC[i+Data.length] = CRC16[i];
		}

		// The length value is the encrypted output length plus 4, for the example 48 + 4 = 52.
		// Bytes 2 and 3 of its IntToBytes form are stored in the static comm_request.Data_length.
		// This field is set before the key lookup, so it changes even when null is returned.
		int w_length = Data_CRC.length + 4;
		byte[] w_length_CRC = String_Byte.IntToBytes(w_length);
		byte [] ParamUID_ParamData = new byte [] { w_length_CRC[2] , w_length_CRC[3] };
		comm_request.Data_length = ParamUID_ParamData;

		byte [] encrypt = null;
		try {
			encrypt = Infos.singleton(context).getDID_FID_Key ( AppID );
		}catch (Exception e){
			new LogException(e);
			return null;
		}

		byte [] result = NDKactivity.CallAesEncrypt ( Data_CRC , encrypt );

		for(i=0;i<Data_CRC.length;i++){
			Data_CRC[i] =  result[i];
		}



		return Data_CRC;
	}

	/**
	 * Layout: did, fid and keyid at 0-8, four seed bytes at 9-12, the decoded skD2 at 13-28, all
	 * of seed from 29, the password length at 81 - slition_aes, the password after it, then
	 * slotID, 16 user_attr_data bytes and padding. seed must be 52 bytes when slition_aes is 0 and
	 * 24 bytes when it is 28, so that it ends just before the length byte.
	 */
	public static byte[] Data_Combine_AddPassWord2(String AppID, byte[] seed, byte[] random, byte[] Encrypt_Key, byte[] did, byte[] fid, byte[] keyid, String skD2, byte[] SKD2_Encorded_Key, int password_len, byte[] password_data, int slotID, byte[] user_attr_data, byte[] data , Context context) {
		int data_length = 0;
		int data_length_padding = 0;
		int i;
		int slition_aes = 0;



		// The code-lock mode applies only when ParamConvert reports exactly "kic" for this AppID.
		// It selects a 71-byte base with slition_aes 28, and otherwise a 99-byte base with
		// slition_aes 0.
		boolean code_enable = new ParamConvert(MyApp.mContext).IsCodeLock_KIC( AppID ).equals("kic");

		if(code_enable){
			// For password_len 6 with code_enable set: 71 + 6 + 2 = 79, 79 % 16 = 15, padding 1,
			// data_length 78, output 80. Without it: 99 + 6 + 2 = 107, 107 % 16 = 11, padding 5,
			// data_length 110, output 112.
			data_length_padding = 16-(( 71+password_len+2) % 16);
		}else{
			data_length_padding = 16-(( 99+password_len+2) % 16);
		}

		byte[] data_Checksum_Padding = new byte[ data_length_padding ];

		if(code_enable){


            data_length = 71 + password_len + data_length_padding;
			slition_aes = 28;

        }else{

            data_length = 99 + password_len + data_length_padding;
			slition_aes = 0;

        }


		byte[] Data = new byte[data_length];


		for(i=0;i<4;i++) {
			Data[i] = did[i];
		}
		for(i=0;i<4;i++) {
			Data[i+4] = fid[i];
		}
		for(i=0;i<1;i++) {
			Data[i+8] = keyid[i];
		}

		for(i=0;i<4;i++) {
			// Reads seed[48 - slition_aes] through seed[51 - slition_aes], which are the last four
			// bytes of a 52-byte or 24-byte seed.
			Data[i+9] = seed[51 - slition_aes - 3 + i];
		}

		byte[] SKD2 = String_Byte.HextoByteArray(skD2);
		for(i=0;i<16;i++) {
			Data[i+13] = SKD2[i];
		}

		for(i=0;i<seed.length;i++) {
			Data[i+29] = seed[i];
		}

		for(i=0;i<1;i++) {
			Data[i+81 - slition_aes ] = (byte) (password_len);
		}
		for(i=0;i<password_len;i++) {
			Data[i+82- slition_aes ] = password_data[i];
		}
		for(i=0;i<1;i++) {
			Data[i+82- slition_aes + password_len] = (byte) (slotID);
		}
		for(i=0;i<16;i++) {
			Data[i+83- slition_aes + password_len] = user_attr_data[i];
		}
		for(i=0;i<data_Checksum_Padding.length;i++) {
			// The padding starts at 99 - slition_aes + password_len, which equals the base plus
			// password_len. The array therefore ends exactly where the padding ends.
			Data[i+99- slition_aes + password_len] = data_Checksum_Padding[i];
		}

		byte [] CRC16 = NDKactivity.CallCRC ( Data );

		byte [] Data_CRC = new byte [ Data.length + 2];
		for(i=0;i< Data.length;i++){
			Data_CRC[i] = Data[i];
		}
		for(i=0;i<2;i++){
			Data_CRC[i+Data.length] = CRC16[i];
		}



		byte [] encrypt = null;
		try {
			encrypt = Infos.singleton(context).getDID_FID_Key ( AppID );
		}catch (Exception e){
			new LogException(e);
			return null;
		}

		byte [] result = NDKactivity.CallAesEncrypt ( Data_CRC , encrypt );

		for(i=0;i<Data_CRC.length;i++){
			Data_CRC[i] =  result[i];
		}



		return Data_CRC;
	}

	/**
	 * A fixed 26-byte timestamp_seed at 29-54, so the password length byte sits at 55, password at
	 * 56, slotID at 56 + password_len, and user_attr_data (16 bytes) before the padding at 73 +
	 * password_len.
	 */
	public static byte[] Data_Combine_AddPassWord2_16byte(String AppID, byte[] timestamp_seed, byte[] random, byte[] Encrypt_Key, byte[] did, byte[] fid, byte[] keyid, String skD2, byte[] SKD2_Encorded_Key, int password_len, byte[] password_data, int slotID, byte[] user_attr_data, byte[] data , Context context) {
		int data_length = 0;
		int data_length_padding = 0;
		int i;
		int slition_aes = 0;






        // The base is fixed at 73 because the 26-byte timestamp_seed replaces the 52-byte seed.
        // For password_len 6: 73 + 6 + 2 = 81, 81 % 16 = 1, padding 15, data_length 94, output 96.
        data_length_padding = 16-(( 73+password_len+2) % 16);
		byte[] data_Checksum_Padding = new byte[ data_length_padding ];






            data_length = 73 + password_len + data_length_padding;


		byte[] Data = new byte[data_length];


		for(i=0;i<4;i++) {
			Data[i] = did[i];
		}
		for(i=0;i<4;i++) {
			Data[i+4] = fid[i];
		}
		for(i=0;i<1;i++) {
			Data[i+8] = keyid[i];
		}



		for(i=0;i<4;i++) {
			// The last 4 bytes of the 26-byte timestamp_seed.
			Data[i+9] = timestamp_seed[22 + i];
		}

		byte[] SKD2 = String_Byte.HextoByteArray(skD2);
		for(i=0;i<16;i++) {
			Data[i+13] = SKD2[i];
		}

		for(i=0;i<timestamp_seed.length;i++) {
			Data[i+29] = timestamp_seed[i];
		}

		for(i=0;i<1;i++) {
			// slition_aes stays 0 here, so each offset is the 52-byte-seed offset minus 26. The
			// length byte lands at 55 right after timestamp_seed.
			Data[i+81 - slition_aes - 26] = (byte) (password_len);
		}
		for(i=0;i<password_len;i++) {
			Data[i+82- slition_aes - 26] = password_data[i];
		}
		for(i=0;i<1;i++) {
			Data[i+82- slition_aes + password_len - 26] = (byte) (slotID);
		}
		for(i=0;i<16;i++) {
			Data[i+83- slition_aes + password_len - 26] = user_attr_data[i];
		}
		for(i=0;i<data_Checksum_Padding.length;i++) {
			Data[i+99- slition_aes + password_len - 26] = data_Checksum_Padding[i];
		}

		byte [] CRC16 = NDKactivity.CallCRC ( Data );

		byte [] Data_CRC = new byte [ Data.length + 2];
		for(i=0;i< Data.length;i++){
			Data_CRC[i] = Data[i];
		}
		for(i=0;i<2;i++){
			Data_CRC[i+Data.length] = CRC16[i];
		}



		byte [] encrypt = null;
		try {
			encrypt = Infos.singleton(context).getDID_FID_Key ( AppID );
		}catch (Exception e){
			new LogException(e);
			return null;
		}

		byte [] result = NDKactivity.CallAesEncrypt ( Data_CRC , encrypt );

		for(i=0;i<Data_CRC.length;i++){
			Data_CRC[i] =  result[i];
		}



		return Data_CRC;
	}

	/**
	 * Builds 62 bytes: did, fid and keyid at 0-8, the device time in seconds at 9-12,
	 * response_data from 13 and one padding byte after it. With the CRC this gives 64 bytes.
	 * response_data may be at most 48 bytes long, or the padding write runs past the array end.
	 * Unwritten bytes stay zero.
	 */
	public static byte[] Data_Combine_Channel2(String AppID, byte[] key_07, byte[] random, byte[] did, byte[] fid, byte[] keyid, String skD2_Slition_for_AES, byte[] response_data, byte[] SKD2_Encorded_Key,  Context context){
		int i;


		byte[] data_Checksum_Padding = new byte[1];

		byte[] Data = new byte[62];

		for(i=0;i<4;i++) {
			Data[i] = did[i];
		}
		for(i=0;i<4;i++) {
			Data[i+4] = fid[i];
		}

        Data[8] = keyid [ 0 ];

		long time;
		time = System.currentTimeMillis();
		time /= 1000;
		// The time comes from the device clock at call time, so two calls in different seconds
		// give different plaintext and ciphertext.
		byte [] seed = String_Byte.IntToBytes((int)time);

		for(i=0;i<4;i++) {
			Data[i+9] = seed[i];
		}

		for(i=0;i<response_data.length;i++) {
			Data[i+13] = response_data[i];
		}

		for(i=0;i<data_Checksum_Padding.length;i++) {
			Data[i + 13 + response_data.length] = data_Checksum_Padding[i];
		}

		byte [] CRC16 = NDKactivity.CallCRC ( Data );

		byte [] Data_CRC = new byte [ Data.length + 2];
		for(i=0;i< Data.length;i++){
			Data_CRC[i] = Data[i];
		}
		for(i=0;i<2;i++){
			Data_CRC[i+Data.length] = CRC16[i];
		}



		byte [] encrypt = null;
		try {
			encrypt = Infos.singleton(context).getDID_FID_Key ( AppID );
		}catch (Exception e){
			new LogException(e);
			return null;
		}
		byte [] result = NDKactivity.CallAesEncrypt ( Data_CRC , encrypt );

		for(i=0;i<Data_CRC.length;i++){
			Data_CRC[i] =  result[i];
		}



		return Data_CRC;
	}


	/**
	 * Builds the same 14-byte layout as the log request: did, fid and keyid at 0-8 and five
	 * reserved zeros. With the CRC it fills one 16-byte AES block.
	 */
	public static byte[] Data_Combine_TEST_INTERNET(String AppID, byte[] Encrypt_Key, byte[] random, byte[] did, byte[] fid, byte[] keyid, byte[] timestamp, Context context){

		int i;
		byte [] Reserved = new byte [5];

		byte [] Data = new byte [14];

		for(i=0;i<4;i++){
			Data[i] = did[i];
		}
		for(i=0;i<4;i++){
			Data[i+4] = fid[i];
		}
		Data[8] = keyid [0];
		for(i=0;i<Reserved.length;i++) {
			Data[i+9] = Reserved[i];
		}

		byte [] CRC16 = NDKactivity.CallCRC ( Data );
		//0~13


		byte [] Data_CRC = new byte [ Data.length + 2];
		for(i=0;i< Data.length;i++){
			Data_CRC[i] = Data[i];
		}
		for(i=0;i<2;i++){
			Data_CRC[i+Data.length] = CRC16[i];
		}
		//AES encrypt
		byte [] encrypt = null;
		try {
			encrypt = Infos.singleton(context).getDID_FID_Key ( AppID );
		}catch (Exception e){
			new LogException(e);
			return null;
		}
		byte [] result = NDKactivity.CallAesEncrypt ( Data_CRC ,encrypt );
		for(i=0;i<Data_CRC.length;i++){
			Data_CRC[i] =  result[i];
		}

		return Data_CRC;
	}

	/**
	 * Same 30-byte layout as the unlock request, except the reserved run is 13 bytes at 17-29. It
	 * therefore fills the plaintext to its end. With the CRC this gives 32 bytes.
	 */
	public static byte[] Data_Combine_Remote_Unlock(String AppID, byte[] Encrypt_Key, byte[] random, byte[] did, byte[] fid, byte[] keyid, byte[] counter_value, byte[] timestamp, byte[] CommandAdditionalData, Context context){
		int output_blocksize = 0;

		int i;
		byte [] Reserved = new byte [13];

		byte [] Data = new byte [30];

		for(i=0;i<4;i++){
			Data[i] = did[i];
		}
		for(i=0;i<4;i++){
			Data[i+4] = fid[i];
		}
		for(i=0;i<1;i++){
			Data[i+8] = keyid[i];
		}
		for(i=0;i<4;i++){
			Data[i+9] = counter_value[i];
		}
		for(i=0;i<4;i++){
			Data[i+13] = timestamp[i];
		}
		for(i=0;i<Reserved.length;i++) {
			Data[i+17] = Reserved[i];
		}


		byte [] CRC16 = NDKactivity.CallCRC ( Data );
		//0~29

		output_blocksize = 32;
		byte [] Data_CRC = new byte [ output_blocksize ];
		for(i=0;i< Data.length;i++){
			Data_CRC[i] = Data[i];
		}
		for(i=0;i<2;i++){
			Data_CRC[i + 30] = CRC16[i];
		}
		//AES encrypt
		byte [] encrypt = null;
		try {
			encrypt = Infos.singleton(context).getDID_FID_Key ( AppID );
		}catch (Exception e){
			new LogException(e);
			return null;
		}
		byte [] result = NDKactivity.CallAesEncrypt ( Data_CRC ,encrypt );
		for(i=0;i<Data_CRC.length;i++){
			Data_CRC[i] =  result[i];
		}

		return Data_CRC;
	}

	/**
	 * Byte for byte the same layout as the remote unlock request: did, fid, keyid, counter_value,
	 * timestamp and 13 reserved zeros, then the CRC at 30-31.
	 */
	public static byte[] Data_Combine_Remote_Lock(String AppID, byte[] Encrypt_Key, byte[] random, byte[] did, byte[] fid, byte[] keyid, byte[] counter_value, byte[] timestamp, byte[] CommandAdditionalData, Context context){
		int output_blocksize = 0;

		int i;



		byte [] Reserved = new byte [13];

		byte [] Data = new byte [30];

		for(i=0;i<4;i++){
			Data[i] = did[i];
		}
		for(i=0;i<4;i++){
			Data[i+4] = fid[i];
		}
		for(i=0;i<1;i++){
			Data[i+8] = keyid[i];
		}
		for(i=0;i<4;i++){
			Data[i+9] = counter_value[i];
		}
		for(i=0;i<4;i++){
			Data[i+13] = timestamp[i];
		}
		for(i=0;i<Reserved.length;i++) {
			Data[i+17] = Reserved[i];
		}

		byte [] CRC16 = NDKactivity.CallCRC ( Data );


		output_blocksize = 32;
		byte [] Data_CRC = new byte [ output_blocksize ];
		for(i=0;i< Data.length;i++){
			Data_CRC[i] = Data[i];
		}
		for(i=0;i<2;i++){
			Data_CRC[i + 30] = CRC16[i];
		}

		//AES encrypt
		byte [] encrypt = null;
		try {
			encrypt = Infos.singleton(context).getDID_FID_Key ( AppID );
		}catch (Exception e){
			new LogException(e);
			return null;
		}
		byte [] result = NDKactivity.CallAesEncrypt ( Data_CRC ,encrypt );
		for(i=0;i<Data_CRC.length;i++){
			Data_CRC[i] =  result[i];
		}

		return Data_CRC;
	}

	/**
	 * Builds 30 bytes without fid: did at 0-3, keyid at 4, 16 bytes decoded from hex
	 * RandCode16byte at 5-20 and nine reserved zeros at 21-29. With the CRC this gives 32 bytes.
	 * The parameters take fid before did, unlike the AppID methods.
	 */
	public static byte[] Data_Combine_AddLock_Gateway(String RandCode16byte, byte[] Encrypt_Key, byte[] random, byte[] fid, byte[] did, byte[] keyid, byte[] timestamp, Gateway_RequestData requestData , Context context){
		int output_blocksize = 0;
		int i;
		byte [] Reserved = new byte[9];

		byte [] Data = new byte [30];
		byte [] Rand16byte = String_Byte.HextoByteArray ( RandCode16byte );
		for(i=0;i<4;i++){
			Data[i] = did[i];
		}
		for(i=0;i<1;i++){
			Data[i+4] = keyid[i];
		}
		for(i=0;i<16;i++){
			Data[i+5] = Rand16byte[i];
		}

		for(i=0;i<Reserved.length;i++){
			Data[i+21] = Reserved[i];
		}

		byte [] CRC16 = NDKactivity.CallCRC ( Data );
		output_blocksize = Data.length + 2;
		byte [] Data_CRC = new byte [ output_blocksize ];
		for(i=0;i< Data.length;i++){
			Data_CRC[i] = Data[i];
		}
		for(i=0;i<2;i++){
			Data_CRC[i + 30] = CRC16[i];
		}
		//AES encrypt
		byte [] encrypt = null;
		try {
			// The key comes from the gateway list entry for requestData.GatewayID, not from an
			// AppID. A throw is only logged, so encrypt stays null and the null check below
			// handles it.
			encrypt = Infos.singleton(context).getGatewayList_APP_MAC_Key(requestData.GatewayID);
		}catch (Exception e){
			new LogException(e);
		}

		// A missing key posts message 61 through ShowMsg before returning null, so the caller gets
		// both a null result and a UI message.
		if(encrypt == null){
			ShowMsg( 61 );
			return null;
		}else {

			byte[] result = NDKactivity.CallAesEncrypt ( Data_CRC , encrypt );
			for (i = 0; i < Data_CRC.length; i++) {
				Data_CRC[i] = result[i];
			}

			return Data_CRC;
		}
	}

	/**
	 * Same 30-byte layout and gateway key lookup as the add-gateway request. A null key returns
	 * null without posting any message.
	 */
	public static byte[] Data_Combine_DeleteLock_Gateway(String RandCode16byte, byte[] Encrypt_Key, byte[] random, byte[] fid, byte[] did, byte[] keyid, byte[] timestamp, Gateway_RequestData requestData , Context context){
		int output_blocksize = 0;
		int i;
		byte [] Reserved = new byte[9];

		byte [] Data = new byte [30];
		byte [] Rand16byte = String_Byte.HextoByteArray ( RandCode16byte );
		for(i=0;i<4;i++){
			Data[i] = did[i];
		}
		for(i=0;i<1;i++){
			Data[i+4] = keyid[i];
		}
		for(i=0;i<16;i++){
			Data[i+5] = Rand16byte[i];
		}

		for(i=0;i<Reserved.length;i++){
			Data[i+21] = Reserved[i];
		}

		byte [] CRC16 = NDKactivity.CallCRC ( Data );
		output_blocksize = Data.length + 2;
		byte [] Data_CRC = new byte [ output_blocksize ];
		for(i=0;i< Data.length;i++){
			Data_CRC[i] = Data[i];
		}
		for(i=0;i<2;i++){
			Data_CRC[i + 30] = CRC16[i];
		}
		//AES encrypt
		byte [] encrypt = null;
		try {
			encrypt = Infos.singleton(context).getGatewayList_APP_MAC_Key(requestData.GatewayID);
		}catch (Exception e){
			new LogException(e);
		}

		if(encrypt == null){
			return null;
		}else {

			byte[] result = NDKactivity.CallAesEncrypt ( Data_CRC , encrypt );
			for (i = 0; i < Data_CRC.length; i++) {
				Data_CRC[i] = result[i];
			}

			return Data_CRC;
		}
	}


	/**
	 * Builds 14 bytes: did at 0-3, keyid at 4 and nine reserved zeros at 5-13. With the CRC this
	 * fills one AES block. A missing gateway key posts message 61 and returns null.
	 */
	public static byte[] Data_Combine_UpgradeFW_Gateway(String AppID, byte[] Encrypt_Key, byte[] random, byte[] fid, byte[] did, byte[] keyid, byte[] timestamp, Gateway_RequestData requestData , Context context){
		int output_blocksize = 0;
		int i;
		byte [] Reserved = new byte[9];

		byte [] Data = new byte [14];

		for(i=0;i<4;i++){
			Data[i] = did[i];
		}
		for(i=0;i<1;i++){
			Data[i+4] = keyid[i];
		}
		for(i=0;i<Reserved.length;i++) {
			Data[i+5] = Reserved[i];
		}

		byte [] CRC16 = NDKactivity.CallCRC ( Data );
		output_blocksize = Data.length + 2;
		byte [] Data_CRC = new byte [ output_blocksize ];
		for(i=0;i< Data.length;i++){
			Data_CRC[i] = Data[i];
		}
		for(i=0;i<2;i++){
			Data_CRC[i + Data.length] = CRC16[i];
		}
		//AES encrypt
		byte [] encrypt = null;
		try {
			encrypt = Infos.singleton(context).getGatewayList_APP_MAC_Key(requestData.GatewayID);
		}catch (Exception e){
			new LogException(e);
		}

		if(encrypt == null){
			ShowMsg( 61 );
			return null;
		}else {

			byte[] result = NDKactivity.CallAesEncrypt ( Data_CRC , encrypt );
			for (i = 0; i < Data_CRC.length; i++) {
				Data_CRC[i] = result[i];
			}

			return Data_CRC;
		}
	}



	/**
	 * Layout: did, fid and keyid at 0-8, the last four bytes of Key at 9-12, the decoded skD2 at
	 * 13-28, timestamp at 29-32, all of Key from 33, then CommandAdditionalData and padding.
	 * password_len and password_data are not placed.
	 */
	public static byte[] Data_Combine_CloneCard(String AppID, byte[] timestamp, byte[] Encrypt_Key, byte[] random, byte[] did, byte[] fid, byte[] keyid, String skD2, byte [] Key, int password_len, byte[] CommandAdditionalData, byte[] password_data, Context context) {
		int data_length = 0;
		int i;

		// For a 16-byte Key: 42 + 16 + 14 = 72, 74 % 16 = 10, padding 6, Data 78 bytes, output 80.
		// The padding is written after CommandAdditionalData, so that array must be 23 bytes for
		// the padding to end at the array end. A longer one runs past the end.
		data_length = 42 + Key.length + 14;
		byte[] data_Checksum_Padding = new byte[ 16-( (data_length+2) % 16 ) ];

		byte[] Data = new byte[data_length + data_Checksum_Padding.length];

		for(i=0;i<4;i++) {
			Data[i] = did[i];
		}
		for(i=0;i<4;i++) {
			Data[i+4] = fid[i];
		}
		for(i=0;i<1;i++) {
			Data[i+8] = keyid[i];
		}


		for(i=0;i<4;i++) {
			// Key must hold at least four bytes, or the index Key.length - 4 is negative and the
			// read throws.
			Data[i+9] = Key[Key.length - 4 +i];
		}


		byte[] SKD2 = String_Byte.HextoByteArray(skD2);
		for(i=0;i<16;i++) {
			Data[i+13] = SKD2[i];
		}

		for(i=0;i<4;i++) {
			Data[i+29] = timestamp[i];
		}


		for(i=0;i<Key.length;i++) {
			Data[i+33] = Key[i];
		}

		for(i=0;i<CommandAdditionalData.length;i++) {
			Data[i+33+Key.length] = CommandAdditionalData[i];
		}
		for(i=0;i<data_Checksum_Padding.length;i++) {
			Data[i+33+Key.length+CommandAdditionalData.length] = data_Checksum_Padding[i];
		}
		byte [] CRC16 = NDKactivity.CallCRC ( Data );

		byte [] Data_CRC = new byte [ Data.length + 2];
		for(i=0;i< Data.length;i++){
			Data_CRC[i] = Data[i];
		}
		for(i=0;i<2;i++){
			Data_CRC[i+Data.length] = CRC16[i];
		}




		byte [] encrypt = null;
		try {
			encrypt = Infos.singleton(context).getDID_FID_Key ( AppID );
		}catch (Exception e){
			new LogException(e);
			return null;
		}
		byte [] result = NDKactivity.CallAesEncrypt ( Data_CRC , encrypt );
		for(i=0;i<Data_CRC.length;i++){
			Data_CRC[i] =  result[i];
		}



		return Data_CRC;
	}



	 /**
	  * Replaces QuaretorMain_1.mMsg with the MyHandler instance on every call, then posts a message
	  * whose what is msgWhat.
	  */
	 private static void ShowMsg(int msgWhat){
			Message msg = new Message ();
			msg.what = msgWhat;
			// mMsg is a shared static field, so this assignment is visible to any other code that
			// reads QuaretorMain_1.mMsg.
			QuaretorMain_1.mMsg = MyHandler.getInstance ();
			QuaretorMain_1.mMsg.sendMessage ( msg );
	 }

}
