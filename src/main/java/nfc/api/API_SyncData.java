package nfc.api;

import android.content.Context;

import com.melrato.keybutler.ota.storage.Infos;

import java.math.BigInteger;

import nfc.api.general_fun.String_Byte;

public class API_SyncData {

	/**
	 * Drops the lock's clients other than its admin (and their rights) before a first sync,
	 * which lists them again from the lock.
	 */
	public static void DeleteOneClient(String DID_Str, Context mContext) {
		String[] args = new String[] { DID_Str };
		String others = "(SELECT FID_Str FROM tbClientList WHERE DID_Str=? AND SN_Str<>'00' AND SN_Str<>'0000')";
		Infos.singleton(mContext).W_db_Open("Delete", "DELETE FROM tbAccessRight WHERE DID_Str=? AND FID_Str IN " + others,
				new String[] { DID_Str, DID_Str }, mContext, false, null, "");
		Infos.singleton(mContext).W_db_Open("Delete", "DELETE FROM tbAccessRight_4byte WHERE DID_Str=? AND FID_Str IN " + others,
				new String[] { DID_Str, DID_Str }, mContext, false, null, "");
		Infos.singleton(mContext).W_db_Open("Delete", "DELETE FROM tbClientList WHERE DID_Str=? AND SN_Str<>'00' AND SN_Str<>'0000'",
				args, mContext, false, null, "");
	}

	/**
	 * Tells the lock that its sync reply was taken (command 05 0F): the auth response, the code
	 * and n (4 bytes). The lock's answer is not read further.
	 */
	public static void Sync_Ack(byte[] Response1, byte[] Code, int n) throws Exception {
		byte[] data = new byte[16 + 1 + 4];
		System.arraycopy(Response1, 0, data, 0, 16);
		data[16] = Code[0];
		System.arraycopy(String_Byte.IntToBytes(n), 0, data, 17, 4);
		byte[] cmd = IdoDep_Access.NDEF_data(new byte[] { 0x05, 0x0F, BigInteger.valueOf(data.length).toByteArray()[0] }, data);
		API_SyncData_fromBLE.NDEF_Exchange(GlobalVar.myCard, IdoDep_Access.NDEF_data(MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, cmd.length), cmd), "Sync_Ack");
	}
}
