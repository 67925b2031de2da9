/*
 * Fetches text or files over HTTP and pushes a firmware image from external storage to an NFC
 * device over IsoDep in 192-byte packages. UploadFirmWare sends a ready command and reads from
 * each reply the sequence number the device asks for next. It uses that number to skip forward in
 * the file before sending the next package through SendFirmWareCode, which writes one NDEF command
 * and returns the device's reply. Progress is shared through static fields here, in GlobalVar and
 * in MyApp.NowState, and the caller's Handler is told when the device reports completion.
 */
package nfc.api;

import android.nfc.tech.IsoDep;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.quaretor.adjustProtocol.SyncData_08;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class DownLoadFile
{
	/**
	 * Number of 192-byte packages in the firmware file, rounded up; it is set at the start of each
	 * upload.
	 */
	public static int PackageQty ;
	public static int intNextSN;

	/**
	 * Reads the URL line by line and joins the lines with no separators; any failure, including a
	 * malformed URL, returns the literal "TIMEOUT" instead of partial text.
	 */
	public static String DownloadText(String URL)
	{
		InputStream in = null;
		StringBuffer sb = new StringBuffer();

		try
		{
			in = new java.net.URL(URL).openStream();
			InputStreamReader isr = new InputStreamReader(in);
			BufferedReader bufferedReader = new BufferedReader(isr);
			String chunk = "";
			while ((chunk = bufferedReader.readLine()) != null)
				sb.append(chunk);
			bufferedReader.close();
			isr.close();
		}
		catch (Exception fnfe)
		{
			fnfe.printStackTrace();
			sb = new StringBuffer("TIMEOUT");
		}
		return sb.toString();
	}

	/** False, after logging, when the server can't be reached or the file can't be written. */
	public static boolean Download_from_http(String Url, String dfile)
	{
		try
		{
			URL url = new URL(Url);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.connect();

			// The path in dfile is taken relative to the external storage root, and an existing
			// file there is overwritten.
			File sdCardRoot = Environment.getExternalStorageDirectory();
			File file = new File(sdCardRoot, dfile);
			FileOutputStream fos = new FileOutputStream(file);

			InputStream is = c.getInputStream();

			@SuppressWarnings("unused")
			int total = c.getContentLength();

			int BUFFER_SIZE = 1024;
			byte[] buffer = new byte[BUFFER_SIZE];

			int s = 0;
			while ((s = is.read(buffer)) > 0)
			{
				fos.write(buffer, 0, s);
			}
			fos.close();
			return true;
		}
		catch (MalformedURLException e)
		{
			new LogException(e);
		}
		catch (IOException e)
		{
			new LogException(e);
		}
		return false;
	}

	/**
	 * Returns "NotInFW" when the device answers the ready command with the initial status,
	 * "NoFile" when the file is missing, an empty string once the device reports the end code, and
	 * null when the packages run out without it or on any other error. GlobalVar.tag and
	 * GlobalVar.MimeType must be set first, because every reply offset is derived from the MIME
	 * type's length.
	 */
	public static String UploadFirmWare(String Path, Handler mhandler)
			throws IOException, InterruptedException 
	{
		IsoDep myCard = IsoDep.get(GlobalVar.tag);
		myCard.connect();
		
			String MimeType 		= GlobalVar.MimeType ;
			InputStream OpenStr 	= null ;
			byte[] DataPkg 			= new byte[ 192 ];
			byte[] Action_Ready 	= { 3 } ;
			byte[] Action_Update 	= { 1 } ;
			byte[] Action_Done 		= { 2 } ;
			byte[] Action_Reset 	= { 0 } ;
			byte[] FWEndCode 		= { 64 };
			byte[] FWInitial 		= { 6 } ;
			int 	lenMimeType 	= MimeType.length() ;
			// OffSet+14 equals lenMimeType+3, the same status byte tested against FWInitial, and
			// OffSet+18/19 hold the requested sequence number; an 11-character MIME type gives
			// OffSet 0, status at 14 and the SN at 18 and 19.
			int 	OffSet 			= lenMimeType - 11 ;
			int 	Index 			= 0 ;
			int     SkipCount 		= 0 ;
			byte[] 	NextSN 			= { 0 , 0 } ;
			byte[] 	CurrentSN 		= { 0 , 0 } ;
	
		try
		{
			File sdCardRoot = Environment.getExternalStorageDirectory(); 
			File readfile 	= new File(sdCardRoot ,Path); 
			byte[] RtnData 	= null ;
			byte[] InitialSN= { 0 , 1 } ;
			OpenStr 		= new BufferedInputStream(new FileInputStream(readfile));
			// Rounds up: a 1000-byte file gives 5 full packages plus a 40-byte remainder, so
			// PackageQty is 6.
			PackageQty 		= (int) (readfile.length() / 192); 
			if((readfile.length() % 192 )> 0) PackageQty= PackageQty + 1 ;
	
			RtnData = SendFirmWareCode ( DataPkg , Action_Ready , InitialSN ,MimeType, myCard ) ;
			if ( RtnData[lenMimeType + 3] == FWInitial[0] )
			{
				GlobalVar.ErrorStatus 	= "NotInFW" ;
				return GlobalVar.ErrorStatus ;
			}
			
			
			{
				String File_Name = "StartFW.txt";
		    	String Write_STR = "In UploadFirmWare";
		    	Write_STR += "\n"  ;
			    file_stream.writeText_continue("Info", File_Name, Write_STR , true);
			}
			
			MyApp.NowState = "StartFW" ;
			
			byte[] Temp4Byte ={ 0 , 0 , RtnData[ OffSet + 18 ] , RtnData[ OffSet + 19 ]};

			CurrentSN[ 0 ] = Temp4Byte[2] ;
			CurrentSN[ 1 ] = Temp4Byte[3] ;

			byte[] temp = {0 ,0 , InitialSN[0] , InitialSN[1] } ;
			// When the two BytesToInt values differ by exactly 1, no packages are skipped before
			// the first read; otherwise the requested SN itself is used as the skip count.
			SkipCount = (int) ((String_Byte.BytesToInt(Temp4Byte) - String_Byte.BytesToInt(temp) )) ;
			if(SkipCount == 1) SkipCount = SkipCount - 1 ;
			else SkipCount = (int) String_Byte.BytesToInt(Temp4Byte) ;

			Index = (int) String_Byte.BytesToInt(Temp4Byte) ;
			// A start SN of zero sends the first package as a reset
			if(Index == 0)
			{
				Temp4Byte = new byte[] { 0 , 0 } ;
			}

			int count = Index ;

			while (count < (PackageQty + 2 ) )
			{
				OpenStr.skip(SkipCount * (192)) ;
				OpenStr.read(DataPkg, 0, 192);

				// Only the two-byte array set for a zero start SN can match here. Every later pass
				// rebuilds Temp4Byte with four bytes, so a reset is sent at most once, on the
				// first pass.
				if ( Arrays.equals( Temp4Byte , new byte[] {0, 0} ) )
				{
					RtnData = SendFirmWareCode(DataPkg, Action_Reset, CurrentSN ,MimeType, myCard);
				}
				else
				{
					if( count > PackageQty)
					{
						RtnData = SendFirmWareCode(DataPkg, Action_Done, CurrentSN ,MimeType, myCard);
					}
					else
					{
						RtnData = SendFirmWareCode(DataPkg, Action_Update, CurrentSN ,MimeType, myCard);
					}
				}
				
				

				Temp4Byte = new byte[] {0 ,0 , RtnData[ OffSet + 18 ] , RtnData[ OffSet + 19 ]};
				NextSN [ 0 ] = Temp4Byte[2];
				NextSN [ 1 ] = Temp4Byte[3];

				intNextSN = (int) String_Byte.BytesToInt(Temp4Byte) ;

				temp = new byte[] {0 , 0 , CurrentSN[0] , CurrentSN[1]};

				CurrentSN[0] = NextSN[0] ;
				CurrentSN[1] = NextSN[1];

				// The stream already sits just past the package that was sent, so the skip is the
				// gap minus one: current SN 3 and next SN 4 skip nothing, while next SN 6 skips
				// two packages (384 bytes).
				SkipCount = ( ( intNextSN - (int) String_Byte.BytesToInt (temp) ) - 1 ) ;

				if ( RtnData [ OffSet + 14 ] == FWEndCode[ 0 ] )
				{
					
					intNextSN = PackageQty ;
					SyncData_08.SetMoliDB(GlobalVar.DID_Get_Str, MyApp.mContext);
					GlobalVar.ErrorStatus = "FW_Done";
					MyApp.NowState = "" ;

			        Message message = new Message();
					message.what = 1;
					mhandler.sendMessage(message);
					return MyApp.NowState ;
				}

				count ++ ;
			}

			return null ;
			
		}
		catch (FileNotFoundException e)
		{
			// no firmware file: said as the BLE path says it, and the next tap runs afresh
			MyApp.NowState = "" ;
			mhandler.sendEmptyMessage(95);
			GlobalVar.ErrorStatus = "NoFile" ;
			return GlobalVar.ErrorStatus ;
		}
		catch (Exception e)
		{
			new LogException(e);
			if(!MyApp.NowState.equals("KeepUpdate")) MyApp.NowState  = "StartFW" ;
			new LogException(e);
			return null;
		} 
		finally 
		{
			// This runs on every exit, including the NotInFW and FW_Done returns, so BlockSync is
			// cleared and the file stream closed in each case.
			GlobalVar.BlockSync = false;
			if ( OpenStr != null)
			{
				try
				{ 
					OpenStr.close();
				} 
				catch (IOException e)
				{
					new LogException(e);
				}
			}
		}
		
	}

	/**
	 * Returns the device's raw reply to one package, or null after logging any error; ErrorStatus
	 * becomes "ComError" only when no earlier error is already recorded.
	 */
	private static byte[] SendFirmWareCode(byte[] Pkg, byte[] Action, byte[] Old_NewSN ,String MimeType , IsoDep myCard) 
	{
		byte[] NDEF_Command_Len = null;
		byte[] NDEF_Command_Data = null;
		byte[] NDEF_Value = null;
		byte[] NDEF_Read_Len = null;
		byte[] NDEF_Read_Len_Rsp = null;
		byte[] NDEF_Read_Data = null;

		// Action code, old/new SN and package length, followed by the package
		byte[] PlainData = new byte[ 196 ];

		byte[] PkgLen_bt = null;

		try
		{
			// The length covers the package, the 4-byte header and the 3-byte inner NDEF header
			// built below: 192 + 4 + 3 = 199.
			NDEF_Command_Len = MimeTypeWrape.MimeTypePrecode(MimeType, Pkg.length + 4 + 3);
			PlainData[0] = Action[0];
			PlainData[1] = Old_NewSN[0];
			PlainData[2] = Old_NewSN[1];

			PkgLen_bt = String_Byte.IntToBytes ( Pkg.length ) ;

			PlainData[3] = PkgLen_bt[3] ;

			for (int i = 0; i < (Pkg.length); i++) 
			{
				PlainData[i + 4] = Pkg[i];
			}

			// BigInteger.toByteArray gives the minimal two's-complement form, so 196 yields {0x00,
			// 0xC4} and index 1 is the length byte 0xC4. This needs Pkg.length + 4 to lie between
			// 128 and 32767 so that the array has exactly two bytes.
			NDEF_Value = IdoDep_Access.NDEF_data(new byte[] { 0x05, 0x06, BigInteger.valueOf(Pkg.length + 4).toByteArray()[1]}, PlainData);
			NDEF_Value = IdoDep_Access.NDEF_data(NDEF_Command_Len, NDEF_Value); // Combine NDEF Command

			myCard.close();		// IsoDep API
			myCard.connect();	// IsoDep API

			// The command goes out in two parts, Wrap_NDEF first and then Wrap_NDEF_2nd, both
			// through GlobalVar.myCard.
			NDEF_Command_Data = IdoDep_Access.Wrap_NDEF( NDEF_Value );
			IdoDep_Access.TransceiveTag( GlobalVar.myCard, NDEF_Command_Data, "FW_Send_Write", "write");
			
			NDEF_Command_Data = IdoDep_Access.Wrap_NDEF_2nd( NDEF_Value );
			IdoDep_Access.TransceiveTag( GlobalVar.myCard , NDEF_Command_Data, "FW_Send_Write", "");
			
			myCard.close();		// IsoDep API
			myCard.connect();	// IsoDep API

			NDEF_Read_Len = IdoDep_Access.Read_NDEF_Len();
			NDEF_Read_Len_Rsp = myCard.transceive(NDEF_Read_Len);

			NDEF_Read_Data = IdoDep_Access.Read_NDEF_Data( new byte[] { NDEF_Read_Len_Rsp[1] } );

			return myCard.transceive( NDEF_Read_Data ) ;
		} 
		
		catch (Exception e)
		{
			new LogException(e);
			if ( GlobalVar.ErrorStatus.equals("") )	GlobalVar.ErrorStatus = "ComError";
			return null;
		}
		
		
	}
}
