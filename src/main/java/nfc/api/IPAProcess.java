/*
 * Pairs the phone as a client of an NFC lock over IsoDep and records the result in the local
 * SQLite database. Client_IPAPro sends an IPA command, checks the reply's status byte, and decodes
 * the processed reply into a new key, access data, sequence number, FID and an optional MAC
 * address. It then rewrites the device, client, sequence and access-right rows, sends the key back
 * to the device and reads its final answer. Status text travels through GlobalVar.ErrorStatus,
 * which the method both reads and sets.
 */
package nfc.api;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.keybutler.ota.storage.Infos;

import java.io.IOException;
import java.util.Arrays;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class IPAProcess 
{
	/**
	 * Returns "OK" when the final reply's status byte is 0, and "IPA_TooMany" or "IPA_Collision"
	 * from the first reply. Otherwise it returns GlobalVar.ErrorStatus, which is forced to
	 * "IPA_Fail" on a final status of 1, a missing MAC, a key answer other than 0x90 0x00, or any
	 * exception inside the try.
	 */
	@SuppressLint("NewApi")
	public static String Client_IPAPro(byte[] DID_bt , byte[] IPA_Response , Context act  ) throws IOException
	{
		String CommunicateStatus = "" ;
		byte[] StdActionCode = new byte[] { (byte) 0x90 , (byte) 0 } ;
		
		SQLiteDatabase db = API_DBHelper.getInstance(act).getWritableDatabase();
		String DeviceDID_Str = String_Byte.bytArrayToHex(DID_bt) ;
		// The stored sequence number for this device; it is raised to the reply's SEQ when that is
		// larger, then written to the client and tbNewSeqNO rows.
		int DeleteSN = Infos.singleton(act).getDeleteSN(DeviceDID_Str) ;
		// The user name from the first tbParam row, fitted through GetByte to 16, is used to
		// process the device's reply. This query runs before the try, so its failures leave the
		// method instead of becoming IPA_Fail.
		Cursor c1 = db.rawQuery("SELECT UseNM FROM tbParam" , null);
		c1.moveToFirst() ;
		String UserNM_Str = String_Byte.GetByte(c1.getString(0) , 16);
		c1.close();
		try 
		{
			byte[] APDU_Command = null ;
			
			if(GlobalVar.DeviceProtocol >= 8 ) APDU_Command = IdoDep_Interface.IsoDep_Client_IPA_SHA_204(act) ;
			else APDU_Command = IdoDep_Interface.IsoDep_Client_IPA_SHA_204(act) ;
			
			byte[] IPA_Command = APDU_Command ;
			
			// Each exchange writes the command in two NDEF parts, Wrap_NDEF and then
			// Wrap_NDEF_2nd. It then fetches the reply by reading its length first and then that
			// many bytes.
			APDU_Command = IdoDep_Access.Wrap_NDEF( IPA_Command );
			IdoDep_Access.TransceiveTag( GlobalVar.myCard, APDU_Command, "IPAP_Write", "write");
			
			APDU_Command = IdoDep_Access.Wrap_NDEF_2nd( IPA_Command );
			IdoDep_Access.TransceiveTag( GlobalVar.myCard , APDU_Command, "IPAP_Write", "");
			
			
			byte[] RtnData = null ;
			
			APDU_Command = IdoDep_Access.Read_NDEF_Len();
			byte[] RtnData_Len = IdoDep_Access.TransceiveTag( GlobalVar.myCard, APDU_Command, "IPAP_Read", "");
			
			APDU_Command = IdoDep_Access.Read_NDEF_Data( new byte[] {RtnData_Len[1] } );
			RtnData = IdoDep_Access.TransceiveTag( GlobalVar.myCard , APDU_Command, "IPAP_Read", "");
			
			if(RtnData != null)
			{
				// The status byte sits just after the MIME type, at MimeType.length() + 3; a null
				// reply skips both checks.
				if ( RtnData[GlobalVar.MimeType.length() + 3] == 1 )
				{
					GlobalVar.ErrorStatus 	= "IPA_TooMany" ;
					return GlobalVar.ErrorStatus ;
				}
				else if (RtnData[GlobalVar.MimeType.length() + 3] == (byte) 9) 
				{
					GlobalVar.ErrorStatus 	= "IPA_Collision" ;
					return GlobalVar.ErrorStatus ;
				}
			}
			
			
			RtnData = IdoDep_Interface.IPARespose_SHA204( RtnData , UserNM_Str );

			byte[] ClientNewKey = null ;
			byte[] ClientNewKey_Byte = new byte[ 16 ] ;
			byte[] DID_SN = new byte[4] ;
			byte[] DID_FID = new byte[4] ;
			
			byte[] AccessData = new byte[] { (byte) 0xff , (byte) 0xff } ;
			
			byte[] DelMac_byte = new byte[ 6 ];
			byte[] TempByte = new byte[ 6 ];
			String DelMac_Str = "" ;
			String MacAddress = "" ;
			int FID = 0 ;
			int SEQ = 0 ;
			
			// A 54-byte reply with OTA_Enable splits into a 30-byte key, 16 access bytes at 30–45,
			// SN at 46–49 and FID at 50–53. Without OTA_Enable it is a 38-byte key plus 16 access
			// bytes, which leaves SN, FID and FID's int at zero.
			if(RtnData.length == 54)
			{
				if(GlobalVar.OTA_Enable)
				{
					ClientNewKey = new byte[RtnData.length - 16 - DID_SN.length - DID_FID.length ];
					for(int i = 0; i < ClientNewKey.length; i++)
					{
						ClientNewKey[i] = RtnData[i];
					}
					
					for(int i = ClientNewKey.length; i < ClientNewKey.length + 16 ; i++)
					{
						ClientNewKey_Byte[i - ClientNewKey.length] = RtnData[i]  ;
					}

					for(int i = ClientNewKey.length + 16 ; i < ClientNewKey.length + 16 + 4 ; i++)
					{
						DID_SN[i - (ClientNewKey.length + 16)] = RtnData[i]  ;
					}
					for(int i = ClientNewKey.length + 16 + 4 ; i < ClientNewKey.length + 16 + DID_FID.length + 4 ; i++)
					{
						DID_FID[i - (ClientNewKey.length + 16 + 4)] = RtnData[i]  ;
					}
					byte[] TempByte1=new byte[] {DID_FID[0] ,DID_FID[1],DID_FID[2] ,DID_FID[3]};
					
					FID = (int) String_Byte.BytesToInt(TempByte1) ;
					
					byte[] TempByte2=new byte[] {DID_SN[0] ,DID_SN[1],DID_SN[2] ,DID_SN[3]};
					
					SEQ = (int) String_Byte.BytesToInt(TempByte2) ;
					
					
					if( SEQ > DeleteSN)
					{
						DeleteSN = SEQ ;
						// DelMac_Str is never set in the 54-byte path, so such a reply records no
						// MAC and leads to haveMac "0".
						MacAddress = "" ;
						DelMac_Str = "" ;
					}

				}
				else
				{
					ClientNewKey = new byte[RtnData.length - 16];

					for(int i=0 ; i< RtnData.length ;i++)
					{
						if ( i < RtnData.length - 16 )
						{
							ClientNewKey[i] = RtnData[i];
						}
						else
						{
							ClientNewKey_Byte[i - (RtnData.length - 16) ] = RtnData[i]  ;
						}
					}	
				}
			}
			else
			{
				// Any other length carries a 6-byte MAC after SN and FID, so the key takes the
				// length minus 30. A 60-byte reply gives a 30-byte key, access bytes 30–45, SN
				// 46–49, FID 50–53 and MAC 54–59. A reply shorter than 30 bytes makes the size
				// negative, the allocation throws, and the method ends in IPA_Fail.
				ClientNewKey = new byte[ RtnData.length - 16 - DID_SN.length - DID_FID.length -TempByte.length];

				for(int i=0 ; i< ClientNewKey.length ; i++)
				{
					ClientNewKey[i] = RtnData[i];
				}
				
				for(int i = ClientNewKey.length ; i < ClientNewKey.length + 16 ; i++)
				{
					ClientNewKey_Byte[i - ClientNewKey.length  ] = RtnData[i]  ;
				}
				
				for(int i = ClientNewKey.length + 16 ; i < ClientNewKey.length + 16 + 4 ; i++)
				{
					DID_SN[i - (ClientNewKey.length + 16)] = RtnData[i]  ;
				}
				
				for(int i = ClientNewKey.length + 16 + 4 ; i < ClientNewKey.length + 16 + DID_FID.length + 4 ; i++)
				{
					DID_FID[i - (ClientNewKey.length + 16 + 4)] = RtnData[i]  ;
				}
				
				for(int i = ClientNewKey.length + 16 + DID_FID.length + 4 ; i < ClientNewKey.length + 16 + DID_FID.length + 4 + TempByte.length ; i++)
				{
					DelMac_byte[i - (ClientNewKey.length + 16 + DID_FID.length + 4 ) ] = RtnData[i]  ;
				}

				// MAC bytes arrive in reverse order
				for(int i=0 ; i< TempByte.length ;i++)
				{
					TempByte[i] = DelMac_byte[TempByte.length-1-i] ;
					
				}
				

				DelMac_Str = String_Byte.bytArrayToHex_Spliter(TempByte, ":" , true ).toUpperCase() ;
				// Clears the top two bits of the third MAC byte. substring(6, 17) then keeps
				// eleven characters from offset 6, which with two hex digits and a separator per
				// byte is the last four bytes, starting at the masked one. DelMac_Str keeps the
				// full unmasked address.
				TempByte[2] =(byte) (0x3F & TempByte[2] ) ;
				MacAddress = String_Byte.bytArrayToHex_Spliter(TempByte, ":" , true ).toUpperCase().substring(6, 11+6) ;

		        {
					String File_Name = "MAC_Str.txt";
			    	String Write_STR = "MAC_Str : "+ DelMac_Str ;
			    	Write_STR += "\n"  ;
				    file_stream.writeText_continue("Info", File_Name, Write_STR , true);
				}
		        

				
				byte[] TempByte1=new byte[] {DID_FID[0] ,DID_FID[1],DID_FID[2] ,DID_FID[3]};
				
				FID = (int) String_Byte.BytesToInt(TempByte1) ;
				
				byte[] TempByte2=new byte[] {DID_SN[0] ,DID_SN[1],DID_SN[2] ,DID_SN[3]};
				
				SEQ = (int) String_Byte.BytesToInt(TempByte2) ;
				
				
				if( SEQ > DeleteSN)
				{
					DeleteSN = SEQ ;
				}
			}
			
			// Old client-lock data for this DID is removed before the new device and client rows
			// are appended.
			API_General_Fun.DeleteClientLock(DID_bt,false,1,act,false);

			
			

			c1 = db.rawQuery("SELECT DeviceNM FROM tbDeviceList where DeviceNM = ?" , new String[] {new String(IdoDep_Interface.IPA_DN).trim()});
			c1.moveToFirst() ;
			String newDeviceNM = "" ;
			// If the exact name exists, every name starting with it is counted and "(count+1)" is
			// appended; with "Door" and "Door(2)" present, the new device becomes "Door(3)".
			if(c1.getCount() > 0)
			{
				String[] arg = new String[] {new String(IdoDep_Interface.IPA_DN).trim() + "%"} ;
				c1.close();

				c1 = db.rawQuery("SELECT DeviceNM FROM tbDeviceList where DeviceNM like ? order by DeviceNM " + "DESC" , arg);
				c1.moveToFirst() ;
				
				if ( c1.getCount() > 0 )
				{
					int HasSameCNT = c1.getCount() ;
					newDeviceNM = String_Byte.GetByte(new String(IdoDep_Interface.IPA_DN).trim() + "(" + Integer.toString(HasSameCNT + 1) + ")" , 16) ;
				}
			}
			else
			{
				newDeviceNM = String_Byte.GetByte(new String(IdoDep_Interface.IPA_DN).trim() , 16) ;
			}
			c1.close();

			GlobalVar.SelectDeviceNM = newDeviceNM ;

			String haveMac = "" ;
			if ( !DelMac_Str.equals("") ) haveMac = "1" ;
			else haveMac = "0" ;

			Infos.singleton().appendDeviceList(newDeviceNM.trim(), "", "", MyApp.simNum, IdoDep_Interface.IPA_DID, IdoDep_Interface.IPA_DID_FID_SN , IdoDep_Interface.IPA_RandomKey ,IdoDep_Interface.SDID_FID_Key ,"", "", "" , "", "", "", "0"  ,"" , "" ,"", "" , "", "", "", "", "" ,"" ,0 , GlobalVar.FID_Get_Str ,"", "" ,"" ,"", "", "", "" , FID , GlobalVar.MimeType , "1"  , 0 , "", null ,"","" , "1", MacAddress, DelMac_Str , haveMac , "" , 0 ,"1","tbDeviceList") ;
			Infos.singleton().appendClientList(DID_bt, newDeviceNM, IdoDep_Interface.IPA_DID_FID_SN , UserNM_Str, "Y", "",  System.currentTimeMillis() ,  "", "" , "", "","" , GlobalVar.FID_Get , GlobalVar.FID_Get_Str ,"M" , null , null , null , 0L ,0L ,"" ,"" , "" ,"1", DeleteSN  ,"1","1" ,"0","tbClientList");
			ParamActivity_1.MakeDeviceChange(DeviceDID_Str);

			// The existing sequence row is updated; if there is none, a new row is appended
			// together with the FID.
			Cursor c2 = db.rawQuery("SELECT * FROM tbNewSeqNO where DID_Str= ? " , new String[] {DeviceDID_Str});
			if(c2.getCount() > 0)
			{
				ContentValues values = new ContentValues();
				values.put("SeqNO", DeleteSN);

				db.update("tbNewSeqNO", values ,"DID_Str= ?" , new String[] {DeviceDID_Str}) ;
			}
			else
			{
				Infos.singleton().appendNewSeqNO(DeviceDID_Str ,DeleteSN , FID , "tbNewSeqNO");
			}
			c2.close() ;

			// A MIME type of up to 19 characters uses the standard access data; a longer one
			// stores the 16 access bytes taken from the reply.
			if( (GlobalVar.MimeType.length() <= 19))
			{
				AccessData =  AccessRight.Std_AccessData;
			}
			else
			{
				AccessData = ClientNewKey_Byte ;
			}

			// Existing access rights for the DID are deleted first, so ByteToDBAccess writes a
			// fresh set.
			db.execSQL("Delete from tbAccessRight where DID_Str='"+ DeviceDID_Str + "'" );

			AccessRight.ByteToDBAccess( AccessData , new byte[]{} , DeviceDID_Str , GlobalVar.FID_Get_Str , IdoDep_Interface.IPA_DID_FID_SN , "" );
			// The key is sent only when no "ErrorDevice" status is pending. Its second-part answer
			// must be exactly 0x90 0x00, the ISO 7816 success status word, or the method returns
			// IPA_Fail with the database rows already written.
			if ( !GlobalVar.ErrorStatus.equals("ErrorDevice") )	
			{
				byte[] OTA_Command = ClientNewKey ;

				APDU_Command = IdoDep_Access.Wrap_NDEF( OTA_Command );
				IdoDep_Access.TransceiveTag( GlobalVar.myCard, APDU_Command, "IPAP_Write", "write" );
				
				OTA_Command = IdoDep_Access.Wrap_NDEF_2nd( OTA_Command );
				APDU_Command = IdoDep_Access.TransceiveTag( GlobalVar.myCard , OTA_Command, "IPAP_Write", "" );
				
				ContentValues values = new ContentValues();
				values.put("HideLock", "1");
											
				db.update("tbDeviceList", values ,"DID_Str=?" , new String[] {DeviceDID_Str}) ;
				
				if ( !Arrays.equals(StdActionCode,APDU_Command)) 
				{
					GlobalVar.ErrorStatus = "IPA_Fail" ;
					return GlobalVar.ErrorStatus ;
				}
				else				
				{
					ContentValues values2 = new ContentValues();
					values2.put("HideLock", "1");

					db.update("tbDeviceList", values2 ,"DID_Str=?" , new String[] {DeviceDID_Str}) ;
				}
			}

			byte[] ActualLen ;
			
			APDU_Command = IdoDep_Access.Read_NDEF_Len();
			ActualLen = IdoDep_Access.TransceiveTag( GlobalVar.myCard, APDU_Command, "IPAP_Read", "" );
			APDU_Command = IdoDep_Access.Read_NDEF_Data( new byte[] { ActualLen[1] } );
			
			
			// The reply to this first data read is discarded; the same read command is sent again,
			// and only that second reply goes to GetAdminLockNM and the status check.
			GlobalVar.myCard.transceive( APDU_Command ) ;
			byte[] MRC_Command = IdoDep_Access.Read_NDEF_Data( new byte[] { ActualLen[1] } );
			
			byte[] RtnString = IdoDep_Access.TransceiveTag ( GlobalVar.myCard , MRC_Command , "IPAP_Read" ,"") ;
			API_General_Fun.GetAdminLockNM ( RtnString, DeviceDID_Str, act, false, true, "", "");
			
			
			// Status 0 returns OK before the MAC check, so a pairing without a MAC can still
			// succeed.
			if ( RtnString[GlobalVar.MimeType.length() + 3] == 0)
			{
				CommunicateStatus = "OK" ;
				return CommunicateStatus ;
			}
			else if( RtnString[GlobalVar.MimeType.length() + 3] == 1 )
			{
				GlobalVar.ErrorStatus = "IPA_Fail" ;
			}

			if(DelMac_Str.equals("")) 
			{
				GlobalVar.ErrorStatus = "IPA_Fail" ;
			}

			// For any other status, the method returns whatever ErrorStatus holds, which may be a
			// value set before this call.
			CommunicateStatus = GlobalVar.ErrorStatus ;
		}
		catch (Exception e) 
		{
			new LogException(e);
			GlobalVar.ErrorStatus = "IPA_Fail" ;
			CommunicateStatus = GlobalVar.ErrorStatus ;
		}
		return CommunicateStatus ;
	}

}
