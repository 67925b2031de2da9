/*
 * Builds and parses the MIME type strings that carry a lock's protocol range in NDEF records.
 * getMimeType composes GlobalVar.MimeType from the predefined prefix, the first four DID
 * characters and the stored start and end versions. ParseMimeType reads those fields back from a
 * device string and negotiates GlobalVar.Protocol_Version against GlobalVar.nowProtocol. It also
 * decodes the flags in the last two characters, and version conflicts post message 43 to the
 * shared MyHandler.
 */
package nfc.api;

import android.content.Context;
import android.os.Message;

import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;

import nfc.api.general_fun.String_Byte;

public class API_MimeTypeParse {

	public API_MimeTypeParse(Context DeviceCtx) {
		
	}

	
	
	/**
	 * Versions default to 06 when the DID has no parameter entry. Example: with prefix P, DID
	 * AB12... and versions 06 and 08, the result is P/AB12/06/08/03.
	 */
	public static void getMimeType(String DID_Str){
		int paramIndex = new ParamConvert(MyApp.mContext).getIndexByDID(DID_Str);
		String StartVer ="06";
		String EndVer ="06";
		if(paramIndex>=0){
			StartVer = String_Byte.bytArrayToHex(String_Byte.HextoByteArray(MyApp.getParam.StartVer.get(paramIndex)));
			EndVer = String_Byte.bytArrayToHex(String_Byte.HextoByteArray(MyApp.getParam.EndVer.get(paramIndex)));
		}
		GlobalVar.MimeType = GlobalVar.MimeType_Predefine+"/"+DID_Str.substring(0,2)+
				DID_Str.substring(2,4)+"/"+StartVer+"/"+EndVer+"/03";
	
	}
	
	public static boolean ParseMimeType(String DeviceMimeType,String DID_str,Context DeviceCtx){
		boolean isRead = false;
		// Strings of 19 characters or fewer skip parsing and turn OTA off; they return true only
		// when empty.
		if(DeviceMimeType.length()>19){						
			int EndVer = 0;
			int StartVer = 0;
			int paramIndex = new ParamConvert(MyApp.mContext).getIndexByDID(DID_str);
			if(paramIndex>=0){
				StartVer = (int) String_Byte.BytesToInt(new byte[]{0,0,0,String_Byte.HextoByteArray(MyApp.getParam.StartVer.get(paramIndex))[0]});
				EndVer = (int) String_Byte.BytesToInt(new byte[]{0,0,0,String_Byte.HextoByteArray(MyApp.getParam.EndVer.get(paramIndex))[0]});
			}
			// Fields after the prefix are read slash by slash: for P/AB12/06/08/03 the device id
			// is AB12, the start version 06 and the end version 08.
			int DeviceVerStartIndex = DeviceMimeType.indexOf(GlobalVar.MimeType_Predefine)+GlobalVar.MimeType_Predefine.length()+1;
			int DeviceVerEndIndex = DeviceMimeType.indexOf("/",DeviceVerStartIndex);
			String DeviceId = DeviceMimeType.substring(DeviceVerStartIndex,DeviceVerEndIndex);							
			DeviceVerStartIndex = DeviceVerEndIndex+1;
			DeviceVerEndIndex = DeviceMimeType.indexOf("/",DeviceVerStartIndex);
			String DeviceStartVer = DeviceMimeType.substring(DeviceVerStartIndex,DeviceVerEndIndex);
			DeviceVerStartIndex = DeviceVerEndIndex+1;
			DeviceVerEndIndex = DeviceMimeType.indexOf("/",DeviceVerStartIndex);
			String DeviceEndVer = DeviceMimeType.substring(DeviceVerStartIndex,DeviceVerEndIndex);
			
			byte[] Byte_DeviceStartVer = String_Byte.HextoByteArray(DeviceStartVer);
			byte[] Byte_DeviceEndVer = String_Byte.HextoByteArray(DeviceEndVer);
			int intDeviceStartVer = (int) String_Byte.BytesToInt(new byte[]{0,0,0,Byte_DeviceStartVer[0]});
			int intDeviceEndVer = (int) String_Byte.BytesToInt(new byte[]{0,0,0,Byte_DeviceEndVer[0]});				
			// DeviceProtocol takes the device's end version even when the negotiation below fails.
			GlobalVar.DeviceProtocol = intDeviceEndVer;
			
			// Example: for a device range of 06..08, nowProtocol 9 selects 8 and nowProtocol 7
			// selects 7. nowProtocol 5 posts message 43 and returns false.
			if(EndVer>0){				
				if(GlobalVar.nowProtocol >= intDeviceEndVer){
					GlobalVar.Protocol_Version = new byte[]{(byte) 0x80,(byte) intDeviceEndVer};
				}else if(GlobalVar.nowProtocol >= intDeviceStartVer){
					GlobalVar.Protocol_Version = new byte[]{(byte) 0x80,(byte) GlobalVar.nowProtocol};
				}else if(GlobalVar.nowProtocol < intDeviceStartVer || GlobalVar.nowProtocol < StartVer){
					Version_Msg(43);
					return false;
				}
			}else{				
				if(GlobalVar.nowProtocol >= intDeviceEndVer){
					GlobalVar.Protocol_Version = new byte[]{(byte) 0x80,(byte) intDeviceEndVer};
				}else if(GlobalVar.nowProtocol >= intDeviceStartVer){
					GlobalVar.Protocol_Version = new byte[]{(byte) 0x80,(byte) GlobalVar.nowProtocol};
				}else if(GlobalVar.nowProtocol < intDeviceStartVer){
					Version_Msg(43);
					return false;
				}
			}

		
			// The last two hex characters are flag bits: bit 0 is the returned read flag and bit 1
			// enables OTA, so 03 sets both.
			byte[] OTA_Setting = String_Byte.HextoByteArray(DeviceMimeType.substring(DeviceMimeType.length()-2, DeviceMimeType.length()));  
			isRead = (OTA_Setting[0] & 0x01) == 0x01;
			GlobalVar.OTA_Enable = (OTA_Setting[0] & 0x02) == 0x02;
		}else{
			GlobalVar.OTA_Enable = false;
			if(DeviceMimeType.equals(""))
			isRead = true;
			else		 
				 isRead = false;
		}
		return isRead;
		
	} 
	
	private static void Version_Msg(int MegFlg){
		Message Msg =new Message() ;
		Msg.what = MegFlg;
        QuaretorMain_1.mMsg = MyHandler.getInstance();  
        QuaretorMain_1.mMsg.sendMessage(Msg); 
	}
	
}
