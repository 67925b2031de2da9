/*
 * Builds and sends the encrypted known-card command over the tag link, then handles the lock's
 * reply to it. pass_known_card reads the stored client row and access right for a device id. It
 * packs them with a counter, a key, start bytes and a 16-byte name into a CRC-checked block whose
 * length is a multiple of 16, encrypts it with the device key, and nests it in two NDEF records
 * before calling TransceiveTag. KnownCard_Response reads the reply's status byte. It removes
 * client rows on status 1 or 9, and on statuses 0, 6 and 9 prepares a sync frame in the shared
 * GlobalVar fields.
 */
package com.melrato.quaretor.data_handle.ble_protocal;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import quaretor.server.xml.ParamConvert;

import com.melrato.quaretor.ByteWrape;
import com.melrato.quaretor.adjustProtocol.SyncData_08;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.math.BigInteger;
import java.util.Arrays;

import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;
import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;
import nfc.api.MimeTypeWrape;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

public class ble_known_card {

    /**
     * Uses the first KnownCard row found for _DID_Str. If there is none, _FID_Str and UserName
     * stay empty and the access-right and key lookups run with an empty FID. Returns whatever
     * TransceiveTag gives back for the wrapped command.
     */
    public byte[] pass_known_card(byte[] response16, String _DID_Str, Context context) {
        Cursor cursor = null;
        String _FID_Str = "";
        String UserName = "";
        cursor = Infos.singleton().W_db_Open("Run", "SELECT FID_Str, UserName FROM tbClientList where ClientStatus='KnownCard' and DID_Str= ?", new String[]{_DID_Str}, MyApp.mContext, true, null, "");
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            _FID_Str = cursor.getString(0);
            UserName = cursor.getString(1);
        }
        cursor.close();


        byte[] bArr_IDobject = null;
        String Type = "";
        // Code locks keep access rights in tbAccessRight_4byte and also supply the AR_Type that
        // picks the start bytes below. Other devices leave Type empty, so the default 0xC8 0xC8
        // 0x00 0x00 is used.
        if (new ParamConvert(context).IsCodeLock(_DID_Str)) {
            Type = Infos.singleton().getAR_4byte(_DID_Str, _FID_Str).AR_Type;
            cursor = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbAccessRight_4byte where DID_Str= ? and FID_Str= ?", new String[]{_DID_Str, _FID_Str}, MyApp.mContext, true, null, "");
            bArr_IDobject = new AccessRight_4byte().TransferDB_ToByte(cursor, _DID_Str);
            bArr_IDobject = new AccessRight_4byte().ARtoAR_Portion(bArr_IDobject, _DID_Str);
            cursor.close();
        }
        else {
            cursor= Infos.singleton().W_db_Open("Run", "SELECT * FROM tbAccessRight where DID_Str=? and FID_Str=?",  new String[]{_DID_Str, _FID_Str}, MyApp.mContext, true, null, "");
            bArr_IDobject = AccessRight.TransferDB_Access(cursor);
            bArr_IDobject = new AccessRight(context).AR_Portion(bArr_IDobject);
            cursor.close();
        }
        // Start command bytes: type 1 changes the first pair to 0xCA, and type 2 sets the second
        // pair to 0x04 while keeping 0xC8 in the first pair.
        byte bArrStartH = (byte)0xC8,bArrStartL = (byte)0xC8,StartH = (byte)0x00,StartL = (byte)0x00;

        if (Type != null && Type.equals("1")) {
            bArrStartH = (byte) 0xCA;
            bArrStartL = (byte) 0xCA;
        } else if (Type != null && Type.equals("2")) {
            StartH = (byte) 0x04;
            StartL = (byte) 0x04;
            bArrStartH = (byte) 0xC8;
            bArrStartL = (byte) 0xC8;
        }

        // Name field: fixed 16 bytes
        byte[] BleName = new byte[16];
        // getBytes uses the platform default charset. Longer names are cut at 16 bytes, and
        // shorter ones leave the rest of the field zero-filled.
        byte[] NameByte = UserName.getBytes();
        for (int i = 0; i < NameByte.length && i < BleName.length; i++)
            BleName[i] = NameByte[i];
        byte[] bArr_SecretKey = String_Byte.HextoByteArray(_FID_Str);
        byte[] _Byte_BSN = String_Byte.IntToBytes(Infos.singleton(context).getAddCommSN(_DID_Str, 1));

        // 25 + ID + 1 + 16 + 1 equals the 24 header bytes, the ID object, the length byte, the
        // 16-byte name and the 2-byte CRC. Padding then makes data plus CRC a multiple of 16.
        // Example: a 20-byte ID object gives 63, remainder 15 and one pad byte, so SendLen becomes
        // 62 and the block with CRC is 64 bytes. A remainder of 0 still adds 16 pad bytes.
        int SendLen = 25 + bArr_IDobject.length + 1 + BleName.length + 1;
        int Remain16 = SendLen%16;
        byte PadByte[] = new byte[16 - Remain16];

        // From here SendLen excludes the CRC and covers header, ID object, name and zero padding.
        SendLen = SendLen - 2 + PadByte.length;

        byte MimeTypeName[] = MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, (3 + SendLen + 2 + response16.length));
        byte bArr_Temp[] = new byte[SendLen];
        // Layout: bytes 0-3 hold the counter from getAddCommSN, 4-19 the key parsed from the FID
        // hex, and 20-23 the start command. The ID object, name length, name and padding follow.
        for (int i = 0; i < 4; i++)
            bArr_Temp[i] = _Byte_BSN[i];                //BSN: Byte_04
        for (int i = 0; i < 16; i++)                    //Bc_SecKey: Byte_05
            bArr_Temp[4 + i] = bArr_SecretKey[i];
        bArr_Temp[20] = bArrStartH;                     //Input Start Command(Byte_06)
        bArr_Temp[21] =	bArrStartL;
        bArr_Temp[22] = StartH;
        bArr_Temp[23] =	StartL;

        for (int i = 0; i < bArr_IDobject.length; i++)	//Read ClientAccess_IDObject
            bArr_Temp[24 + i] = bArr_IDobject[i];

        bArr_Temp[24 + bArr_IDobject.length] = (byte)BleName.length;	//Save NameLength
        for (int i = 0; i < BleName.length; i++)					//Save Name
            bArr_Temp[24 + bArr_IDobject.length +1 + i] = BleName[i];

        for (int i = 0; i < PadByte.length; i++)		//Padding
            bArr_Temp[24 + bArr_IDobject.length + BleName.length + 1 + i] = PadByte[i];

        // The CRC covers data and padding only; it is appended after them and encrypted together
        // with them.
        byte[] bArr_CRCpsw = NDKactivity.CallCRC(bArr_Temp);
        byte BleSendCRC[] = new byte[SendLen + 2];

        for (int i = 0; i < bArr_Temp.length; i++)		// data and CRC
            BleSendCRC[i] = bArr_Temp[i];
        for (int i = 0; i < 2; i++)
            BleSendCRC[bArr_Temp.length + i] = bArr_CRCpsw[i];
        byte[] BleSend_byte = null;


        byte[] Result = null;
        try {
            // The AES input is SendLen + 2 bytes, a multiple of 16, and the output is trimmed back
            // to that length.
            Result = NDKactivity.CallAesEncrypt(BleSendCRC, Infos.singleton().getDID_FID_Key(_DID_Str));
            Result = Arrays.copyOf(Result, SendLen + 2);
        } catch (Exception e) {
            new LogException(e);
        }



        // response16 fills the first 16 bytes ahead of the encrypted block, so it is expected to
        // be exactly 16 bytes long.
        byte bArr_DataCommand[] = new byte[Result.length + 16];
        for (int i = 0; i < response16.length; i++)
            bArr_DataCommand[i] = response16[i];
        for (int i = 0; i < Result.length; i++)
            bArr_DataCommand[response16.length + i] = Result[i];

        // toByteArray yields one byte for lengths up to 127 and two for 128 to 32767, with the low
        // byte at index 1. For example, 144 gives 0x00 0x90, so 0x90 goes into the type array.
        byte[] SendBT = BigInteger.valueOf(bArr_DataCommand.length).toByteArray();

        byte TypeArray[];

        if( bArr_DataCommand.length>127 )
            TypeArray = new byte[] {(byte)0x05,(byte)0x11,SendBT[1]};
        else
            TypeArray = new byte[] {(byte)0x05,(byte)0x11,SendBT[0]};

        // Nested wrapping: the data goes into a record typed 0x05 0x11 plus length, that record
        // goes inside the MIME-type record, and Wrap_NDEF frames the result for TransceiveTag.
        byte Temp0_byte[] = IdoDep_Access.NDEF_data(TypeArray,bArr_DataCommand);
        byte Temp1_byte[] = IdoDep_Access.NDEF_data(MimeTypeName,Temp0_byte);
        try {
            BleSend_byte = IdoDep_Access.Wrap_NDEF(Temp1_byte);
        } catch (Exception e) {
            new LogException(e);
        }

        return IdoDep_Access.TransceiveTag(BleSend_byte);
    }

    /**
     * reply[2] is the status: 1 accepts the card, 0 and 6 lead to a sync, 9 deletes the client and
     * then syncs, and any other value does nothing.
     */
    public void KnownCard_Response(byte[] response16, byte[] DID, int logSN, byte[] reply, Context context) {
        if (reply[2] == 1) {
            // Deletes only the KnownCard row with the lowest SN for this device, then posts
            // what=13 to the shared MyHandler.
            Infos.singleton().W_db_Open("Delete", "Delete FROM tbClientList where SN in  (select SN from tbClientList where ClientStatus = 'KnownCard' and DID_Str= ? ORDER BY SN limit 1)", new String[]{String_Byte.bytArrayToHex(DID)}, context, false, null, "");

            Message msgAp = new Message();
            msgAp.what = 13;
            QuaretorMain_1.mMsg = MyHandler.getInstance();
            QuaretorMain_1.mMsg.sendMessage(msgAp);
        } else {
            if (reply[2] == 0 || reply[2] == 6) {
                // The mode is switched to Sync_1 before the sync frame built from response16 and
                // logSN is stored in GlobalVar.Transfer_byte.
                GlobalVar.ActMode = "Sync_1";
                byte[] bSyncData_DataIN = null;
                try {
                    bSyncData_DataIN = SyncData_08.Sync_DataIN(response16, new byte[]{}, DID, "Normal", "", new byte[]{0x06}, new byte[]{0x76}, logSN, context, false, true);
                } catch (Exception e) {
                    new LogException(e);
                }
                GlobalVar.Transfer_byte = ByteWrape.BLE_Send(bSyncData_DataIN);
            } else if (reply[2] == 9) {
                // Reads the FID of the first KnownCard row, then deletes every tbClientList row
                // with that DID and FID, whatever its status. With no KnownCard row the FID stays
                // empty.
                String FID_Str = "";
                String _DID_Str = String_Byte.bytArrayToHex(DID);
                Cursor cursor = Infos.singleton().W_db_Open("Run", "SELECT FID_Str, UserName FROM tbClientList where ClientStatus='KnownCard' and DID_Str= ?", new String[]{_DID_Str}, MyApp.mContext, true, null, "");
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    FID_Str= cursor.getString(0);
                }
                cursor.close();
                Infos.singleton().W_db_Open("Delete", " delete from tbClientList where DID_Str= ? and FID_Str= ? ", new String[]{_DID_Str, FID_Str}, MyApp.mContext, false, null, "");

                GlobalVar.ActMode = "Sync_1";
                byte[] bSyncData_DataIN = null;
                try {
                    bSyncData_DataIN = SyncData_08.Sync_DataIN(response16, new byte[]{}, DID, "Normal", "", new byte[]{0x06}, new byte[]{0x76}, logSN, context, false, true);
                } catch (Exception e) {
                    new LogException(e);
                }
                GlobalVar.Transfer_byte = ByteWrape.BLE_Send(bSyncData_DataIN);
            }
        }
    }

}
