/*
 * Sends a firmware image from external storage to a lock in 192-byte packets through
 * IdoDep_Access, and also offers two plain HTTP helpers, one returning a page's text and one
 * saving a file. FirstFirmWare and UploadFirmWare both count packets from the file length and open
 * with an action-3 frame. UploadFirmWare then loops, each time sending the packet whose number the
 * previous reply carries in bytes 32-33, until reply byte 28 reports done. SendFirmWareCode builds
 * every frame and returns the raw reply. Progress and errors are shared through the static
 * PackageQty and intNextSN fields, GlobalVar.ErrorStatus, GlobalVar.BlockSync and MyApp.NowState.
 */
package com.melrato.quaretor.data_handle;

import android.os.Environment;

import com.melrato.ble.quaretor.MyApp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class a_DownLoadFile_FW {
    /**
     * Count of 192-byte packets in the image, rounded up; FirstFirmWare and UploadFirmWare rewrite
     * it before their first frame.
     */
    public static int PackageQty;
    /**
     * Packet number the lock last asked for during UploadFirmWare; pinned to PackageQty once the
     * lock reports done.
     */
    public static int intNextSN;
	
    /**
     * Joins all lines of the response, so line breaks are lost because readLine strips them; any
     * exception replaces even partial text with the literal "TIMEOUT".
     */
    public static String DownloadText(String text) {
		StringBuffer stringBuffer = null;
		
		try {
			URL url = new URL(text);
			InputStreamReader isr = new InputStreamReader(url.openStream());// 讀取網頁內容
			BufferedReader br = new BufferedReader(isr);
			String data = "";
			stringBuffer = new StringBuffer();
			while ((data = br.readLine()) != null) {
				stringBuffer.append(data);
			}
			br.close();
			isr.close();
		} catch (Exception e) {
			 e.printStackTrace();
			 stringBuffer =  new StringBuffer();
			 stringBuffer.append("TIMEOUT");
		}
		return stringBuffer.toString();
	}
	
	/**
	 * Streams a GET response in 1 KB chunks into File_URL under external storage, replacing any
	 * existing file; failures are only logged, and the void return gives callers no sign of them.
	 */
	public static void Download_from_http(String IP_port, String File_URL) {

        try {
        	URL url = new URL(IP_port);
    		HttpURLConnection c = (HttpURLConnection) url.openConnection();
    		c.setRequestMethod("GET");
    		c.setDoInput(true);
    		c.connect();

    		File file = Environment.getExternalStorageDirectory();
    		File outputFile = new File(file, File_URL);
    		FileOutputStream fos = new FileOutputStream(outputFile);

    		InputStream is = c.getInputStream();
    		
    		c.getContentLength();
    		
    		byte[] buffer = new byte[1024];
    		int len2 = 0;
    		while ((len2 = is.read(buffer)) > 0) {
    			fos.write(buffer, 0, len2);
    		}
    		fos.close();
    		is.close();
    		c.disconnect();
		} catch (MalformedURLException e) {
			new LogException(e);
		} catch (IOException e) {
			new LogException(e);
		} 
			
	}
	
	/**
	 * Reads only the file's length, then sends an all-zero 192-byte frame with action 3, serial 0
	 * and the longer start header. Returns the reply, or null when reply byte 28 is 6 (lock not in
	 * update mode).
	 */
	public static byte[] FirstFirmWare(String File_URL) {
		byte[] notInFW = {6};
		byte[] tempSN = {0,0};  
		byte[] _tempacket = null;
		
		File file = Environment.getExternalStorageDirectory();
		File inputFile = new File(file, File_URL);
		try {
			// Ceiling of length/192: a 1000-byte image is 5 full packets plus 40 bytes, so 6.
			PackageQty = (int) (inputFile.length()/192);
			if(inputFile.length()%192>0) PackageQty+=1;
			
			byte[] _NextUpdate = new byte[192];
			byte[] Action = {3};
			_tempacket = SendFirmWareCode(_NextUpdate,Action,tempSN,true);
			if (_tempacket[28] == notInFW[0]) {
				GlobalVar.ErrorStatus = "NotInFW";
				return null;
			}
		} catch (Exception e) {
			// A null reply also lands here, through the byte-28 read, and the method then returns
			// null; an existing "KeepUpdate" state is kept.
			if(!MyApp.NowState.equals("KeepUpdate")) MyApp.NowState = "StartFW";
			new LogException(e);
		}
		
		return _tempacket;
	}

    /**
     * Returns "NotInFW" if the lock is not in update mode and "" when it reports done. Every other
     * exit returns null, including a loop that runs out of packets.
     */
    public static String UploadFirmWare(String File_URL) throws IOException, InterruptedException {

        byte[] notInFW = {6}; //status byte: lock is not in firmware update mode
        byte[] CurrentSN = { 0, 1 };
        byte[] ccSN;
        byte[] fwDone = {64}; //status byte: firmware update done
        byte[] NextSN = {0,0};
        
        File file = Environment.getExternalStorageDirectory();
        File inputFile = new File(file, File_URL);
        int size = 0;
        InputStream is = null;
        
        try {
            is = new BufferedInputStream(new FileInputStream(inputFile));

            PackageQty = (int) (inputFile.length()/192);
            if(inputFile.length()%192>0) PackageQty+=1;

			byte[] _NextUpdate = new byte[192];
            byte[] Action = {3};
            byte[] _tempacket = SendFirmWareCode(_NextUpdate,Action,CurrentSN,false); //FW updating notification
            if (_tempacket[28] == notInFW[0]) {
                GlobalVar.ErrorStatus = "NotInFW";
                return GlobalVar.ErrorStatus;
            }
            file_stream.writeText_continue("Info","StartFW.txt","In UploadFirmWare\n",true);
            MyApp.NowState = "StartFW";
            // Reply bytes 32-33 are the big-endian packet number the lock wants; the two leading
            // zeros let BytesToInt read them as an int.
            ccSN = new byte[] {0,0,_tempacket[32],_tempacket[33]};
            int askedSN = (int)String_Byte.BytesToInt(ccSN);
            byte[] SendSN = new byte[] {ccSN[2],ccSN[3]};

    		int ppc = askedSN - (int)String_Byte.BytesToInt(new byte[] { 0,0,CurrentSN[0],CurrentSN[1] });
    		// A request for packet 2, one past CurrentSN, reads from the start of the file; any
    		// other number skips that many packets, e.g. 5 skips 960 bytes.
    		int SkipQty = (ppc == 1) ? ppc - 1 : askedSN;   //packets to skip in the file before the next read
    		// Only a two-byte {0,0} can equal NextSN, so only a request for packet 0 gives the
    		// first frame action 0x00; a four-byte ccSN never matches.
    		if(askedSN==0) ccSN = new byte[] { 0,0};
    		
            // Runs to PackageQty+1, so frames beyond the last packet go out with action 0x02 until
            // the lock reports done.
            for (int k = askedSN; k < PackageQty+2; k++) {
                
            	// skip counts from the position after the previous read, so SkipQty means packets
            	// beyond the one just sent.
            	is.skip(SkipQty*192);
    			size=is.read(_NextUpdate,0,192); 
        		// After the first pass ccSN always has four bytes, so later frames use 0x01, or
        		// 0x02 once k exceeds PackageQty.
        		Action = ( ! Arrays.equals(ccSN, NextSN)) ? ((k > PackageQty) ? new byte[] {0x02} : new byte[] {0x01}) : new byte[] {0x00};
    			byte[] _tmpacket = SendFirmWareCode(_NextUpdate,Action,SendSN,false); //Preparing Update of next Firmware frame
                ccSN = new byte[] {0,0,_tmpacket[32],_tmpacket[33]};
        		intNextSN = (int)String_Byte.BytesToInt(ccSN);
        		byte[] ReceivedSN = new byte[] {ccSN[2],ccSN[3]};
        		int SentSN = (int)String_Byte.BytesToInt(new byte[] { 0,0,SendSN[0],SendSN[1] });
    			
				// Zero when the lock asks for SentSN+1; if 7 was sent and 9 is asked for, one
				// packet (192 bytes) is skipped.
				SkipQty = intNextSN-SentSN-1;

                // Byte 28 equal to 64 ends the update.
                if (_tmpacket[28] == fwDone[0]) {
                    intNextSN = PackageQty;
                    GlobalVar.ErrorStatus = "FW_Done";
                    MyApp.NowState = "";
                    return MyApp.NowState;
                }
                SendSN = ReceivedSN;
            }
        } catch (Exception e) {
            if(!MyApp.NowState.equals("KeepUpdate")) MyApp.NowState = "StartFW";
            new LogException(e);
            return null;
        }finally {
        	// Runs on every exit, including the early "NotInFW" return, so BlockSync is cleared
        	// and the file closed.
        	GlobalVar.BlockSync = false;
        	try {
				if (is != null) is.close();
			} catch (IOException e) {
				new LogException(e);
			}
		} 
        return null;
    }

    /**
     * Builds a 196-byte frame: action, two serial bytes, low byte of data.length (0xC0 for 192),
     * then the data. Returns whatever NDEF_data gives, or null after logging; "ComError" is set
     * only if no error is recorded yet.
     */
    public static byte[] SendFirmWareCode(byte[] data, byte[] Action, byte[] SN, boolean Startfirst) {
        try {
        	int b_length = data.length;
        	//frame: action(1) + SN(2) + data length(1) + 192 data bytes
        	byte[] bi_FW_code = new byte[192 + 1 + 2 + 1]; 
        	bi_FW_code[0] = Action[0];
        	bi_FW_code[1] = SN[0];
        	bi_FW_code[2] = SN[1];
        	byte[] Length = String_Byte.IntToBytes(data.length);
        	bi_FW_code[3] = Length[3];
        	for(int i=0;i<data.length;i++) bi_FW_code[i+4] = data[i];
            // For 192 data bytes this is 196, which toByteArray returns as {0x00, 0xC4} with a
            // sign byte, so index 1 is the length. Index 1 exists only for 124 to 192 data bytes;
            // other sizes fall into the exception path and return null.
            byte[] bi_HEX_Command_length = BigInteger.valueOf(b_length + 4).toByteArray();
            byte[] bi_FW_CO;
            byte[] HD_Byte;
	    	// The start frame puts 0x80 and the second protocol-version byte ahead of the 5, 6,
	    	// length header.
	    	if(Startfirst) {
	    		HD_Byte = new byte[] {
	                    (byte) 0x80,
	                    GlobalVar.Protocol_Version[1],
	                    5,
	                    6,
	                    bi_HEX_Command_length[1],
	            };
	            bi_FW_CO = IdoDep_Access.NDEF_data(HD_Byte, bi_FW_code);
	            //Start tag communication
	    	} else {
	    		HD_Byte = new byte[] {
	                    5,
	                    6,
	                    bi_HEX_Command_length[1],
	            };
	            bi_FW_CO = IdoDep_Access.NDEF_data(HD_Byte, bi_FW_code);
	    	}
	        return bi_FW_CO;
		} catch(Exception e) {
			new LogException(e);
			if(GlobalVar.ErrorStatus.equals("")) GlobalVar.ErrorStatus = "ComError";
		}
    	return null;
    }
}
