/*
 * Builds ISO 7816-4 command APDUs that carry NDEF data over IsoDep, exchanges them with a tag, and
 * also reads, writes or formats tags through the Ndef and NdefFormatable classes. Most builders
 * assemble bytes in Java when GlobalVar.UseNDK is true or MyApp.NowState is "StartFW" or
 * "KeepUpdate", and otherwise hand the work to NDKactivity. The TransceiveTag variants insert the
 * two GlobalVar.Protocol_Version bytes after a header whose length is MimeType length plus 10,
 * then add 2 to the length byte at index 4. The IsoDep-sending TransceiveTag uses
 * GlobalVar.ErrorStatus as a shared error flag.
 */
package nfc.api;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import com.melrato.ble.quaretor.MyApp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.Ndef_Wite_Read;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;

public class IdoDep_Access {

	/**
	 * The frame is Command_Header followed by input encoded with the platform default charset. It
	 * is sent through IsoDep_N_Write.
	 */
	public static void Write_General(Intent intent, String input , byte[] Command_Header) throws IOException {
		byte[] bytes = input.getBytes();
		int totalLength = Command_Header.length + bytes.length;
		byte[] Total_Data = new byte[totalLength];

		for (int i = 0; i < Total_Data.length; i++) {
			if (i < Command_Header.length) {
				Total_Data[i] = Command_Header[i];
			} else {
				Total_Data[i] = bytes[i - Command_Header.length];
			}
		}
		IsoDep_N_Write(Total_Data, intent);
	}

	public static byte[] Read_gerneral(Intent intent, byte[] Command_Header) throws IOException {
		Ndef_Wite_Read.N_Write(Command_Header, intent);
		return IsoDep_N_Read(intent);
	}

	/**
	 * Takes the tag from the intent's EXTRA_TAG extra, connects, and sends the bytes; the tag's
	 * response is discarded.
	 */
	public static void IsoDep_N_Write(byte[] Header_data, Intent intent) throws IOException {
		Tag myTag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

		IsoDep isoDep = IsoDep.get(myTag);
		isoDep.connect();

		isoDep.transceive(Header_data);
	}

	public static byte[] IsoDep_N_Read(Intent intent) throws IOException {
		Tag myTag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

		IsoDep isoDep = IsoDep.get(myTag);
		isoDep.connect();

		isoDep.transceive(null);

		return null;
	}

	/**
	 * On the Java path the result is Command_Header followed by Payload, so a 5-byte header and a
	 * 3-byte payload give 8 bytes. The native path replaces the preallocated array with whatever
	 * CombineCode returns.
	 */
	public static byte[] NDEF_data(byte[] Command_Header, byte[] Payload){
		byte[] Send_Data = new byte[Command_Header.length+Payload.length];

		if(GlobalVar.UseNDK||MyApp.NowState.equals("StartFW")||MyApp.NowState.equals("KeepUpdate")){
			for (int i = 0; i < Send_Data.length; i++) {
				if ( i < Command_Header.length) {
					Send_Data [i] = Command_Header[i];
				} else {
					Send_Data[i] = Payload[i - Command_Header.length];
				}
			}
		}else{
			Send_Data = NDKactivity.CombineCode(Command_Header,Payload);
		}
		return Send_Data;
	}

	/**
	 * Builds UPDATE BINARY (00 D6) at offset 0000, then Lc, then two zero bytes, then data2nd. Lc
	 * covers those zero bytes, so 20 data bytes give Lc 0x16 and 27 bytes in all.
	 */
	public static byte[] Wrap_NDEF(byte[] data2nd) throws UnsupportedEncodingException {
		byte[] Send_Data2;
		byte[] Command_Header = new byte[0];

		if(GlobalVar.UseNDK||MyApp.NowState.equals("StartFW")||MyApp.NowState.equals("KeepUpdate")){
			int beforeWrap_len = data2nd.length + 2;
			byte[] Payload_len = BigInteger.valueOf(beforeWrap_len).toByteArray();
			Command_Header = new byte[] { 0x00, (byte) 0xD6, 0x00, 0x00} ;
			// For values from 128 to 255, BigInteger adds a leading 0x00 sign byte, so the length
			// is at index 1. For example, 132 gives {0x00, 0x84}.
			if( beforeWrap_len > 127){
				Send_Data2 = new byte[] {Command_Header[0], Command_Header[1], Command_Header[2], Command_Header[3], Payload_len[1], 0 ,0};
			} else{
				Send_Data2 = new byte[] {Command_Header[0], Command_Header[1], Command_Header[2], Command_Header[3], Payload_len[0], 0 ,0};
			}

			Command_Header = new byte[Send_Data2.length + data2nd.length];

			for (int i = 0; i < Command_Header.length; i++) {
				if (i < Send_Data2.length) {
					Command_Header[i] = Send_Data2[i];
				} else {
					Command_Header[i] = data2nd[i - Send_Data2.length];
				}
			}
		}else{
			try {
				Command_Header = NDKactivity.byteWrapNDEF(data2nd);
			} catch (Exception e) {
				new LogException(e,"Wrap_NDEF");
			}
		}
		return Command_Header;
	}

	/**
	 * The Java path writes two bytes at offset 0: 0x00 and the low byte of data2nd's length. A
	 * length of 200 gives the trailing byte 0xC8.
	 */
	public static byte[] Wrap_NDEF_2nd(byte [] data2nd){
		byte [] Send_Data;

		if(!GlobalVar.UseNDK&&!MyApp.NowState.equals("StartFW")&&!MyApp.NowState.equals("KeepUpdate")){
			Send_Data = NDKactivity.byteWrapNDEF2nd(data2nd);
		}else{
			byte [] totlelength_code = intToByteArray(data2nd.length);
			byte [] prehost = new byte []{ 0x00, (byte) 0xD6, 0x00, 0x00, 0x02, 0x00 };
			Send_Data = new byte [] {prehost[0], prehost[1], prehost[2], prehost[3], prehost[4], prehost[5], totlelength_code[3] };
		}

		return Send_Data;
	}

	public static byte[] Read_NDEF_Len(){
		// READ BINARY (00 B0) of 2 bytes at offset 0000.
		return new byte[] {0x00, (byte) 0xB0, 0x00, 0x00, 0x02 } ;
	}

	/**
	 * READ BINARY from offset 0002, with Le taken from the first byte of ndef_len.
	 */
	public static byte[] Read_NDEF_Data(byte[] ndef_len){
		byte[] Command_Header = new byte[] {0x00, (byte) 0xB0, 0x00, 0x02} ;
		return new byte[] {Command_Header[0], Command_Header[1], Command_Header[2], Command_Header[3], ndef_len[0]} ;
	}
	public static byte[] Decap_NDEF(byte[] NFC_system_ver){
		byte[] h = { 0x01, 0x01, 0x10 };
		byte[] data = new byte[NFC_system_ver.length + h.length];

		for (int i = 0; i < data.length; i++) {
			if (i < h.length) {
				data[i] = h[i];
			} else {
				data[i] = NFC_system_ver[i - h.length];
			}
		}
		return null;
	}

	public static byte[] TransceiveTag(IsoDep isoDep, byte[] order, String origin, String type){
		byte[] Transceive_Result = order;
		// Once an IOException has set ErrorStatus to "ComError", every call returns null without
		// touching the tag while the flag keeps that value.
		if(GlobalVar.ErrorStatus.equals("ComError")){
			return null;
		}
		try{
			byte[] Order_Append = order;
			// With a 20-character MimeType, bytes 0 to 29 are copied as they are. The version
			// bytes land at 30 and 31, and order[30] moves to 32.
			int appHeaderLen = GlobalVar.MimeType.length()+10;
			// Only "write" gets the version bytes. Any other type sends order unchanged, and that
			// unchanged order is also what gets logged as the send code.
			if(type.equals("write")){
				Order_Append = new byte[order.length+2];
				boolean Add = false;
				// If order is no longer than appHeaderLen, the version bytes are never placed and
				// the two extra trailing bytes stay zero.
				for(int i = 0; i < order.length ; i++ ){
					if(i < appHeaderLen){
						Order_Append[i] = order[i];
					}else if(!Add){
						Order_Append[i] = GlobalVar.Protocol_Version[0];
						Order_Append[i+1] = GlobalVar.Protocol_Version[1];
						Order_Append[i+2] = order[i];
						Add = true;
					}else {
						Order_Append[i+2] = order[i];
					}
				}
				// Index 4 is the length byte, raised by 2 for the two inserted version bytes, so
				// 0x10 becomes 0x12 and 0x7E becomes 0x80.
				Order_Append[4] = (byte) (String_Byte.convertByteToInt(new byte[]{0,Order_Append[4]})+2);
				// For frames longer than 40 bytes, byte 39 is set to the count of bytes past the
				// first 40. A 50-byte frame sets it to 10.
				if( Order_Append.length>40)
					Order_Append[39]= (byte) (Order_Append.length-40);
				Transceive_Result = isoDep.transceive(Order_Append);
			}else{
				Transceive_Result = isoDep.transceive(order);
			}
			LogShow.Log_Show("**ServerLog**tran: "+ origin+ ": Send Code: ", String_Byte.bytArrayToHex_Split(Order_Append));
			LogShow.Log_Show("**ServerLog**tran: "+ origin+ ": Transceive_Result: ", String_Byte.bytArrayToHex_Split(Transceive_Result));
			// Each exchange is appended to Input.txt under "Info", and also sent to LogShow.
			file_stream.writeText_continue("Info", "Input.txt", origin+ ": Send Code: " + String_Byte.bytArrayToHex_Split(Order_Append) + "\n", true);
			file_stream.writeText_continue("Info", "Input.txt", origin+ ": Transceive_Result: " + String_Byte.bytArrayToHex_Split(Transceive_Result) + "\n", true);
		}catch(IOException ioe){
			file_stream.writeText_continue("Info", "Input.txt", origin+ ": Transceive_Exception: " + ioe.toString() + "\n", true);
			new LogException(ioe,"TransceiveTag");
			// Setting this flag makes every later call stop at the check at the top of the method.
			GlobalVar.ErrorStatus = "ComError";
			Transceive_Result = null;
		}
		return Transceive_Result;
	}

	/**
	 * Builds the same versioned frame without sending it and returns only the part from index 35
	 * onward. A 60-byte order becomes 62 bytes and returns 27. An order shorter than 33 bytes
	 * makes the array size negative and throws.
	 */
	public static byte[] TransceiveTag(byte[] order){
		byte[] Order_Append;
		int appHeaderLen = GlobalVar.MimeType.length()+10;
		Order_Append = new byte[order.length+2];
		boolean Add = false;
		for(int i = 0; i < order.length ; i++ ){
			if(i < appHeaderLen){
				Order_Append[i] = order[i];
			}else if(!Add){
				Order_Append[i] = GlobalVar.Protocol_Version[0];
				Order_Append[i+1] = GlobalVar.Protocol_Version[1];
				Order_Append[i+2] = order[i];
				Add = true;
			}else {
				Order_Append[i+2] = order[i];
			}
		}
		Order_Append[4] = (byte) (String_Byte.convertByteToInt(new byte[]{0,Order_Append[4]})+2);
		byte [] Order_Append2 = new byte[Order_Append.length-35];
		for(int i = 0 ; i < Order_Append2.length ; i++){
			Order_Append2[i]=Order_Append[i+35];
		}
		return Order_Append2;
	}
	/**
	 * Returns the full versioned frame without sending it.
	 */
	public static byte[] PureTransceiveTag(byte[] order){
		byte[] Order_Append;
		int appHeaderLen = GlobalVar.MimeType.length()+10;
		Order_Append = new byte[order.length+2];
		boolean Add = false;
		for(int i = 0; i < order.length ; i++ ){
			if(i < appHeaderLen){
				Order_Append[i] = order[i];
			}else if(!Add){
				Order_Append[i] = GlobalVar.Protocol_Version[0];
				Order_Append[i+1] = GlobalVar.Protocol_Version[1];
				Order_Append[i+2] = order[i];
				Add = true;
			}else {
				Order_Append[i+2] = order[i];
			}
		}
		Order_Append[4] = (byte) (String_Byte.convertByteToInt(new byte[]{0,Order_Append[4]})+2);
		return Order_Append;
	}

	/**
	 * Returns the tag's message only when Mode is "read" and the tag supports Ndef. "write"
	 * returns null, and other modes do nothing on Ndef tags. A tag without Ndef support but with
	 * NdefFormatable support is formatted with NdefMsg_write whatever Mode is. Exceptions are
	 * logged and give null.
	 */
	public static NdefMessage read_writeTag( NdefMessage NdefMsg_write, Tag myTag, String Mode ) {
		int size = NdefMsg_write.toByteArray().length;
		NdefMessage NdefMsg_read = null;

		try {
			Ndef ndefTag = Ndef.get(myTag);
			if (ndefTag != null) {
				ndefTag.connect();

				ndefTag.isWritable();
				ndefTag.getMaxSize();

				if(Mode.equals("read"))
					NdefMsg_read = ndefTag.getNdefMessage();
				if(Mode.equals("write"))
					ndefTag.writeNdefMessage(NdefMsg_write);
				ndefTag.close();
			} else {
				NdefFormatable formatable = NdefFormatable.get(myTag);
				if (formatable != null) {
					try {
						formatable.connect();
						formatable.format(NdefMsg_write);
						formatable.close();
					} catch (IOException e) {
						new LogException(e,"read_writeTag");
					}
				}
			}
		} catch (Exception e) {
			new LogException(e,"read_writeTag");
		}
		return NdefMsg_read;
	}

	public String StringToAscii(String value) {
		String name = "jsdan";
		byte[] bs = name.getBytes();
		System.out.println(Arrays.toString(bs));
		for (byte b : bs) {

			System.out.printf(Integer.toHexString(b)+" ");

		}
		System.out.println();

		return new String(bs);
	}

	/**
	 * Big-endian split: 300 gives {0, 0, 0x01, 0x2C}. Wrap_NDEF_2nd reads index 3, the low byte.
	 */
	public static byte[] intToByteArray(int n){
		byte[] b = new byte[4];
		for(int i = 0; i < 4; i++){
			b[i] = (byte) (n >>> (b.length - 1 - i) * 8 & 0xFF);
		}
		return b;
	}

}
