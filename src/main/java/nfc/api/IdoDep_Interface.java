/*
 * Builds the NFC messages the app writes to a lock over an IsoDep tag and parses the lock's
 * replies. The flows covered are authentication, IPA and pairing setup, PRC TID provisioning,
 * credential and update taps, and suspend. Each builder lays fields into a byte block at fixed
 * offsets, puts a three-byte type/length header in front with IdoDep_Access.NDEF_data, then adds
 * the MimeTypeWrape.MimeTypePrecode prefix. Each parser reads reply fields at fixed offsets
 * shifted by GlobalVar.OffSet. Results pass between calls through public static fields, so a
 * parser must run after the builder whose state it reads: PairingIn before PairingRespose,
 * IsoDep_Client_IPA_SHA_204 before IPARespose_SHA204, and AuthRespose or AuthRespose2 before
 * PRC_Client_Response. Auth_Out runs one complete write-then-read exchange on the tag.
 */
package nfc.api;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.nfc.tech.IsoDep;

import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.adjustProtocol.adjust_protocol;
import com.melrato.quaretor.data_handle.Auth_data;
import com.melrato.quaretor.data_handle.a_getActionCode_Unlock;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.keybutler.ota.model.request.Request_UpdateLock;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.Call_SSL;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ndk.fun.NDKactivity;

public class IdoDep_Interface {
    /**
     * Sixteen random bytes made by PairingIn and handed to the native pairing call in
     * PairingRespose, so they must not change between those two calls.
     */
    public  static  byte[] OriginalCode= new byte[16];
    /**
     * Sixteen random bytes made by IsoDep_Client_IPA_SHA_204 and sent in its request;
     * IPARespose_SHA204 later passes the same bytes to the native IPA call.
     */
    public  static  byte[] OriginalCode_IPA= new byte[16];
    /**
     * Hex form of the lock DID, set by AuthRespose from the reply and by AuthRespose2 from its
     * argument. PRC_Client_Response uses it as the row key for every update and delete, so while
     * it is still empty those statements match an empty DID.
     */
    private static  String Auth_DID_Str="";
    /**
     * Challenge copied out of the lock's reply by AuthRespose and AuthRespose2; AuthRespose2
     * computes an HMAC over it with the device key.
     */
    private static byte[] Auth_Challenge1=new byte[16];
    /**
     * IPARespose and IPARespose_SHA204 fill this and the other IPA_ fields from the lock's IPA
     * reply.
     */
    public static byte[] IPA_DID=new byte[16];
    public static byte[] IPA_DID_FID_Key=new byte[16];
    public static byte[] IPA_DN=new byte[16];
    /**
     * Holds one sequence byte, but IPARespose_SHA204 swaps in a two-byte array when DeviceProtocol
     * is 0x08 or higher.
     */
    public static byte[] IPA_DID_FID_SN=new byte[1];
    /**
     * Derived from IPA_RandomKey through Call_SSL.GetSID and cut to 16 bytes; it is the key that
     * re-encrypts the IPA FID key into SDID_FID_Key.
     */
    public static byte[] IPA_RandomSimNO=new byte[16];
    public static byte[] IPA_RandomKey=new byte[16];
    /**
     * Lock DID from the native pairing result (bytes 16–31), which PairingRespose returns.
     */
    public static byte[] Pair_DID=new byte[16];
    public static byte[] Pair_DID_FID_Key=new byte[16];
    public static byte[] Pair_DID_FID_SN=new byte[1];
    /**
     * PairingRespose sets this from GetSID. AuthRespose and AuthRespose2 reassign it from the
     * device table, so it does not always hold 16 bytes.
     */
    public static byte[] Pair_RandomSimNO=new byte[16];
    public static byte[] Pair_RandomKey=new byte[16];
    public static byte[] PRC_TID_SN=new byte[16];
    public static byte[] PRC_RandomSimNO=new byte[16];
    /**
     * Fresh 16 random bytes on each PRC_Client_Response, stored with the device as
     * DID_Key_RandomSimNO.
     */
    public static byte[] PRC_RandomKey=new byte[16];
    /**
     * Written by PairingRespose, PRC_Client_Response, both IPA parsers, AuthRespose and
     * AuthRespose2; whichever of them ran last decides the value.
     */
    public static byte[] SDID_FID_Key=new byte[16];
    /**
     * Filled with fresh random bytes by each SendAuth_Request builder and sent as the first or
     * second 16 bytes of the request.
     */
    public  static  byte[] Auth_Challenge2=new byte[16];
    /**
     * PairingRespose copies version bytes only up to the first zero and AuthRespose copies all 16,
     * with no clearing between. A shorter version can therefore keep trailing bytes from an
     * earlier one.
     */
    public  static  byte[] FW_Version=new byte[16];
    /**
     * Rolling counter taken from bytes 49–52 of the native pairing result.
     */
    public static int intRolling=0;
    public static  byte[] Pair_response_time=new byte[4];
    /**
     * Pairing reply time, converted from seconds to milliseconds; a one-element array so callers
     * can read it by reference.
     */
    public static  long[] LogTime=new long[1];
    public static byte[] DeviceNM=new byte[16];
    public static byte[] PowerValue=new byte[1];
    public static byte[] AccessCode=new byte[16];
    public static byte[] SeqHashKey=new byte[16];
    public static byte[] Seq_NO=new byte[4];
    /**
     * When true, Auth_Out sends the full device-list request instead of the single-lock request; a
     * success byte in the lock's answer sets it back to false.
     */
    public static boolean FirstTime=false;
    /**
     * Byte 74 (plus OffSet) of the pairing reply, widened to an int.
     */
    public static int LogState;
    public static boolean MoreDID=false;
    /**
     * Builds the first-time authentication request. The payload is FID (0–15), Auth_Challenge2
     * (16–31) and auth time (32–35), then one 17-byte entry per device: the 16-byte DID key from
     * column 5 and one PID byte from column 6. It stores the time in Auth_Data.auth_time, which
     * IPARespose_SHA204 reads later. It also closes the cursor it is given, so the caller must not
     * use that cursor afterwards.
     */
    public static byte[] SendAuth_Request(Cursor b_getDB, boolean MoreBuf, byte[] Protocol, Context mContext) throws Exception {
        //array index: 0 ,1,2,....,15 ,16
        // hex       : 0,1,2,....,0x0F,0x10
        byte[] Req_FID_AndTime_HeaderBlock=new byte[]{(byte)-1,(byte)-1,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
        byte[] Auth_Access_RequestBlock=new byte[]{-1};
        //Create MimeType
        int DIDQTY=b_getDB.getCount();
        // Type bytes are 2 and the protocol byte the caller chose; the length byte is added once
        // the final length is known.
        byte[] NDEF_TypeV=new byte[]{(byte)2,Protocol[0]};
        // Only the first 10 rows are sent in the capped form. Auth_Out asks for it only when the
        // table has more than 10 rows, so the cursor always holds those 10.
        if(MoreBuf){
            DIDQTY=10;
        }
        int HeaderLen=16*2;
        // For 3 devices: 17*3+32 = 83 here; the MIME length becomes 83+7 = 90, and tmp gets 87
        // bytes (header, time and entries).
        int iDataLen=17*DIDQTY+HeaderLen;

        int iMimeLen=iDataLen+3+4;
        byte[] NDEF_TNF_TypeLen_IdLen=MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,iMimeLen);
        // Seconds since the epoch, cut to an int; IPARespose_SHA204 reuses this value.
        Auth_data.auth_time = String_Byte.IntToBytes((int) (System.currentTimeMillis() / 1000L));
        byte[] tmp=new byte[iMimeLen-3];


        SecureRandom random = new SecureRandom();
        random.nextBytes(Auth_Challenge2);
        random.nextBytes(Auth_Challenge2);
        byte[] iFID =String_Byte.HextoByteArray(Infos.singleton().getFid());
        for(int i=0;i<16;i++) {
            tmp[i ]=iFID[i];
        }
        for(int i=0;i<16;i++) {
            tmp[i+16]=Auth_Challenge2[i];
        }
        for(int i=0;i<4;i++) {
            tmp[32+i]=Auth_data.auth_time[i];
        }
        b_getDB.moveToFirst();
        for(int i=0;i<DIDQTY;i++) {
            byte[] strDID_Key=b_getDB.getBlob(5);
            byte[] strPID= b_getDB.getBlob(6);

            // Protocols up to 7 send one PID byte, and a stored two-byte PID gives its second
            // byte. Otherwise the first stored byte is sent.
            if ((GlobalVar.DeviceProtocol <=7) &&strPID.length>=2){
                strPID=new byte[]{strPID[1]};
            }

            // entries follow the header and the 4 bytes of auth time
            for(int ii=0;ii<16;ii++) {
                // Entries start at byte 36, so entry i begins at 36+17*i; for i=2 the key fills
                // 70–85 and the PID goes to 86.
                tmp[HeaderLen+4+ii+i*17]=strDID_Key[ii];
            }
            tmp[HeaderLen+4+16+i*17]=strPID[0];
            b_getDB.moveToNext();
        }

        iDataLen=iDataLen+4;  //+auth time
        // BigInteger.toByteArray is minimal two's complement, so any length above 127 gains a
        // leading zero byte and the low byte sits at index 1. Ten entries give 206, which is
        // [0x00, 0xCE]. Since at most 10 entries are sent, the length never goes past 206.
        byte[] NDEF_DataLen= BigInteger.valueOf(iDataLen).toByteArray();
        if(iDataLen > 127){
            NDEF_TypeV=new byte[]{NDEF_TypeV[0],NDEF_TypeV[1],NDEF_DataLen[1]};
        }else{
            NDEF_TypeV=new byte[]{NDEF_TypeV[0],NDEF_TypeV[1],NDEF_DataLen[0]};
        }

        // Header and payload are joined first, then the MIME prefix goes in front of them.
        byte[] NDEF_Data = IdoDep_Access.NDEF_data(NDEF_TypeV, tmp);
        NDEF_Data=IdoDep_Access.NDEF_data(NDEF_TNF_TypeLen_IdLen, NDEF_Data);
        b_getDB.close();
        return NDEF_Data;
    }
    /**
     * Builds the single-lock authentication request, a 33-byte payload. It holds Auth_Challenge2
     * (0–15), the DID key (16–31) and one PID byte (32), under type (2,6) and length 0x21. If
     * sourceDID has no row, the 0xFF,0xFF,0… key and the PID 0xFF are sent. The read loop never
     * moves the cursor, so with several matching rows the first one is used.
     */
    public static byte[] SendAuth_Request_ManyDID(byte[] sourceDID, Context mContext) throws Exception {
        //array index: 0 ,1,2,....,15 ,16
        // hex       : 0 ,1,2,....,0x0F,0x10
        //Create MimeType
        byte[] VPN_TypeV=new byte[]{(byte)2,(byte)6};
        Cursor b_getDB = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str='" + String_Byte.bytArrayToHex(sourceDID) + "'", null, mContext, true, null, "");
        int DIDQTY=b_getDB.getCount();
        int HeaderLen=16*2+1;
        int iDataLen=HeaderLen;
        // MIME length is 36: 33 bytes of payload plus the 3-byte header.
        int iMimeLen=iDataLen+3;
        byte[] VPN_TNF_TypeLen_IdLen=MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,iMimeLen);
        byte[] AuthBlock=new byte[0x21];//33
        byte[] strDID_Key=new byte[]{(byte)-1,(byte)-1,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0};
        byte[] iPID=new byte[]{(byte)-1};
        SecureRandom random = new SecureRandom();
        random.nextBytes(Auth_Challenge2);
        random.nextBytes(Auth_Challenge2);
        b_getDB.moveToFirst();
        for(int i=0;i<DIDQTY;i++) {
            strDID_Key=b_getDB.getBlob(5);
            iPID=b_getDB.getBlob(6);
        }
        for(int i=0;i<16;i++) {
            AuthBlock[i]=Auth_Challenge2[i];
        }
        for(int i=0;i<16;i++) {
            AuthBlock[i+16]=strDID_Key[i];
        }
        AuthBlock[32]=iPID[0];
        iDataLen=33;
        byte[] VPN_DataLen=BigInteger.valueOf(iDataLen).toByteArray();
        byte[] VPN_Data;
        byte[] VPN_Data_Ldata=IdoDep_Access.NDEF_data(new byte[]{VPN_TypeV[0],VPN_TypeV[1],VPN_DataLen[0]}, AuthBlock);
        VPN_Data=IdoDep_Access.NDEF_data(VPN_TNF_TypeLen_IdLen, VPN_Data_Ldata);
        b_getDB.close();
        return VPN_Data;
    }
    ///08+
    public static byte[] SendAuth_Request_ManyDID_08(byte[] sourceDID, Context mContext) throws Exception {
        //array index: 0 ,1,2,....,15 ,16,17
        // hex       : 0 ,1,2,....,0x0F,0x10,x011
        //Create MimeType
        byte[] VPN_TypeV=new byte[]{(byte)2,(byte)6};
        // Builds the single-lock request for protocol 08 and later, a 74-byte payload under type
        // (2,6). It holds Auth_Challenge2 (0–15), the DID key (16–31), two PID bytes (32–33), the
        // login number (34–37), the login time (38–41) and a 32-byte hash (42–73). The MIME length
        // is 77.
        String singleDid=String_Byte.bytArrayToHex(sourceDID);
        Cursor b_getDB = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str='" + singleDid + "'", null, mContext, true, null, "");
        int DIDQTY=b_getDB.getCount();
        int HeaderLen=16*2+2;
        int iDataLen=HeaderLen;
        int iMimeLen=iDataLen+3+4+4+32;
        byte[] VPN_TNF_TypeLen_IdLen=MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,iMimeLen);
        byte[] AuthBlock=new byte[0x4A];//74
        byte[] strDID_Key=new byte[]{(byte)-1,(byte)-1,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0};
        byte[] iPID=new byte[]{(byte)-1,(byte)-1};
        SecureRandom random = new SecureRandom();
        random.nextBytes(Auth_Challenge2);
        String SimpleHash=Infos.singleton().getLogin_Hash("LoginSimpleHash");
        // Integer.parseInt throws NumberFormatException when the stored value is not a decimal
        // number, and the exception reaches the caller.
        int iLoginNo = Integer.parseInt(Infos.singleton().getLogin_Hash("LoginNO"));
        int iLoginTime = Integer.parseInt(Infos.singleton().getLogin_Hash("LoginTime"));
        byte[] BytesLoginNO = String_Byte.IntToBytes(iLoginNo);
        byte[] BytesLoginTime = String_Byte.IntToBytes(iLoginTime);
        String DID_Hash=Infos.singleton().getDID_LoginHash(singleDid);
        b_getDB.moveToFirst();
        for(int i=0;i<DIDQTY;i++) {
            strDID_Key=b_getDB.getBlob(5);
            iPID=b_getDB.getBlob(6);
        }
        // The device counts as claimed when the store marks it so, or when its PID hex is neither
        // "00" nor "0000". The default PID 0xFF,0xFF also counts as claimed.
        boolean bClaim= Infos.singleton().IsCliam(singleDid);
        byte[] Hash=null;
        String strPID=String_Byte.bytArrayToHex(iPID);
        if(!(strPID.equals("00") || strPID.equals("0000")) )
            bClaim=true;

        // The per-device login hash is used only for a claimed device with a non-empty stored
        // hash; otherwise the shared simple hash is used. Either one must decode to at least 32
        // bytes or the copy below throws.
        if(bClaim && DID_Hash!=null && !DID_Hash.equals("")){
            Hash=String_Byte.HextoByteArray(DID_Hash);
        }else{
            Hash=String_Byte.HextoByteArray(SimpleHash);
        }
        for(int i=0;i<16;i++) {
            AuthBlock[i]=Auth_Challenge2[i];
        }
        for(int i=0;i<16;i++) {
            AuthBlock[i+16]=strDID_Key[i];
        }
        AuthBlock[32]=iPID[0];
        AuthBlock[33]=iPID[1];
        for(int i=0;i<4;i++) {
            AuthBlock[i+34]=BytesLoginNO[i];
        }
        for(int i=0;i<4;i++) {
            AuthBlock[i+34+4]=BytesLoginTime[i];
        }
        for(int i=0;i<32;i++) {
            AuthBlock[i+34+8]=Hash[i];
        }
        iDataLen=74; //34+4+4+32
        byte[] VPN_DataLen=BigInteger.valueOf(iDataLen).toByteArray();
        byte[] VPN_Data;
        byte[] VPN_Data_Ldata=IdoDep_Access.NDEF_data(new byte[]{VPN_TypeV[0],VPN_TypeV[1],VPN_DataLen[0]}, AuthBlock);
        VPN_Data=IdoDep_Access.NDEF_data(VPN_TNF_TypeLen_IdLen, VPN_Data_Ldata);

        b_getDB.close();
        return VPN_Data;
    }

    /**
     * Runs one authentication exchange. When FirstTime is set it sends the full list, using
     * protocol byte 9 (capped) or 8 for ManyDID and 7 (capped) or 1 otherwise, with the capped
     * form chosen above 10 rows. Otherwise both modes send the single-lock request. Any exception
     * in the tag exchange is logged and swallowed, and the method returns the empty array or
     * whatever was read before the failure.
     */
    @SuppressLint("NewApi")
    public static byte[] Auth_Out(IsoDep IDTag, boolean ManyDID, byte[] sourceDID, Context mContext) throws Exception {
        byte[] AuthOK = {(byte) 0x01};
        Cursor b_getDB = Infos.singleton().W_db_Open("Run","SELECT * FROM tbDeviceList",null,mContext,true,null,"");
        byte[] NDEF_Data;
        if(ManyDID){
            if(FirstTime) {
                // In ManyDID mode the first-time path calls connect without checking isConnected,
                // unlike the other mode.
                IDTag.connect();
                if (b_getDB.getCount() > 0xa) { //10
                    NDEF_Data = IdoDep_Interface.SendAuth_Request(b_getDB, true, new byte[]{9}, mContext);
                } else {
                    NDEF_Data = IdoDep_Interface.SendAuth_Request(b_getDB, false, new byte[]{8}, mContext);
                }
            }else{
                NDEF_Data=SendAuth_Request_ManyDID(sourceDID,mContext);
            }
        }else{
            if(FirstTime) {
                if(!IDTag.isConnected())
                    IDTag.connect();
                if(b_getDB.getCount() > 0xa){ //10
                    NDEF_Data = IdoDep_Interface.SendAuth_Request(b_getDB,true,new byte[]{7},mContext);
                }else{
                    NDEF_Data = IdoDep_Interface.SendAuth_Request(b_getDB,false,new byte[]{1},mContext);
                }
            }else{
                NDEF_Data=IdoDep_Interface.SendAuth_Request_ManyDID(sourceDID,mContext);
            }
        }
        // Set NDEF Type2
        byte[] NDEF_Wrapped = NDKactivity.byteWrapNDEF(NDEF_Data);

        byte[] DeviceRespond=new byte[0];
        try {
            // Two writes come before the read: the byteWrapNDEF frame, then the byteWrapNDEF2nd
            // frame built from the same unwrapped payload.
            IdoDep_Access.TransceiveTag(IDTag,NDEF_Wrapped,"Auth_Write","write");
            IdoDep_Access.TransceiveTag(IDTag,NDKactivity.byteWrapNDEF2nd(NDEF_Data),"Auth_Write","");
            if(!IDTag.isConnected())
                IDTag.connect();
            byte[] ByteData=IdoDep_Access.TransceiveTag(IDTag,IdoDep_Access.Read_NDEF_Len(),"Auth_Read","");
            // Byte 1 of the length-read answer sets how many bytes the data read asks for.
            byte[] MimeTypeLen = new byte[]{ByteData[1]};
            DeviceRespond = IDTag.transceive(IdoDep_Access.Read_NDEF_Data(MimeTypeLen));
            DeviceRespond=IdoDep_Access.TransceiveTag(IDTag,IdoDep_Access.Read_NDEF_Data(MimeTypeLen),"Auth_Read","");
            // The status byte comes after the MIME string and 3 framing bytes, so a 20-character
            // MIME type puts it at index 23. Only 0x01 clears FirstTime. A short answer throws
            // here, and the catch leaves FirstTime unchanged.
            if(DeviceRespond[GlobalVar.MimeType.length()+3]==AuthOK[0]){
                FirstTime=false;
            }
            b_getDB.close();
        } catch (Exception e1) {
            new LogException(e1);
        }
        return DeviceRespond;
    }

    /**
     * Builds the 100-byte pairing request under type (1,1), length 0x64 and MIME length 103. The
     * payload holds App_DID (0–15), the IPA DID (16–31), FID (32–47), request time (48–51),
     * Random_NO (52–67), App_Key_Seed (68–83) and a new OriginalCode (84–99). The IPA_DID
     * parameter hides the static field of the same name.
     */
    public static byte[] PairingIn(byte[] App_DID, byte[] IPA_DID, byte[] Random_NO) throws Exception {

        byte[] RequestTime=String_Byte.IntToBytes((int)(System.currentTimeMillis()/1000L) );

        byte[] MimeTypeZZBlock= MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,103);
        SecureRandom random = new SecureRandom();
        // OriginalCode is replaced here, and PairingRespose feeds it to the native pairing call,
        // so a second PairingIn before the reply changes what the reply is checked against.
        random.nextBytes(OriginalCode);
        byte[] iFID =String_Byte.HextoByteArray(Infos.singleton().getFid());
        byte[] iHeaderData=new byte[100];
        for(int i=0;i<16;i++) { iHeaderData[i]=App_DID[i]; }
        for(int i=0;i<16;i++) { iHeaderData[i+16]=IPA_DID[i]; }
        for(int i=0;i<16;i++) { iHeaderData[i+32]=iFID[i]; }
        for(int i=0;i<4;i++) { iHeaderData[i+48]=RequestTime[i]; }
        for(int i=0;i<16;i++) { iHeaderData[i+52]=Random_NO[i]; }
        for(int i=0;i<16;i++) { iHeaderData[i+68]= API_SHA204.App_Key_Seed[i]; }
        for(int i=0;i<16;i++) { iHeaderData[i+84]=OriginalCode[i]; }
        //Create Header Block
        byte[] zzTypeV=new byte[]{(byte)1,(byte)1};
        byte[] zzDataLen= BigInteger.valueOf(100).toByteArray();
        zzDataLen=IdoDep_Access.NDEF_data(new byte[]{zzTypeV[0],zzTypeV[1],zzDataLen[0]}, iHeaderData);
        return IdoDep_Access.NDEF_data(MimeTypeZZBlock, zzDataLen);
    }
    /**
     * Builds a message whose body is only the given type bytes, with a MIME length of 2.
     * GlobalVar.UseNDK decides whether Java or the native library builds it.
     */
    public static byte[] NoData_Combine(byte[] NDEFTypeName){
        byte[] MimeTypeZZBlock;
        if(!GlobalVar.UseNDK) {
            MimeTypeZZBlock = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, 2);
            MimeTypeZZBlock = IdoDep_Access.NDEF_data(MimeTypeZZBlock, NDEFTypeName);
        }else{
            MimeTypeZZBlock= NDKactivity.NoDataCombine(NDEFTypeName,GlobalVar.MimeType.getBytes());
        }
        return MimeTypeZZBlock;
    }
    /**
     * Parses the lock's pairing reply (offsets after OffSet): log state at 74, time at 75–78 and
     * firmware version at 79–94. It then makes a fresh Pair_RandomKey and Pair_RandomSimNO and
     * runs the native pairing response, which gives SDID_FID_Key, Pair_DID, the sequence byte and
     * the rolling counter. It returns Pair_DID, or null when the reply or the native result is too
     * short.
     */
    public static byte[] PairingRespose(byte[] IPA_DIDData, String urlserver, String urlsuffix, String strXml) throws Exception {
        byte[] Pairing_DID_Rolling_KeyData=new byte[16];
        // 95 is 79+16, the end of the firmware-version field, which is the last fixed field read
        // here.
        if (IPA_DIDData == null || IPA_DIDData.length < 95 + GlobalVar.OffSet) {
            return null;
        }
        GlobalVar.Device_Response_LogSN =0;
        LogState=(int)String_Byte.BytesToInt(new byte[]{0,0,0,IPA_DIDData[74+GlobalVar.OffSet]});
        for(int i=0;i<4;i++) { Pair_response_time[i]=IPA_DIDData[i+75+GlobalVar.OffSet]; }
        LogTime[0] =String_Byte.BytesToInt(Pair_response_time);
        // The multiply is done in long, so no overflow: 1000 seconds becomes 1,000,000 ms.
        LogTime[0]*= 1000L;
        for(int i=0;i<16;i++) {
            if(IPA_DIDData[i+79+GlobalVar.OffSet]==0x00)
                break;
            FW_Version[i]=IPA_DIDData[i+79+GlobalVar.OffSet];
        }
        SecureRandom random = new SecureRandom();
        random.nextBytes(Pair_RandomKey);
        Pair_RandomSimNO = Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, Pair_RandomKey), 16);
        //ACCESS INFO
        byte[] SSL_response;
        // The native call gets mode byte 0 for this one MIME type and 1 for any other.
        if (GlobalVar.MimeType.equals("melrato/odin/0000/00")) {
            SSL_response = NDKactivity.CallPairingResponse(IPA_DIDData, Pair_RandomSimNO, API_SHA204.App_Key, OriginalCode, GlobalVar.MimeType.getBytes(),API_Pairing.newTime,new byte[]{0});
        } else {
            SSL_response = NDKactivity.CallPairingResponse(IPA_DIDData, Pair_RandomSimNO, API_SHA204.App_Key, OriginalCode, GlobalVar.MimeType.getBytes(),API_Pairing.newTime,new byte[]{1});
        }
        // The native result must reach index 52, the last byte of the rolling counter.
        if (SSL_response==null || SSL_response.length < 53) {
            return null;
        }
        System.arraycopy(SSL_response,0,SDID_FID_Key,0,16);
        System.arraycopy(SSL_response,16,Pair_DID,0,16);
        System.arraycopy(SSL_response,32,Pairing_DID_Rolling_KeyData,0,16);
        Pair_DID_FID_SN[0]=SSL_response[48];
        byte[] Pairing_Rolling_Data=new byte[4];
        System.arraycopy(SSL_response,49,Pairing_Rolling_Data,0,4);
        intRolling=(int) String_Byte.BytesToInt(Pairing_Rolling_Data);
        // By default the hash key is the 16 bytes that end two bytes before the end of the reply.
        // In replies over 147 bytes it moves 4 bytes earlier and Seq_NO takes the 4 bytes after
        // it. For length 150, the key is at 128–143 and Seq_NO at 144–147. The last two bytes are
        // never read, and shorter replies leave Seq_NO as it was.
        for(int i=0;i<16;i++) { SeqHashKey[i]=IPA_DIDData[IPA_DIDData.length-18+i]; }
        // longer responses carry the sequence number after the hash key
        if(IPA_DIDData.length>147){
            for(int i=0;i<16;i++) { SeqHashKey[i]=IPA_DIDData[IPA_DIDData.length-22+i]; }
            for(int i=0;i<4;i++) { Seq_NO[i]=IPA_DIDData[IPA_DIDData.length-6+i]; }
        }
        return Pair_DID;
    }
    /**
     * Builds the plain IPA request: FID (0–15) and user name (16–31) under type (3,1), taken from
     * the first tbParam row. Exactly 16 name bytes are copied, so the converted name must give at
     * least 16 bytes in the platform default charset.
     */
    public static byte[] IsoDep_Client_IPA(Context mContext){
        //IPA->FID+user name
        Cursor c_FID = Infos.singleton().W_db_Open("Run", "SELECT UseNM FROM tbParam", null, mContext, true, null, "");
        c_FID.moveToFirst();
        byte[] byteName = String_Byte.GetByte(c_FID.getString(0),16).getBytes();
        byte[] byteFID_= String_Byte.HextoByteArray(Infos.singleton().getFid());
        int iMimeLen=byteName.length+16+3;
        byte[] byteIPA = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,iMimeLen);
        byte[] tdata_Short=new byte[iMimeLen-3];
        for(int i=0;i<16;i++) {
            tdata_Short[i]=byteFID_[i];
        }
        for(int i=0;i<16;i++) {
            tdata_Short[i+16]=byteName[i];
        }
        byte[] byteLen = new byte[]{0x03, 0x01, BigInteger.valueOf(byteName.length+16).toByteArray()[0]};
        byteFID_=IdoDep_Access.NDEF_data(byteIPA,IdoDep_Access.NDEF_data(byteLen,tdata_Short));

        c_FID.close();
        return byteFID_;
    }
    /**
     * Builds the SHA-204 IPA request, a 64-byte payload under type (3,1) and length 0x40. It holds
     * FID (0–15), the user name cut to 16 bytes (16–31), App_Key_Seed (32–47) and a new
     * OriginalCode_IPA (48–63). IPARespose_SHA204 needs the OriginalCode_IPA made here, so the two
     * must run in that order.
     */
    public static byte[] IsoDep_Client_IPA_SHA_204(Context mContext){
        //IPA->FID+user name+key seed+original code
        Cursor c_FID = Infos.singleton().W_db_Open("Run", "SELECT UseNM FROM tbParam", null, mContext, true, null, "");
        c_FID.moveToFirst();
        String Name_Str = String_Byte.GetByte(c_FID.getString(0), 16);
        byte[] byteName=new byte[16];
        for(int i=0;i<16;i++) {
            byteName[i]=Name_Str.getBytes()[i];
        }
        int iMimeLen=byteName.length+16+3+32;
        byte[] byteIPA = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, iMimeLen);
        SecureRandom random = new SecureRandom();
        random.nextBytes(OriginalCode_IPA);
        byte[] byteFID_ = String_Byte.HextoByteArray(Infos.singleton().getFid());
        byte[] tdata_Short = new byte[iMimeLen-3];
        for (int i = 0; i < 16; i++) {
            tdata_Short[i] = byteFID_[i];
        }
        for (int i = 0; i < 16; i++) {
            tdata_Short[i + 16] = byteName[i];
        }
        for (int i = 0; i < 16; i++) {
            tdata_Short[i + 32] = API_SHA204.App_Key_Seed[i];
        }
        for (int i = 0; i < 16; i++) {
            tdata_Short[i + 48] = OriginalCode_IPA[i];
        }
        byte[] byteLen = new byte[]{0x03, 0x01, BigInteger.valueOf(byteName.length+16+32).toByteArray()[0]};
        byteFID_ = IdoDep_Access.NDEF_data(byteIPA, IdoDep_Access.NDEF_data(byteLen, tdata_Short));
        c_FID.close();
        return byteFID_;
    }
    /**
     * Builds the TID request: the first 16 bytes of did_ALL and the type byte 0x05, under header
     * (4,1,0x11) and MIME length 20.
     */
    public static  byte[] IsoDep_PRC_TID(byte[] did_ALL){
        byte[] didType = new byte[]{0x05};
        byte[] byteIDE = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, 20);
        byte[] tdata = new byte[17];
        for (int i = 0; i < 16; i++) {
            tdata[i] = did_ALL[i];
        }
        tdata[16] = didType[0];
        byte[] byteLen = BigInteger.valueOf(17).toByteArray();
        byteLen = new byte[]{0x04, 0x01, byteLen[0]};
        byteIDE = IdoDep_Access.NDEF_data(byteIDE, IdoDep_Access.NDEF_data(byteLen, tdata));
        return  byteIDE;
    }
    /**
     * Stores up to five TID records from a PRC reply for iAssign_DID_All. The shared key sits at
     * 18–33 (after OffSet) and records start at 34. Each record is a 16-byte TID plus a sequence
     * number of one byte (step 17) or two bytes (step 18, protocol 0x08 and later). With step 18,
     * record 2 has its TID at 70–85 and its number at 86–87. Nothing is stored when the DID has no
     * tbDeviceList row.
     */
    public  static  void PRC_Response(byte[] IdData,boolean Register,byte[] iAssign_DID_All,Context mContext) throws Exception {
        byte[] PRC_CreateDID = new byte[16];
        byte[] DID_Index = new byte[16];
        byte[] DID_PRC_TIDRolling_SNData=new byte[2];
        for (int i = 0; i < 16; i++) {
            PRC_CreateDID[i] = IdData[i+18+GlobalVar.OffSet];
        }
        int PRC_Qty=5;
        int PRC_Step=17;
        if(GlobalVar.DeviceProtocol >=0x08)
            PRC_Step=18;
        for(int ii=0;ii<PRC_Qty;ii++) {
            int PRC_TID_Offset=PRC_Step*ii;
            // The loop ends at the first record whose 16 TID bytes would run past the reply, so a
            // short reply stores fewer than five.
            if(IdData.length < (34+PRC_TID_Offset+GlobalVar.OffSet+16))
                break;
            for (int i = 0; i < 16; i++) {
                DID_Index[i] = IdData[i+34+PRC_TID_Offset+GlobalVar.OffSet];
            }
            if(GlobalVar.DeviceProtocol >=0x08){
                DID_PRC_TIDRolling_SNData = new byte[]{IdData[50+PRC_TID_Offset+GlobalVar.OffSet],IdData[51+PRC_TID_Offset+GlobalVar.OffSet]};
            }else{
                // A one-byte number gets a leading zero so SN_Str has the same width under both
                // protocols.
                DID_PRC_TIDRolling_SNData = new byte[]{0,IdData[50+PRC_TID_Offset+GlobalVar.OffSet]};
            }
            String AssignDID_Str = String_Byte.bytArrayToHex(iAssign_DID_All);
            Cursor cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str=? ",
                    new String[]{AssignDID_Str}, mContext, true, null, "");
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                // Column 10 of the device row is passed to appendPRC_TID along with the new
                // record.
                int did_FID_TypeName=cursor.getInt(10);
                String SN_Str = String_Byte.bytArrayToHex(DID_PRC_TIDRolling_SNData);
                Cursor TIDCursor = Infos.singleton().W_db_Open("Run", "select SN_Str from tbPRC_TID where SN_Str = ? and DID_Str= ?", new String[]{SN_Str, AssignDID_Str}, mContext, true, null, "");
                // An existing (SN, DID) row gets its TID and key overwritten, so a repeat reply
                // updates rows instead of adding duplicates.
                if(TIDCursor.getCount()>0){
                    ContentValues tbPRC_TID_Flag = new ContentValues();
                    tbPRC_TID_Flag.put("SDID_TID_Key", DID_Index);
                    tbPRC_TID_Flag.put("RandomKey", PRC_CreateDID);
                    Infos.singleton().W_db_Open("Update", "DID_Str= ? and SN_Str= ?",
                            new String[]{AssignDID_Str, SN_Str}, MyApp.mContext, false, tbPRC_TID_Flag, "tbPRC_TID");
                    file_stream.writeText_continue("Info", "GetTID.txt", "" + SN_Str + "\n", true);
                    file_stream.writeText_continue("Info", "GetTID.txt", "" + String_Byte.bytArrayToHex(DID_Index) + "\n", true);
                    file_stream.writeText_continue("Info", "GetTID.txt", "" + String_Byte.bytArrayToHex(AESencrypt.AES_Decrypt(PRC_CreateDID,DID_Index)) + "\n", true);
                }else{
                    // New rows get "0" in the fifth appendPRC_TID argument when registering and an
                    // empty string otherwise.
                    if(Register){
                        file_stream.writeText_continue("Info", "GetTID.txt", "" + SN_Str + "\n", true);
                        file_stream.writeText_continue("Info", "GetTID.txt", "" + String_Byte.bytArrayToHex(DID_Index) + "\n", true);
                        Infos.singleton().appendPRC_TID(iAssign_DID_All,DID_Index,PRC_CreateDID,DID_PRC_TIDRolling_SNData,"0",new byte[]{},did_FID_TypeName,"","");
                        file_stream.writeText_continue("Info", "GetTID.txt", "" + String_Byte.bytArrayToHex(AESencrypt.AES_Decrypt(PRC_CreateDID, DID_Index)) + "\n", true);
                    }else{
                        file_stream.writeText_continue("Info", "GetTID.txt", "" + SN_Str + "\n", true);
                        Infos.singleton().appendPRC_TID(iAssign_DID_All, DID_Index, PRC_CreateDID, DID_PRC_TIDRolling_SNData, "", new byte[]{}, did_FID_TypeName,"","");
                    }
                }
                // Writes the DID's total tbPRC_TID row count to log.txt after each record.
                Cursor cur=Infos.singleton().W_db_Open("Run","SELECT count(*) FROM tbPRC_TID where DID_Str=?", new String[]{AssignDID_Str}, mContext, true, null, "");
                cur.moveToFirst();
                int qty = cur.getInt(0);
                file_stream.writeText_continue("Info", "log.txt", "total qty: " + Integer.toString(qty) + "\n", true);
                cur.close();
            }
            cursor.close();
        }
    }
    /**
     * Builds a client-tap request under type (4,4) from the last tbPRC_TID row for App_Key, column
     * 12. The PIN is first converted with GetString to length 16. Protocol 07 devices get app_id,
     * the TID data, a PIN length byte, then the PIN; other devices get app_id, the PIN, then the
     * TID data. With no matching row the cursor read throws.
     */
    public static  byte[] IsoDep_PRC_ClientTap(byte[] app_id,String AppPin,String App_Key,Context mContext,boolean Quick_CreateDID){
        byte[] byteIDE;
        AppPin=String_Byte.GetString(AppPin, 16);
        Cursor c_Index_Data = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbPRC_TID where DID_Str=?", new String[]{App_Key}, mContext, true, null, "");
        c_Index_Data.moveToLast();
        byte[] tdata_Short = c_Index_Data.getBlob(12);
        String strTID = String_Byte.bytArrayToHex_Split(tdata_Short);
        byte[] byteLen;
        if(!new ParamConvert(mContext).IsProtocol_07(App_Key)){
            // With a 16-character PIN and 48 bytes of TID data the payload is 80 bytes and the
            // MIME length is 83.
            byteLen = new byte[]{0x04, 0x04, BigInteger.valueOf(16 + AppPin.length() + tdata_Short.length).toByteArray()[0]};
            byte[] tdata = new byte[16 + AppPin.length() + tdata_Short.length];
            for (int i = 0; i < 16; i++) tdata[i] = app_id[i];
            for (int i = 0; i < AppPin.length(); i++) tdata[16 + i] = AppPin.getBytes()[i];
            for (int i = 0; i < tdata_Short.length; i++) tdata[16 + AppPin.length() + i] = tdata_Short[i];
            byteIDE = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, tdata.length + 3);
            byteIDE = IdoDep_Access.NDEF_data(byteIDE, IdoDep_Access.NDEF_data(byteLen, tdata));
        }else{
            // protocol 07: TID data, then pin length and pin
            int Qty=16 + 1 + AppPin.length() + tdata_Short.length;
            byteIDE = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, Qty + 3);
            byte [] ppdata=new byte[Qty];
            for (int i = 0; i < 16; i++) ppdata[i] = app_id[i];
            for (int i = 0; i < tdata_Short.length; i++) ppdata[16 + i] = tdata_Short[i];
            ppdata[16 + tdata_Short.length] = (byte)AppPin.length();
            for(int i=0;i<AppPin.length();i++) ppdata[i + 17 + tdata_Short.length] = AppPin.getBytes()[i];
            byteLen = new byte[]{0x04, 0x04, BigInteger.valueOf(ppdata.length).toByteArray()[0]};
            byteIDE = IdoDep_Access.NDEF_data(byteIDE, IdoDep_Access.NDEF_data(byteLen, ppdata));
        }
        c_Index_Data.close();
        return byteIDE;
    }

    /**
     * Builds a 48-byte credential block. It holds the comm SN (0–3), the unlock key (4–19, which
     * is CreditData decrypted with the device's DID_FID_Key), WKey (20–35), a 2-byte CRC (36–37)
     * and zero padding (38–47). Lookup or decrypt failures are only logged, so a null key then
     * throws NullPointerException out of the copy loop.
     */
    public static  byte[] CredentialData(byte[] CreditData,byte[] WKey, String AssignDID_Str, Context mContext){
        byte[] WrData=new byte[48];
        Infos INA=Infos.singleton(mContext);
        byte[] byteCMN= String_Byte.IntToBytes(INA.getCommSN(AssignDID_Str));

        for (int i = 0; i < 4; i++){
            WrData[i]=byteCMN[i];
        }
        byte[] GetUnlock_key= null;
        byte[] bySDID_FID_Key=null;
        try {
            bySDID_FID_Key=INA.getDID_FID_Key(AssignDID_Str);
        } catch (Exception e) {
            new LogException(e);
        }
        try {
            GetUnlock_key = AESencrypt.AES_Decrypt(bySDID_FID_Key, CreditData);

        } catch (Exception e) {
            new LogException(e);
        }

        for (int i = 0; i < 16; i++){
            WrData[4+i]=GetUnlock_key[i];
        }
        for (int i = 0; i < 16; i++){
            WrData[20+i]=WKey[i];
        }
        // CRC over comm SN + unlock key + FID
        byte[] stringArray=new byte[36];
        byte[] by_FID_Get_Str=String_Byte.HextoByteArray(GlobalVar.FID_Get_Str);

        for (int i = 0; i < 4; i++){
            stringArray[i]=WrData[i];
        }
        for (int i = 0; i < 16; i++){
            stringArray[4+i]=GetUnlock_key[i];
        }
        for (int i = 0; i < 16; i++){
            stringArray[20+i]=by_FID_Get_Str[i];
        }
        byte[] Cal_CRC=NDKactivity.CallCRC(stringArray);
        byte[] byStr={(byte)0};
        for (int i = 0; i < 2; i++){
            WrData[36+i]=Cal_CRC[i];
        }
        for (int i = 0; i < 10; i++){
            WrData[38+i]=byStr[0];
        }
        return WrData;
    }
    /**
     * Builds an update-tap request under type (4,6) for the DID passed in AppPin. Protocol 0x05
     * and later send app_did plus 48 bytes of TID data, for a total of 67. Older devices send
     * app_did plus the fixed key, plus the comm SN when OTA is on, for totals of 39 with OTA or 35
     * without.
     */
    public static byte[] IsoDep_PRC_UpdateTap(byte[] app_did,String AppPin,Context mContext){
        int BytesLen;
        byte[] byteIDE;
        byte[] tdata_Short = null;
        byte[] Wfixkey_Data=new byte[16];
        Cursor getAccessdata= Infos.singleton().W_db_Open("Run", "SELECT * FROM tbAccessRight where DID_Str=? ", new String[]{AppPin}, mContext, true, null, "");

        getAccessdata.moveToLast();
        // The fixed key comes from column 0x13 of the last tbAccessRight row and is used only when
        // it is exactly 16 bytes; otherwise 16 zero bytes are sent.
        if(getAccessdata.getCount() > 0){
            tdata_Short=getAccessdata.getBlob(0x13);
            if(tdata_Short!=null && tdata_Short.length==0x10){
                for(int i=0;i<16;i++) {
                    Wfixkey_Data[i]=tdata_Short[i];//FIXED_KEY_DATA 16
                }
            }}
        getAccessdata.close();

        if (GlobalVar.OTA_Enable){
            BytesLen=39;
        }else{
            BytesLen=35;
        }
        if(GlobalVar.DeviceProtocol>=0x05)
        {
            BytesLen=67;
        }
        // Here the type-length byte leaves out the 3 header bytes: 67 gives 64.
        byte[] byteLen = new byte[]{(byte) 0x04, 0x06, BigInteger.valueOf(BytesLen-3).toByteArray()[0]};
        byteIDE = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, BytesLen);

        byte[] tdata = new byte[BytesLen-3];
        for (int i = 0; i < 16; i++){
            tdata[i] = app_did[i];
        }
        if(GlobalVar.DeviceProtocol>=0x05)
        {
            Cursor c_Index_Data = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbPRC_TID where DID_Str=?", new String[]{AppPin}, mContext, true, null, "");
            c_Index_Data.moveToLast();
            byte [] PRC_AllData= new byte[48];
            // A null column leaves 48 zero bytes. A stored value must have at least 48 bytes for
            // the copy, and a missing row makes the cursor read throw.
            if(c_Index_Data.getBlob(12)!=null){
                PRC_AllData=c_Index_Data.getBlob(12);
            }
            c_Index_Data.close();
            for (int i = 0; i < 48; i++){
                tdata[16+i] = PRC_AllData[i];
            }
        }else{
            for (int i = 0; i < 16; i++){ tdata[16+i] = Wfixkey_Data[i]; }
            if (GlobalVar.OTA_Enable){
                byte [] iCMN= String_Byte.IntToBytes(Infos.singleton(mContext).getCommSN(AppPin));
                for (int i = 0; i < 4; i++){ tdata[32+i] = iCMN[i]; }
            }}
        byteIDE=IdoDep_Access.NDEF_data(byteIDE, IdoDep_Access.NDEF_data(byteLen, tdata));
        return  byteIDE;
    }
    /**
     * Handles the lock's TID reply for a client. It decrypts the TID (34–49) with the TID key
     * (18–33), makes a fresh PRC_RandomKey, and re-encrypts the plain TID with the SID made from
     * it to get SDID_FID_Key. Every row it touches is keyed by Auth_DID_Str, so AuthRespose or
     * AuthRespose2 must have run first.
     */
    public static void PRC_Client_Response(byte[] IdData,boolean Register,Context mContext) throws Exception {
        byte[] PRC_CreateDID = new byte[16];
        byte[] DID_Index = new byte[16];
        byte[] DID_PRC_TIDRolling_SNData=new byte[2];

        for (int i = 0; i <16; i++) {
            PRC_CreateDID[i] = IdData[i + 18 + GlobalVar.OffSet]; //TID KEY
        }
        for (int i = 0; i < 16; i++) {
            DID_Index[i] = IdData[i + 34 + GlobalVar.OffSet]; ///TID
        }
        byte[] SDID_TIDPlain=NDKactivity.CallAesDecrypt(DID_Index,PRC_CreateDID);
        // Only one sequence byte is read here, widened to two with a leading zero.
        DID_PRC_TIDRolling_SNData=new byte[]{0,IdData[50+GlobalVar.OffSet]};
        PRC_RandomKey  = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(PRC_RandomKey);
        byte[] RandomSimNO = Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, PRC_RandomKey), 16);
        byte[] encrypt = AESencrypt.AES_encrypt(SDID_TIDPlain, RandomSimNO);
        SDID_FID_Key=Arrays.copyOf(encrypt, 16);
        NDKactivity.CallAesDecrypt(RandomSimNO,SDID_FID_Key);
        ContentValues Update_data = new ContentValues();
        // Outside registration the new key, number and random key go straight into tbDeviceList
        // and EnablePIN is cleared. During registration they go only into a replaced
        // tbtemp_DeviceList row.
        if (!Register) {
            Update_data.put("SDID_FID_Key",SDID_FID_Key);
            Update_data.put("DID_FID_SN",DID_PRC_TIDRolling_SNData);
            Update_data.put("DID_Key_RandomSimNO",PRC_RandomKey);
            Update_data.put("EnablePIN","");
            Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{Auth_DID_Str}, MyApp.mContext, false, Update_data, "tbDeviceList");
            // the key the lock gave goes to the backup with the lock
            ParamActivity_1.MakeDeviceChange(Auth_DID_Str);

            String Str_List = "Delete FROM "+"tbtemp_DeviceList"+" where DID_Str= '"+Auth_DID_Str+"'";
            Infos.singleton().W_db_Open("Delete", Str_List, null, MyApp.mContext, false, null, "");
        } else {
            String Str_List = "Delete FROM "+"tbtemp_DeviceList"+" where DID_Str= '"+Auth_DID_Str+"'";
            Infos.singleton().W_db_Open("Delete", Str_List, null, MyApp.mContext, false, null, "");
            Infos.singleton().append_temp_DeviceList(Auth_DID_Str, SDID_FID_Key, DID_PRC_TIDRolling_SNData, PRC_RandomKey, "tbtemp_DeviceList");
        }
        Update_data.clear();
        Update_data.put("FPIN_Sync","");
        Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{Auth_DID_Str}, MyApp.mContext, false, Update_data, "tbClientList");
        if (!Register) {
            Update_data.clear();
            Update_data.put("Admin_Client","");
            Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{Auth_DID_Str}, MyApp.mContext, false, Update_data,"tbPRC_TID");
            // Admin_Client is blanked first, so the next delete, which matches blank Admin_Client,
            // covers every row the update reached for this DID.
            Infos.singleton().W_db_Open("Delete", "delete from tbPRC_TID where DID_Str=? and Admin_Client=?", new String[]{Auth_DID_Str,""}, MyApp.mContext, false, null, "");
        }
    }
    /**
     * Parses the lock's authentication reply (after OffSet, and after NFC-to-BLE conversion when
     * b_NewPhone_IsoDep). Fields: DID key 18–33, random 34–49, challenge 50–65, name 66–81,
     * firmware 82–97, power 98 and tone 99–100. When iWrite is set, it builds the 16-byte answer
     * through native code from the stored device keys. It returns that answer for "Response" mode,
     * otherwise the DID key, and null when either is all zero.
     */
    public static  byte[] AuthRespose(byte[] iDID_FID_Key_Random_SNData,String AeroMode ,boolean bRegisterMode, Context mContext,boolean b_NewPhone_IsoDep,boolean iWrite) throws Exception {
        if(b_NewPhone_IsoDep)
            iDID_FID_Key_Random_SNData=adjust_protocol.NFCtoBLE(iDID_FID_Key_Random_SNData);
        byte[] DID_Key=new byte[16];
        byte[] SSL_Auth_Response=new byte[16];
        byte[] Random_NO=new byte[16];
        try{
            // A parse failure is only logged, so the fields before it keep their new values and
            // the later ones keep their old ones.
            for(int i=0;i<16;i++) { DID_Key[i]=iDID_FID_Key_Random_SNData[i+18+GlobalVar.OffSet]; }
            for(int i=0;i<16;i++) { Random_NO[i]=iDID_FID_Key_Random_SNData[i+34+GlobalVar.OffSet]; }
            for(int i=0;i<16;i++) { Auth_Challenge1[i]=iDID_FID_Key_Random_SNData[i+50+GlobalVar.OffSet]; }
            for(int i=0;i<16;i++) { DeviceNM[i]=iDID_FID_Key_Random_SNData[i+66+GlobalVar.OffSet]; }
            for(int i=0;i<16;i++) {
                FW_Version[i]=iDID_FID_Key_Random_SNData[i+82+GlobalVar.OffSet];
            }
            PowerValue[0]=iDID_FID_Key_Random_SNData[98+GlobalVar.OffSet];
            byte[] TonePath=new byte[]{iDID_FID_Key_Random_SNData[99+GlobalVar.OffSet],iDID_FID_Key_Random_SNData[100+GlobalVar.OffSet]};
            new ParamConvert(mContext).IsProtocol_08();
        }catch(Exception e){
            new LogException(e);
        }
        try{
            for(int i=0;i<16;i++) { DID_Key[i]=iDID_FID_Key_Random_SNData[i+18+GlobalVar.OffSet]; }
            Auth_DID_Str=String_Byte.bytArrayToHex(DID_Key);

            String GetFW_VersionStr= Infos.singleton().getFW_Version(Auth_DID_Str).trim();
            String FW_VersionStr= new String(FW_Version).trim();

            // Only an admin device with a changed firmware string gets its stored version updated
            // and reported through Request_UpdateLock.
            if(Infos.singleton().IsAdmin(Auth_DID_Str) && GetFW_VersionStr !=null && !GetFW_VersionStr.equals(FW_VersionStr)){
                // stored as the lock's, as SyncData_08.SetMoliDB stores it for BLE
                ContentValues cv = new ContentValues();
                cv.put("FW_Ver", FW_VersionStr);
                Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{Auth_DID_Str}, mContext, false, cv, "tbDeviceList");
                String GetLockName=Infos.singleton(mContext).getLockNameByDID(Auth_DID_Str);
                new Request_UpdateLock(mContext, Auth_DID_Str,GetLockName,FW_VersionStr).execute();
            }

            Cursor c_Index_Data = Infos.singleton().W_db_Open("Run","SELECT * FROM tbDeviceList where DID_Str=?",new String[]{Auth_DID_Str},mContext,true,null,"");
            c_Index_Data.moveToFirst();
            if(c_Index_Data.getCount()>0){
                // Normal mode passes column 7 through GetSID and falls back to column 8 when it is
                // null; SDID_FID_Key is read from column 8.
                Pair_RandomSimNO = c_Index_Data.getBlob(7);
                if(Pair_RandomSimNO!=null)
                    Pair_RandomSimNO=Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum,Pair_RandomSimNO),16);
                else
                    Pair_RandomSimNO=c_Index_Data.getBlob(8);
                SDID_FID_Key=c_Index_Data.getBlob(8);
            }
            //SDID_FID_Key已被加密
            if(bRegisterMode){
                SDID_FID_Key=c_Index_Data.getBlob(8);
                Pair_RandomSimNO  =  c_Index_Data.getBlob(7);
                if (GlobalVar.DeviceProtocol >= 5){
                    if(Pair_RandomSimNO!=null){
                        Pair_RandomSimNO = c_Index_Data.getBlob(7);
                    }else{
                        Pair_RandomSimNO=c_Index_Data.getBlob(7);
                    }
                }
                SDID_FID_Key=NDKactivity.CallAesDecrypt(Pair_RandomSimNO, SDID_FID_Key);
            }
            // With iWrite false the answer stays all zero, so the check below returns null
            // whatever AeroMode is.
            if(iWrite){
                if(bRegisterMode){
                    byte[] datatemp = NDKactivity.CallAuthResponseRegister(iDID_FID_Key_Random_SNData, Pair_RandomSimNO, SDID_FID_Key,GlobalVar.MimeType.getBytes());
                    System.arraycopy(datatemp,0,SSL_Auth_Response,0,16);
                }else{
                    byte[] datatemp = NDKactivity.CallAuthResponse(iDID_FID_Key_Random_SNData, Pair_RandomSimNO, SDID_FID_Key,GlobalVar.MimeType.getBytes());
                    System.arraycopy(datatemp,0,SSL_Auth_Response,0,16);
                }
            }
            c_Index_Data.close();
        }catch(Exception e){
            new LogException(e);
        }

        byte[] Zero=new byte[16];
        if(Arrays.equals(Zero, SSL_Auth_Response) || Arrays.equals(Zero, DID_Key))return null;
        if(AeroMode.equals("Response")){
            return SSL_Auth_Response;
        }else{
            return DID_Key;
        }
    }
    /**
     * Parses the plain IPA reply (after OffSet): device name 18–33, DID 34–49, encrypted FID key
     * 50–65, its key 66–81 and sequence byte 82. It decrypts the FID key, then re-encrypts it with
     * a SID made from a fresh IPA_RandomKey to get SDID_FID_Key. It returns a MIME-only end
     * message with length 2.
     */
    public static  byte[] IPARespose(byte[] iDID_FID_Key_Random_SNData,String AeroMode) throws Exception {
        byte[] iDID_FID_Key=new byte[16];
        // enter Pairing Mode
        for(int i=0;i<16;i++) { IPA_DN[i]=iDID_FID_Key_Random_SNData[i+18+GlobalVar.OffSet]; }
        for(int i=0;i<16;i++) { IPA_DID[i]=iDID_FID_Key_Random_SNData[i+34+GlobalVar.OffSet]; }
        for(int i=0;i<16;i++) { IPA_DID_FID_Key[i]=iDID_FID_Key_Random_SNData[i+50+GlobalVar.OffSet]; }
        for(int i=0;i<16;i++) { iDID_FID_Key[i]=iDID_FID_Key_Random_SNData[i+66+GlobalVar.OffSet]; }
        IPA_DID_FID_SN[0]=iDID_FID_Key_Random_SNData[82+GlobalVar.OffSet];
        IPA_DID_FID_Key=NDKactivity.CallAesDecrypt(iDID_FID_Key,IPA_DID_FID_Key);
        SecureRandom random = new SecureRandom();
        random.nextBytes(IPA_RandomKey);
        IPA_RandomSimNO=Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum,IPA_RandomKey),16);
        byte[] SDIDFID_to_AppKey=NDKactivity.CallAesEncrypt(IPA_DID_FID_Key,IPA_RandomSimNO);
        SDID_FID_Key=Arrays.copyOf(SDIDFID_to_AppKey,16);
        byte[] PairResposeEnd = IdoDep_Access.NDEF_data(MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,2), new byte[]{});
        return  PairResposeEnd;
    }
    /**
     * Parses the SHA-204 IPA reply and has native code derive the FID key from the reply, auth
     * time, OriginalCode_IPA and App_Key. Before protocol 0x08 there is one sequence byte (82) and
     * the access code sits at 83–98; from 0x08 there are two bytes (82–83) and the code sits at
     * 84–99. It returns the end message followed by the access code and, depending on flags, the
     * OTA key and a continuation random.
     */
    public static  byte[] IPARespose_SHA204(byte[] iDID_FID_Key_Random_SNData,String AeroMode) throws Exception {
        byte[] iDID_FID_Key=new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(IPA_RandomKey);
        // enter Pairing Mode
        for(int i=0;i<16;i++) { IPA_DN[i]=iDID_FID_Key_Random_SNData[i+18+GlobalVar.OffSet]; }
        for(int i=0;i<16;i++) { IPA_DID[i]=iDID_FID_Key_Random_SNData[i+34+GlobalVar.OffSet]; }
        for(int i=0;i<16;i++) { IPA_DID_FID_Key[i]=iDID_FID_Key_Random_SNData[i+50+GlobalVar.OffSet]; }
        for(int i=0;i<16;i++) { iDID_FID_Key[i]=iDID_FID_Key_Random_SNData[i+66+GlobalVar.OffSet]; }
        if(GlobalVar.DeviceProtocol>=0x08){
            IPA_DID_FID_SN = new byte[]{iDID_FID_Key_Random_SNData[82+GlobalVar.OffSet],iDID_FID_Key_Random_SNData[83+GlobalVar.OffSet] };
            for(int i=0;i<16;i++) { AccessCode[i]=iDID_FID_Key_Random_SNData[i+84+GlobalVar.OffSet]; }
        }else{
            IPA_DID_FID_SN[0]=iDID_FID_Key_Random_SNData[82+GlobalVar.OffSet];
            for(int i=0;i<16;i++){  AccessCode[i]=iDID_FID_Key_Random_SNData[i+83+GlobalVar.OffSet]; }
        }

        // The first three MIME types compared get mode bytes 0, 1 and 2. Any other type uses the
        // 08 native call on protocol 0x08 and later, otherwise the plain call, both with mode 2.
        if(GlobalVar.MimeType.equals("melrato/odin/0000/00")){
            IPA_DID_FID_Key=NDKactivity.CallIPAResponse(iDID_FID_Key_Random_SNData,GlobalVar.MimeType.getBytes(),Auth_data.auth_time,OriginalCode_IPA,API_SHA204.App_Key,new byte[]{0});
        }else if(GlobalVar.MimeType.equals("melrato/odin/0000/01")){
            IPA_DID_FID_Key=NDKactivity.CallIPAResponse(iDID_FID_Key_Random_SNData,GlobalVar.MimeType.getBytes(),Auth_data.auth_time,OriginalCode_IPA,API_SHA204.App_Key,new byte[]{1});
        }else if(GlobalVar.MimeType.equals("melrato/odin/0000/02")){
            IPA_DID_FID_Key=NDKactivity.CallIPAResponse(iDID_FID_Key_Random_SNData,GlobalVar.MimeType.getBytes(),Auth_data.auth_time,OriginalCode_IPA,API_SHA204.App_Key,new byte[]{2});
        }else if(GlobalVar.DeviceProtocol>=0x08){
            IPA_DID_FID_Key=NDKactivity.CallIPAResponse08(iDID_FID_Key_Random_SNData,GlobalVar.MimeType.getBytes(),Auth_data.auth_time,OriginalCode_IPA,API_SHA204.App_Key,new byte[]{2});
        }else{
            IPA_DID_FID_Key=NDKactivity.CallIPAResponse(iDID_FID_Key_Random_SNData,GlobalVar.MimeType.getBytes(),Auth_data.auth_time,OriginalCode_IPA,API_SHA204.App_Key,new byte[]{2});
        }
        // A null key only sets the error status; the method carries on and passes the null to the
        // encrypt call.
        if(IPA_DID_FID_Key==null){
            GlobalVar.ErrorStatus="ErrorDevice";
        }
        IPA_RandomSimNO=Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum,IPA_RandomKey),16);
        byte[] SDIDFID_to_AppKey=NDKactivity.CallAesEncrypt(IPA_DID_FID_Key,IPA_RandomSimNO);
        SDID_FID_Key=Arrays.copyOf(SDIDFID_to_AppKey,16);
        // Protocol 0x08 and later turns OTA on for the whole app, not just for this reply.
        if(GlobalVar.DeviceProtocol>=0x08){
            GlobalVar.OTA_Enable=true;
        }

        byte[] iOTA_Key=new byte[(3+5)];

        if(GlobalVar.OTA_Enable){
            iOTA_Key=new byte[(3+5)];
            // The OTA key is the 8 bytes at length-16 through length-9, and the continuation
            // random is the 6 bytes at length-8 through length-3.
            for(int i=0;i<(3+5);i++) { iOTA_Key[i]=iDID_FID_Key_Random_SNData[iDID_FID_Key_Random_SNData.length-16+i];  }
        }
        byte[] Continue_Random=new byte[6];
        if(GlobalVar.Protocol_Version[1]>=0x07){
            for(int i=0;i<6;i++) { Continue_Random[i]=iDID_FID_Key_Random_SNData[iDID_FID_Key_Random_SNData.length-8+i];  }
        }
        byte[] PairResposeEnd = IdoDep_Access.NDEF_data(MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType,2), new byte[]{});
        //PairResposeEnd+AccessCode(+OTA key)(+Continue_Random)
        byte[] AppResponse;
        if(GlobalVar.OTA_Enable){
            AppResponse=new byte[PairResposeEnd.length+AccessCode.length+8];
        }else{
            AppResponse=new byte[PairResposeEnd.length+AccessCode.length];
        }
        // Version 0x07 or later always reserves 8 OTA bytes and 6 random bytes. With OTA off, the
        // 8 zero bytes of iOTA_Key fill end+16 through end+23 before the random.
        if(GlobalVar.Protocol_Version[1]>=0x07){
            AppResponse=new byte[PairResposeEnd.length+AccessCode.length+8+6];
        }
        for(int i=0;i<AppResponse.length;i++){
            if(i<PairResposeEnd.length){
                AppResponse[i]=PairResposeEnd[i];
            }else if(i<PairResposeEnd.length+AccessCode.length){
                AppResponse[i]=AccessCode[i-PairResposeEnd.length];
            }else if(i<PairResposeEnd.length+AccessCode.length+iOTA_Key.length){
                AppResponse[i]=iOTA_Key[i-PairResposeEnd.length-AccessCode.length];
            }else{
                AppResponse[i]=Continue_Random[i-PairResposeEnd.length-AccessCode.length-iOTA_Key.length];
            }
        }
        return AppResponse;
    }
    /**
     * Answers a lock challenge by computing an HMAC over Auth_Challenge1 (reply bytes 34–49 after
     * OffSet) with the device key. The key is the column 8 value decrypted with a SID made from
     * column 7, or with column 7 as read during registration. Auth_DID_Str comes from
     * iAssign_DID_All, not from the reply.
     */
    public static  byte[] AuthRespose2(byte[] iDID_FID_Key_Random_SNData,byte[] iAssign_DID_All, boolean bRegisterMode,Context mContext) throws Exception {
        byte[] byDID = new byte[16];
        byte[] Key=new byte[16];
        try{
            for(int i=0;i<16;i++) { byDID[i]=iDID_FID_Key_Random_SNData[i+18+GlobalVar.OffSet]; }
            for(int i=0;i<16;i++) { Auth_Challenge1[i]=iDID_FID_Key_Random_SNData[i+34+GlobalVar.OffSet]; }
        }catch(Exception e){
            new LogException(e);
        }
        Auth_DID_Str=String_Byte.bytArrayToHex(iAssign_DID_All);
        Cursor c_Index_Data;
        c_Index_Data=Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str=?", new String[]{Auth_DID_Str}, mContext, true, null,"");
        c_Index_Data.moveToFirst();
        // Outside registration a missing row leaves Key as 16 zero bytes. During registration the
        // cursor read throws to the caller and the cursor is not closed.
        if(c_Index_Data.getCount()>0){
            Pair_RandomSimNO=c_Index_Data.getBlob(7);
            Pair_RandomSimNO=Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum,Pair_RandomSimNO),16);
            SDID_FID_Key=c_Index_Data.getBlob(8);
            Key=Arrays.copyOf(NDKactivity.CallAesDecrypt(Pair_RandomSimNO,SDID_FID_Key),16);
        }
        if(bRegisterMode){
            SDID_FID_Key=c_Index_Data.getBlob(8);

            Pair_RandomSimNO=c_Index_Data.getBlob(7);
            if(GlobalVar.DeviceProtocol >=0x05)
                Pair_RandomSimNO=c_Index_Data.getBlob(7);
            Key=Arrays.copyOf(NDKactivity.CallAesDecrypt(Pair_RandomSimNO,SDID_FID_Key),16);
        }

        byte []PWC_Enter_AK_Result=NDKactivity.CallHashHMacFix(Auth_Challenge1,Key);
        c_Index_Data.close();
        return PWC_Enter_AK_Result;
    }
    /**
     * Builds a suspend or unlock request with App_DID and a 32-byte hash. Protocol 0x09 and later
     * add an unlock flag (16) and an action code (49) in a 50-byte payload under header
     * (4,0x0B,50) and MIME length 53. Older devices send a zero flag in a 49-byte payload under
     * header (4,8,52) and MIME length 52.
     */
    public static byte[] Suspend_Client(byte[] App_DID,String App_Key,byte[] Hash,boolean bUnlock){
        byte[] byteIDE;
        byte[] tdata;
        byte[] byteLen;
        if(GlobalVar.DeviceProtocol >= 0x09){
            byte[] ActionCode= new a_getActionCode_Unlock().GetActionCode(App_Key);
            byteIDE = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, 53);
            byte[] tdata_Short = new byte[50];
            for (int i = 0; i < 16; i++) {
                tdata_Short[i] = App_DID[i];
            }
            if (bUnlock) {
                tdata_Short[16]=0x01;
            } else {
                tdata_Short[16]=0x00;
            }
            for (int i = 0; i < 32; i++) {
                tdata_Short[17+i] = Hash[i];
            }
            tdata_Short[0x31]=ActionCode[0];

            tdata=tdata_Short;
            byteLen = new byte[]{0x04, 0x0B, BigInteger.valueOf(50).toByteArray()[0]};
        }else{
            byteIDE = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, 52);
            byte[] tdata_Short = new byte[49];
            for (int i = 0; i < 16; i++) {
                tdata_Short[i] = App_DID[i];
            }
            tdata_Short[16]=0x00;
            for (int i = 0; i < 32; i++) {
                tdata_Short[17+i] = Hash[i];
            }
            tdata=tdata_Short;
            byteLen = new byte[]{0x04, 0x08, BigInteger.valueOf(52).toByteArray()[0]};

        }
        tdata=IdoDep_Access.NDEF_data(byteLen,tdata);
        tdata=IdoDep_Access.NDEF_data(byteIDE,tdata);
        return  tdata;
    }
    /**
     * Builds a code-lock update tap from the last tbPRC_TID row for App_Key, column 12, or 48 zero
     * bytes when that column is null. Protocol 0x09 and later add an action code after the TID
     * data and use type (4,0x0A); older devices use type (4,6). The type-length byte equals the
     * MIME length: with 48 bytes of TID data it is 68 for the newer layout and 67 for the older
     * one. A missing row makes the cursor read throw.
     */
    public static byte[] IsoDep_PRC_UpdateTap_CodeLock(byte[] app_did,String App_Key,Context mContext){
        byte[] byteLen;
        byte[] byteIDE;
        Cursor c_Index_Data = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbPRC_TID where DID_Str=?", new String[]{App_Key}, MyApp.mContext, true, null, "");

        c_Index_Data.moveToLast();

        if(GlobalVar.DeviceProtocol >= 0x09){
            byte[] ActionCode= new a_getActionCode_Unlock().GetActionCode(App_Key);
            byte [] byPRC_TID= new byte[48];
            if(c_Index_Data.getBlob(12)!=null){
                byPRC_TID=c_Index_Data.getBlob(12);
            }
            c_Index_Data.close();
            byteIDE = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, 16+byPRC_TID.length+3+1);
            byte[] tdata;
            byte[] tdata_Short = new byte[byPRC_TID.length+16+1];
            for (int i = 0; i < 16; i++) {
                tdata_Short[i] = app_did[i];
            }
            for (int i = 0; i < byPRC_TID.length; i++) {
                tdata_Short[16+i] = byPRC_TID[i];
            }
            tdata_Short[byPRC_TID.length+16]=ActionCode[0];
            byteLen = BigInteger.valueOf(16+byPRC_TID.length+3+1).toByteArray();
            byteLen = new byte[]{0x04, 0x0A, byteLen[0]};
            tdata=tdata_Short;
            tdata=IdoDep_Access.NDEF_data(byteLen,tdata);
            tdata=IdoDep_Access.NDEF_data(byteIDE,tdata);//IDE
            return  tdata;
        }else{
            byte [] byPRC_TID= new byte[48];
            if(c_Index_Data.getBlob(12)!=null){
                byPRC_TID=c_Index_Data.getBlob(12);
            }
            c_Index_Data.close();
            byteIDE = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, 16+byPRC_TID.length+3);
            byte[] tdata;
            byte[] tdata_Short = new byte[byPRC_TID.length+16];
            for (int i = 0; i < 16; i++) {
                tdata_Short[i] = app_did[i];
            }
            for (int i = 0; i < byPRC_TID.length; i++) {
                tdata_Short[16+i] = byPRC_TID[i];
            }
            byteLen = BigInteger.valueOf(16+byPRC_TID.length+3).toByteArray();
            byteLen = new byte[]{0x04, 0x06, byteLen[0]};
            tdata=tdata_Short;
            tdata=IdoDep_Access.NDEF_data(byteLen,tdata);
            tdata=IdoDep_Access.NDEF_data(byteIDE,tdata);//IDE
            return  tdata;
        }
    }
}
