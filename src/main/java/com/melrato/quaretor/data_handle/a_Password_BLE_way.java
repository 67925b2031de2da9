/*
 * Builds a password record for a lock, wraps it as NDEF under the GlobalVar.MimeType header and
 * exchanges it with IdoDep_Access.TransceiveTag. Password_BLE_In sends the record as is.
 * Password_BLE_In_Encrypt pads it to 16-byte blocks, appends a CRC, AES-encrypts it with the DID's
 * key from Infos and puts SecureHD in front. Both draw a new communication serial for the DID from
 * Infos before building and lay out the same fields from offset 0 through the user name.
 */
package com.melrato.quaretor.data_handle;

import android.content.Context;

import quaretor.wifi.comm.password_class;

import com.melrato.keybutler.ota.storage.Infos;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;

import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;
import nfc.api.MimeTypeWrape;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

public class a_Password_BLE_way { 

    //----------------
    //Password class
    //----------------
    public static password_class temp_Password;
    
    /**
     * pack picks the return value: true gives the wrapped request, false the tag's reply. The
     * exchange runs either way.
     */
    public static byte[] Password_BLE_In(password_class Password, String DID, Context mContext, boolean pack) {

        //For return result
        byte[] rtnByte;

        //Password feature
        byte pkey_idx = (byte) 200;
        byte kt = (byte) 200;
        byte action = 0;
        byte ar_type = 0;

        // AR_Type "1" sets key type and index to 0xCA with action 0; "2" sets them to 200 with
        // action and AR type 4. A null or any other value keeps 200 with 0 and 0.
        if (Password.AR_Type != null && Password.AR_Type.equals("1")) {
            kt = (byte) (0xCA);
            pkey_idx = kt;      //1.3.21
            action = 0;
            ar_type = 0;
        } else if (Password.AR_Type != null && Password.AR_Type.equals("2")) {
            kt = (byte) 200;
            pkey_idx = kt;      //1.3.21
            action = 4;
            ar_type = 4;
        }
        //Password
        byte[] Password_byte = Password.PWD;
        int Pass_length = Password_byte.length;
        //User name, 15 characters + NULL
        byte[] UserNM_byte = new byte[16];
        byte[] UserNMclass_byte = Password.UserNM.getBytes();
        // At most 15 bytes are copied into the zero-filled 16-byte array, so byte 15 always stays
        // 0 and longer names are cut.
        for(int i=0;i<UserNMclass_byte.length && i<15;i++) UserNM_byte[i] = UserNMclass_byte[i];
        //FID
        byte[] FID = String_Byte.HextoByteArray(Password.FID_Str);
        //Access Data
        byte[] AccessDT = Password.Access_Data;
        //Add communication SN
        Infos mAPI_infos = Infos.singleton(mContext);
        // Each call takes the next communication serial for this DID from Infos; its four
        // IntToBytes bytes lead the record.
        int addSN = mAPI_infos.getAddCommSN(DID, 0x01);
        byte[] temp_addSN = String_Byte.IntToBytes(addSN);

        //Packet length = Communication SN(4 bytes) + FID(16 bytes) + pass_key_index (1 byte) + Key type(1 byte) + action(1 byte) + AR_Type(1 byte) +
        //                Access Data + 1(Pass_length) + length_Pass_byte + 1(User_NAME length) + length_UserNM_Password + NDEF header(3 bytes)
        int Packet_length = (4 + 16 + 1 + 1 + 1 + 1 + AccessDT.length + 1 + Pass_length + 1 + UserNM_byte.length) + 3;    //3 bytes for NDEF header

        //NDEF packet
        byte[] Mime_type = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, Packet_length);              //1'st grade, MIME type
        // Record without the 3 header bytes. With 8 access bytes and a 6-byte password:
        // 4+16+4+8+1+6+1+16 = 56 bytes, and Packet_length is 59.
        byte[] PA_Data_F = new byte[Packet_length - 3];                                         //2., write data, ++NDEF ---> CAPDU
        PA_Data_F[0] = temp_addSN[0];                                                           //1.1 Communication SN
        PA_Data_F[1] = temp_addSN[1];                                                           //1.2.1
        PA_Data_F[2] = temp_addSN[2];                                                           //1.2.2
        PA_Data_F[3] = temp_addSN[3];                                                           //1.2.3

        // FID_Str must decode to at least 16 bytes; fewer throws out of this method, since nothing
        // here catches it.
        for (int i = 0; i < 16; i++) {
            PA_Data_F[i + 4] = FID[i];                                                          //1.3(1~16) FID
        }

        PA_Data_F[20] = pkey_idx;                                                               //1.3.21
        PA_Data_F[21] = kt;                                                                     //1.3.22, Pkey type
        PA_Data_F[22] = action;                                                                 //1.3.23.
        PA_Data_F[23] = ar_type;

        //Access Data starts at location 24
        for (int i = 0, ll = AccessDT.length; i < ll; i++) {
            PA_Data_F[i + 24] = AccessDT[i];                                                    //1.3(24~) Access Data
        }
        // From here offsets move with the access-data length A and password length P: pass length
        // at 24+A, password at 25+A, name length (always 16) at 25+A+P, name at 26+A+P.
        PA_Data_F[AccessDT.length + 24] = (byte) Pass_length;                                                                 //2.9.1
        for (int i = 0, ll = Password_byte.length; i < ll; i++) {
            PA_Data_F[i + (25 + AccessDT.length)] = Password_byte[i];                           //PASS bytes
        }
        PA_Data_F[AccessDT.length + 25 + Pass_length] = (byte) UserNM_byte.length;                                            //7.2
        for (int i = 0, ll = UserNM_byte.length; i < ll; i++) {
            PA_Data_F[i + (AccessDT.length + 26 + Pass_length)] = UserNM_byte[i];               //1.5-fill in User name
        }

        // Inner header 5, 13 plus the payload length from toByteArray()[0], e.g. 0x38 for 56
        // bytes; the MIME-type prefix then wraps this block.
        byte[] Temp_NDEF_data = IdoDep_Access.NDEF_data(new byte[]{5, 13, BigInteger.valueOf(PA_Data_F.length).toByteArray()[0]}, PA_Data_F);
        byte[] Live_NDEF_data = IdoDep_Access.NDEF_data(Mime_type, Temp_NDEF_data);

                    /*Android sdk*/
                    byte[] Temp2 = null;
                    try {
            			Temp2 = IdoDep_Access.Wrap_NDEF(Live_NDEF_data);
                    } catch (UnsupportedEncodingException e) {
                        new LogException(e);
                    }
                    rtnByte = IdoDep_Access.TransceiveTag(Temp2);
                    if (pack) return Temp2;
                    else return rtnByte;
    }

    /**
     * Same record as Password_BLE_In, but encrypted. NoEN works like pack there: true returns the
     * wrapped request, false the reply. SecureHD goes into a 16-byte region ahead of the
     * ciphertext.
     */
    public static byte[] Password_BLE_In_Encrypt(byte[] SecureHD, password_class Password, String DID, Context mContext, boolean NoEN) {

        //For return result
        byte[] rtnByte;

        //Password feature
        byte pkey_idx = (byte) 200;
        byte kt = (byte) 200;
        byte action = 0;
        byte ar_type = 0;

        if (Password.AR_Type != null && Password.AR_Type.equals("1")) {
            kt = (byte) (0xCA);
            pkey_idx = kt;
            action = 0;
            ar_type = 0;
        } else if (Password.AR_Type != null && Password.AR_Type.equals("2")) {
            pkey_idx = (byte) 200;
            kt = (byte) 200;
            action = 4;
            ar_type = 4;
        }
        //Password
        byte[] Password_byte = Password.PWD;
        int Pass_length = Password_byte.length;
        //User name, 15 characters + NULL
        byte[] UserNM_byte = new byte[16];
        byte[] UserNMclass_byte = Password.UserNM.getBytes();
        for(int i=0;i<UserNMclass_byte.length && i<15;i++) UserNM_byte[i] = UserNMclass_byte[i];
        //FID
        byte[] FID = String_Byte.HextoByteArray(Password.FID_Str);
        //Access Data
        byte[] AccessDT = Password.Access_Data;
        //Add communication SN
        Infos mAPI_infos = Infos.singleton(mContext);
        int addSN = mAPI_infos.getAddCommSN(DID, 0x01);
        byte[] temp_addSN = String_Byte.IntToBytes(addSN);

        //Packet length = Communication SN(4 bytes) + FID(16 bytes) + pass_key_index (1 byte) + Key type(1 byte) + action(1 byte) + AR_Type(1 byte) +
        //                Access Data + 1(Pass_length) + length_Pass_byte + 1(User_NAME length) + length_UserNM_Password + CRC(2 bytes)
        int Packet_length = (4 + 16 + 1 + 1 + 1 + 1 + AccessDT.length + 1 + Pass_length + 1 + UserNM_byte.length) + 2;    //2 bytes for CRC

        //Zero padding so that data + CRC fill whole 16-byte blocks
        int PacketlengthForPadding = Packet_length;
        // Padding brings data plus CRC to a multiple of 16. Here 58 needs 6, making 64, while an
        // exact multiple such as 64 still gets a full 16, making 80.
        byte[] byt = {(byte) (16 - (PacketlengthForPadding % 16))};
        byte[] Padding_bytes = new byte[byt[0]];
        PacketlengthForPadding = PacketlengthForPadding + byt[0];

        //NDEF packet
        byte[] Mime_type = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, (PacketlengthForPadding - 2) + 3 + 2 + SecureHD.length);  //1'st grade, MIME type, Total 3 bytes Data length field
        // The plaintext array excludes the CRC. With 64 padded bytes it holds 62, and the MIME
        // length above is 62+3+2+SecureHD.length, i.e. 83 for a 16-byte header.
        PacketlengthForPadding = PacketlengthForPadding - 2;   //Data length without CRC
        byte[] PA_Data_F = new byte[PacketlengthForPadding];
        PA_Data_F[0] = temp_addSN[0];                                                           //1.1 Communication SN
        PA_Data_F[1] = temp_addSN[1];                                                           //1.2.1
        PA_Data_F[2] = temp_addSN[2];                                                           //1.2.2
        PA_Data_F[3] = temp_addSN[3];                                                           //1.2.3
        for (int i = 0; i < 16; i++) {
            PA_Data_F[i + 4] = FID[i];                                                          //1.3(1~16) FID
        }

        PA_Data_F[20] = pkey_idx;                                                               //1.3.21
        PA_Data_F[21] = kt;                                                                     //1.3.22, Pkey type
        PA_Data_F[22] = action;                                                                 //1.3.23.
        PA_Data_F[23] = ar_type;

        //Access Data starts at location 24
        for (int i = 0, ll = AccessDT.length; i < ll; i++) {
            PA_Data_F[i + 24] = AccessDT[i];                                                    //1.3(24~) Access Data
        }
        PA_Data_F[AccessDT.length + 24] = (byte) Pass_length;                                                                 //2.9.1
        for (int i = 0, ll = Password_byte.length; i < ll; i++) {
            PA_Data_F[i + (25 + AccessDT.length)] = Password_byte[i];                           //PASS bytes
        }
        PA_Data_F[AccessDT.length + 25 + Pass_length] = (byte) UserNM_byte.length;                                            //7.2
        for (int i = 0, ll = UserNM_byte.length; i < ll; i++) {
            PA_Data_F[i + (AccessDT.length + 25 + Pass_length + 1)] = UserNM_byte[i];           //1.5-fill in User name
        }
        // The padding bytes are zeros placed right after the 16-byte name.
        for (int i = 0; i < Padding_bytes.length; i++) {
            PA_Data_F[i + (AccessDT.length + 26 + Pass_length + UserNM_byte.length)] = Padding_bytes[i];   //Padding
        }

        //CRC
        byte[] CRCData = NDKactivity.CallCRC(PA_Data_F);
        byte[] VU_Data22 = new byte[PA_Data_F.length + 2];
        for (int k = 0; k < PA_Data_F.length; k++) {
            VU_Data22[k] = PA_Data_F[k];
        }
        for (int k = 0; k < 2; k++) {
            VU_Data22[PA_Data_F.length + k] = CRCData[k];
        }
        PA_Data_F = VU_Data22;
        //Encrypt Data
        byte[] Encrypt_Data = null;
        try {
            byte[] Temp_DID_FID_KEY = Infos.singleton().getDID_FID_Key(DID);
            // The cipher output is cut or zero-extended to the padded length, e.g. 64 bytes. The
            // key is looked up per DID.
            Encrypt_Data = Arrays.copyOf(NDKactivity.CallAesEncrypt(PA_Data_F, Temp_DID_FID_KEY), PacketlengthForPadding + 2);
            NDKactivity.CallAesDecrypt(Temp_DID_FID_KEY, Encrypt_Data);
        } catch (Exception e) {
            new LogException(e);
        }

        //Secure header in front of the encrypted data
        int keep_position = 16;
        byte[] TotalAddpositioChanged = new byte[Encrypt_Data.length + keep_position];
        for (int i = 0; i < SecureHD.length; i++)
            TotalAddpositioChanged[i] = SecureHD[i];
        for (int i = 0; i < Encrypt_Data.length; i++)
            TotalAddpositioChanged[i + SecureHD.length] = Encrypt_Data[i];

        byte[] bi_HEX_Command_length = BigInteger.valueOf(TotalAddpositioChanged.length).toByteArray();     //4 length to 2 bytes
        byte[] HD_Byte = null;
        // toByteArray gives one byte up to 127 and adds a zero sign byte above that, so index 1 is
        // used then: 80 bytes give 0x50, and 144 give {0x00, 0x90}, so 0x90.
        if (TotalAddpositioChanged.length > 127)
            HD_Byte = new byte[]{5, 16, bi_HEX_Command_length[1]};
        else
            HD_Byte = new byte[]{5, 16, bi_HEX_Command_length[0]};
        // Header 5, 16 is used here, where the plain record uses 5, 13.
        byte[] Temp_NDEF_data = IdoDep_Access.NDEF_data(HD_Byte, TotalAddpositioChanged);
        byte[] Live_NDEF_data = IdoDep_Access.NDEF_data(Mime_type, Temp_NDEF_data);

                    /*Android sdk*/
                    byte[] Temp2 = null;
                    try {
            			Temp2 = IdoDep_Access.Wrap_NDEF(Live_NDEF_data);
                    } catch (UnsupportedEncodingException e) {
                        new LogException(e);
                    }
                    // The reply is fetched even when NoEN asks for the request instead.
                    rtnByte = IdoDep_Access.TransceiveTag(Temp2);
                if (NoEN) return Temp2;
                else return rtnByte;
    }
}
