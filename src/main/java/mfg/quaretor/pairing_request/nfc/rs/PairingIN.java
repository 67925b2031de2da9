package mfg.quaretor.pairing_request.nfc.rs;

import com.melrato.keybutler.ota.storage.Infos;

import java.math.BigInteger;

import nfc.api.API_Pairing;
import nfc.api.API_SHA204;
import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;
import nfc.api.IdoDep_Interface;
import nfc.api.MimeTypeWrape;
import nfc.api.general_fun.String_Byte;

public class PairingIN {

	/**
	 * The factory pair-in message (command 01 01), not yet wrapped for the tag. Its payload keeps
	 * the places of IdoDep_Interface.PairingIn's: [0..15] user name, [16..31] lock name, [32..47]
	 * the phone's FID, [48..51] the time of API_Pairing.newTime, [52..67] the name of tbParam.UseNM,
	 * [68..83] App_Key_Seed, [84..99] IdoDep_Interface.OriginalCode, then the model version (2) and
	 * the manufacturer id (4). The lock keys its pairing answer with that time and OriginalCode.
	 */
	public static byte[] PairingIn_Data(byte[] UserNM, byte[] LockNM, byte[] UseNM, byte[] Model_Ver, byte[] MfgID) {
		byte[] iFID = String_Byte.HextoByteArray(Infos.singleton().getFid());
		byte[] iHeaderData = new byte[106];
		System.arraycopy(UserNM, 0, iHeaderData, 0, 16);
		System.arraycopy(LockNM, 0, iHeaderData, 16, 16);
		System.arraycopy(iFID, 0, iHeaderData, 32, 16);
		System.arraycopy(API_Pairing.newTime, 0, iHeaderData, 48, 4);
		System.arraycopy(UseNM, 0, iHeaderData, 52, 16);
		System.arraycopy(API_SHA204.App_Key_Seed, 0, iHeaderData, 68, 16);
		System.arraycopy(IdoDep_Interface.OriginalCode, 0, iHeaderData, 84, 16);
		if (Model_Ver != null)
			System.arraycopy(Model_Ver, 0, iHeaderData, 100, 2);
		if (MfgID != null)
			System.arraycopy(MfgID, 0, iHeaderData, 102, 4);
		byte[] zzData = IdoDep_Access.NDEF_data(new byte[] { 0x01, 0x01, BigInteger.valueOf(iHeaderData.length).toByteArray()[0] }, iHeaderData);
		return IdoDep_Access.NDEF_data(MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, zzData.length), zzData);
	}
}
