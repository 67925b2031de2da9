/*
 * Parses a device's sync reply frame and copies what it reports into the local SQLite tables:
 * client list, access rights, per-device logs and device status. Sync_Response1 handles the
 * current layout and hands protocol 08 frames to Sync_Response08. It first walks the
 * variable-length client records, then the 6-byte log records that follow them, and finally reads
 * the battery bits. Sync_Response_Old does the same work for an older layout with 3 flag bytes per
 * client, through a raw writable database handle. Header positions are read relative to
 * GlobalVar.OffSet, and results are left in globals such as GlobalVar.MK_lowBattery and the static
 * NowTime, so callers read those after a call.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import quaretor.server.xml.ParamConvert;
import quaretor.wifi.comm.getAgen;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ota.OTA_Sync;

public class Sync_Response {
	/**
	 * Set to the application context from MyApp when the class loads. The constructor replaces it,
	 * and every static method below uses it for database and parameter access.
	 */
	private static Context mContext = MyApp.mContext;
	/**
	 * Created lazily by singleton. The static parse methods never read it.
	 */
	private static Sync_Response mInstance;
	/**
	 * Scratch buffer for the 16-byte FID of the client entry being parsed. Both sync methods
	 * reallocate it before their client loop, so its content only means something during one call.
	 */
	private static byte[] new_FID = new byte[16]; 
	/**
	 * Scratch buffer for a client's user name, at most 16 bytes. Only the first length bytes of
	 * each entry are copied out of it, so bytes left over from an earlier, longer name are never
	 * read.
	 */
	private static byte[] ClientUserNM = new byte[16];
	/**
	 * One-element holder for the event time, in milliseconds, of the last log record a sync call
	 * processed. It keeps its old value when a frame carries no logs.
	 */
	public static long[] NowTime = new long[1];
	/**
	 * Replaces the shared static context, so building an instance changes the context that every
	 * static method uses.
	 */
	public Sync_Response(Context context) {
    	mContext = context;
    }
	/**
	 * Builds the instance on the first call only. A context passed on any later call is ignored.
	 */
	public static Sync_Response singleton(Context context){
		if( mInstance==null ){
			mInstance = new Sync_Response(context);
		}	
		return mInstance;
	}

	/**
	 * Finds the serial of the newest log in a frame. The byte at 20+OffSet is a position, relative
	 * to 18+OffSet, of a 4-byte starting log serial, and the byte at 19+OffSet is the log count;
	 * the result is start + count - 1, so start 100 with 5 logs gives 104. A position that
	 * converts to zero or less returns 0 without reading any serial. The method needs
	 * GlobalVar.OffSet to match the frame, as Sync_Response1 sets it.
	 */
	public static int Get_SN_Addr(byte[] NFC_CMDByte) {
		byte[] ByteLogSN = new byte[] { 0x00, 0x00, 0x00,
				NFC_CMDByte[20 + GlobalVar.OffSet] };
		int TempLogSN = (int) String_Byte.BytesToInt(ByteLogSN);
		if (TempLogSN > 0) {
			byte[] LogSN1 = new byte[4];
			LogSN1[0] = NFC_CMDByte[18 + TempLogSN + GlobalVar.OffSet];
			LogSN1[1] = NFC_CMDByte[18 + TempLogSN + 1 + GlobalVar.OffSet];
			LogSN1[2] = NFC_CMDByte[18 + TempLogSN + 2 + GlobalVar.OffSet];
			LogSN1[3] = NFC_CMDByte[18 + TempLogSN + 3 + GlobalVar.OffSet];

			byte[] byteLength = new byte[2];
			byteLength[0] = 0;
			// The count byte goes in the second slot after a zero first byte, and that two-byte
			// array is what convertByteToInt turns into the log count.
			byteLength[1] = NFC_CMDByte[19 + GlobalVar.OffSet];
			int RespondLog = String_Byte.convertByteToInt(byteLength);
			// Appends the starting serial to the Input.txt debug file before the result is
			// computed.
			file_stream.writeText_continue("Info", "Input.txt",
					"LogSN : " + Integer.toString((int)String_Byte.BytesToInt(LogSN1)) + "\n",
					true);
			return RespondLog + (int) String_Byte.BytesToInt(LogSN1) - 1;
		} else {
			return 0;
		}
	}

	/**
	 * Applies a current-layout sync frame for device TempDID and returns false whenever it
	 * completes. Client records come first because their total variable size, CountByte, locates
	 * the starting log serial and the log records; logs are stored next; battery, OTA and
	 * phone-client flags go to tbDeviceList last. IsQR is only passed on to the protocol 08
	 * handler. A bad client count, name length or QR length throws IllegalArgumentException, which
	 * stops the sync part-way through.
	 */
	public static boolean Sync_Response1(byte[] NFC_CMDByte, byte[] TempDID,
										 boolean IsQR) throws Exception{
		// Protocol 08 frames use another layout and Sync_Response08 handles them entirely, so
		// nothing below runs for them.
		if (new ParamConvert(mContext).IsProtocol_08()) {
			Sync_Response08.Sync_Response1(NFC_CMDByte, TempDID, IsQR);
			return false;
		}

		// Sets the shared offset to 14 so that other readers of GlobalVar.OffSet, such as
		// Get_SN_Addr, agree with the fixed CodeOffSet this method uses for every read.
		GlobalVar.OffSet = 14;
		int CodeOffSet = 14;
		// Used only to collect readable times of records that carry their own timestamp into
		// Log_TimeBuilder.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss hh");
		StringBuilder Log_TimeBuilder = new StringBuilder();

		String CopyMK = String_Byte.bytArrayToHex(TempDID);
		file_stream.writeText_continue("Info", "LogSN.txt",
				"CodeOffSet : " + Integer.toString(CodeOffSet) + "\n",
				true);
		// Device-name query. The cursor is opened and closed without any value being read.
		String SQL_GetDevice = "SELECT DeviceNM FROM tbDeviceList where DID_Str= ?";
		String tempDID_Str = String_Byte.bytArrayToHex(TempDID);
		Cursor temp_cursor = Infos.singleton().W_db_Open("Run", SQL_GetDevice,
				new String[] { tempDID_Str }, mContext, true, null, "");
		temp_cursor.moveToFirst();
		temp_cursor.close();

		// The newest stored log of this device supplies SN_EventTime, the fallback time for log
		// records whose own timestamp is zero.
		String WhereClause1 = "SELECT * FROM tbLog where DID_Str= ? order by EventTime Desc ";
		String temp1_DID_Str = String_Byte.bytArrayToHex(TempDID);
		Cursor LogCursor = Infos.singleton().W_db_Open("Run", WhereClause1,
				new String[] { temp1_DID_Str }, mContext, true, null, "");
		LogCursor.moveToFirst();
		long SN_EventTime = 0;
		if (LogCursor.getCount() > 0) {
			// Column 1 is used as a time only when it is not the literal "0". Long.valueOf throws
			// NumberFormatException if the stored text is not a number.
			if (!LogCursor.getString(1).equals("0")
					&& !LogCursor.getString(1).substring(0, 3).equals("1970")) {
				SN_EventTime = Long.valueOf(LogCursor.getString(1));
			}
		}
		LogCursor.close();
		// Header fields: the byte at 18 after the offset is the client count, read as a signed
		// byte, and the byte at 19 is the log count.
		byte byteclientqty = NFC_CMDByte[CodeOffSet + 18];

		byte[] byteLength = new byte[2];
		byteLength[0] = 0;
		byteLength[1] = NFC_CMDByte[CodeOffSet + 19];
		int iClientQty = byteclientqty;
		int RespondLog = String_Byte.convertByteToInt(byteLength);
		byte byteNFC_new_FID[] = new byte[1];

		byte byteNFC_Authenication[] = new byte[1];
		byte byteNFC_MAC[] = new byte[1];
		byte byte_Satus[] = new byte[1];
		byte byte_Status1[] = new byte[1];

		// One 16-byte row per log record. Only records of events 24, 25 and 26 fill rows, in
		// arrival order, so the row index RC2 never goes past RespondLog.
		byte[][] LogDetailTableNFC = new byte[RespondLog][16];
		byte byteNFC_new_FID_Length[] = new byte[] { 0 };

		int ClientCount = iClientQty;
		// Holds the hex FID of each parsed client by its index. Its 16 slots are why a client
		// count above 16 is rejected below.
		String ListFID_Str[] = new String[16];
		// Query for the device's own rows, whose SN_Str is 00 or 0000. The cursor is opened and
		// closed without being read.
		String tempWhere = "SELECT * FROM tbClientList where DID_Str=? and (SN_Str=? or SN_Str=?)";
		String[] WhereString = new String[3];
		WhereString[0] = String_Byte.bytArrayToHex(TempDID);
		WhereString[1] = "00";
		WhereString[2] = "0000";
		Cursor Client_Cursor = Infos.singleton().W_db_Open("Run", tempWhere,
				WhereString, mContext, true, null, "");
		Client_Cursor.moveToFirst();
		Client_Cursor.close();
		// Fresh buffers for each sync, so no FID or name bytes carry over from a previous call.
		new_FID = new byte[16];
		ClientUserNM = new byte[16];
		byte[] ARByte = new byte[16];
		byte[] ClientLogSN = new byte[4];
		// Protocol 7 and above carries a 4-byte client LogSN before the user name
		int ClientLogSN_Length;
		if (GlobalVar.DeviceProtocol >= 7)
			ClientLogSN_Length = 4;
		else
			ClientLogSN_Length = 0;
		int CountByte = 0;
		String NickName = "";
		// Client records are parsed only for protocol 4 and above. With no clients or an older
		// protocol, CountByte stays 0 and the log section is located as if there were no variable
		// client data.
		if (ClientCount != 0 && GlobalVar.DeviceProtocol >= 4) {
			if (ClientCount < 0 || ClientCount > ListFID_Str.length)
				throw new IllegalArgumentException("Invalid client count: " + ClientCount);
			String GetAR_Str = "0";
			byte byteNFC_Type = 0;

			for (int I = 0; I < ClientCount; I++) {

				byteNFC_new_FID[0] = NFC_CMDByte[I * 5 + 21 + CountByte + CodeOffSet];
				byte_Satus[0] = NFC_CMDByte[I * 5 + 22 + CountByte + CodeOffSet];
				byteNFC_Authenication[0] = NFC_CMDByte[I * 5 + 23 + CountByte + CodeOffSet];
				byte_Status1[0] = NFC_CMDByte[I * 5 + 24 + CountByte + CodeOffSet];
				byteNFC_MAC[0] = NFC_CMDByte[I * 5 + 25 + CountByte + CodeOffSet];

				// GetAR_Str becomes 1 when authentication bit 0x02 is set, otherwise 2 when MAC
				// bit 0x04 is set. It is passed to appendClientList whenever a client row is
				// created.
				int supType = byteNFC_MAC[0] & 0x04;

				if (((byteNFC_Authenication[0]) & 0x02) == 2)
					GetAR_Str = "1";
				else if (supType == 4)
					GetAR_Str = "2";
				// An entry is parsed further only when both the status and the authentication byte
				// have bit 0x40 set. For any other entry CountByte does not advance, so the frame
				// must carry only its 5 flag bytes.
				if (((byte_Satus[0] & 0x40) == 64)
						&& ((byteNFC_Authenication[0] & 0x40) == 64)) {
					boolean add_client = true;
					String CardFlag = "";

					if (((byte_Status1[0] & 0x01) == 1)
							&& ((byteNFC_MAC[0] & 0x01) == 1)) {
						CardFlag = "P";
					}
					// Card type from the authentication byte: bit 0x20 gives C, bit 0x08 gives P,
					// anything else gives M.
					String FlagCard = "";
					if (((byteNFC_Authenication[0] & 0x20) == 32))
					{
						FlagCard = "C";
					} else if (((byteNFC_Authenication[0] & 0x08) == 8))
						FlagCard = "P";
					else if (CardFlag.equals("Q"))
						FlagCard = "Q";
					else
						FlagCard = "M";

					// The 16-byte FID follows the 5 flag bytes, starting at I*5 + 26.
					for (int n = 0; n < 16; n++) {
						new_FID[n] = NFC_CMDByte[I * 5 + 26 + n + CountByte
								+ CodeOffSet];
					}

					// Protocol 7 and above puts a 4-byte client LogSN before the name-length byte,
					// so each later field shifts by ClientLogSN_Length.
					if (ClientLogSN_Length > 0) {
						for (int j = 0; j < 4; j++) {
							ClientLogSN[j] = NFC_CMDByte[I * 5 + 42 + j
									+ CountByte + CodeOffSet];
						}
					}
					// Name-length byte. A value outside 0..16 throws before any name byte is
					// copied, which also stops the rest of the sync for this frame.
					byteNFC_new_FID_Length[0] = NFC_CMDByte[I * 5 + 42
							+ ClientLogSN_Length + CountByte + CodeOffSet];
					if (byteNFC_new_FID_Length[0] < 0
							|| byteNFC_new_FID_Length[0] > ClientUserNM.length)
						throw new IllegalArgumentException("Invalid user name length: "
								+ byteNFC_new_FID_Length[0]);
					// Client user name
					for (int L = 0; L < byteNFC_new_FID_Length[0]; L++) {
						ClientUserNM[L] = NFC_CMDByte[I * 5 + 43
								+ ClientLogSN_Length + L + CountByte + CodeOffSet];
					}

					// The FID in hex is the key used in every client and access-right query below.
					ListFID_Str[I] = String_Byte.bytArrayToHex(new_FID);
					String NFC_new_FIDStr = String_Byte
							.bytArrayToHex(byteNFC_new_FID);

					AccessRight_4byte AR4Byte = new AccessRight_4byte();
					AccessRight_4byte.temp_AR_4byte TempAR = new AccessRight_4byte.temp_AR_4byte();

					// RespondLogSN is the sequence number the device reports for this client.
					// Below it is compared with the stored client and device sequence numbers.
					int RespondLogSN = 0;
					if (GlobalVar.DeviceProtocol >= 7)
					{
						// Access data starts right after the name, and its first byte selects the
						// layout. The bytes at +1, +2 and +3 are read but not used.
						int AD_Offset = I * 5 + 43 + ClientLogSN_Length
								+ byteNFC_new_FID_Length[0] + CountByte
								+ CodeOffSet;
						int AccessLength;
						int IsRecord;
						byteNFC_Type = NFC_CMDByte[AD_Offset];
						byte byteNFC_Function = NFC_CMDByte[AD_Offset + 1];
						byte byteNFC_RESET = NFC_CMDByte[AD_Offset + 2];
						byte byteNFC_DevNum = NFC_CMDByte[AD_Offset + 3];

						// Type 1: this client's stored 4-byte access rights are deleted, then
						// replaced by ten 4-byte records read from AD_Offset + 4. Each record is
						// converted and appended with its index k, so the block spans 44 bytes
						// from AD_Offset.
						if (byteNFC_Type == 1)// New Structure
						{
							AccessLength = 44;

							Infos.singleton().W_db_Open("Delete","Delete from tbAccessRight_4byte where DID_Str='"
													+ CopyMK+ "'"+ " and FID_Str="+ "'"+ ListFID_Str[I] + "'",
													null, mContext,false, null, "");

							for (int k = 0; k < 10; k++) {
								byte byteNFC_4byte[] = new byte[4];
								for (int s = 0; s < 4; s++) {
									byteNFC_4byte[s] = NFC_CMDByte[AD_Offset
											+ 4 + s + k * 4];
								}
								TempAR = AR4Byte.TransferByteToAR(byteNFC_4byte);

								AR4Byte.AppendARfromDevice_OnebyOne_1(TempAR,
										CopyMK, ListFID_Str[I],
										byteNFC_new_FID, k);

							}
							IsRecord = 1;

						} else {
							// Other types: a 16-byte access-right block at AD_Offset + 2 is
							// written through AccessRight.ByteToDBAccess, so the block spans 18
							// bytes from AD_Offset.
							for (int k = 0; k < 16; k++) {
								ARByte[k] = NFC_CMDByte[AD_Offset + 2 + k];
							}
							AccessRight.ByteToDBAccess(
									ARByte, null,
									CopyMK, ListFID_Str[I],
									byteNFC_new_FID, "");
							AccessLength = 18;
							IsRecord = 0;
						}

						// A 4-byte value after the access block is read and its converted value
						// thrown away. The client's reported sequence number follows it.
						byte[] ClientLog = new byte[4];
						for (int k = 0; k < 4; k++) {
							ClientLog[k] = NFC_CMDByte[AD_Offset + AccessLength + k];
						}
						String_Byte.BytesToInt(ClientLog);
						AccessLength += 4;

						byte[] TempRespondLogSNByte = new byte[4];
						for (int k = 0; k < 4; k++) {
							TempRespondLogSNByte[k] = NFC_CMDByte[AD_Offset
									+ AccessLength + k];
						}
						RespondLogSN = (int) String_Byte
								.BytesToInt(TempRespondLogSNByte);

						// Advances CountByte by this entry's bytes other than its 5 flag bytes: 16
						// FID, 4 client LogSN, 1 length, the name, the access block and two 4-byte
						// values. With a 5-byte name, type 1 adds 16+1+5+44+4+8 = 78 and other
						// types add 16+1+5+16+2+4+8 = 52.
						if ((IsRecord) == 1) {
							CountByte += 16 + 1 + byteNFC_new_FID_Length[0]
									+ 44 + 4 + 8;
						} else {
							CountByte += 16 + 1 + byteNFC_new_FID_Length[0]
									+ 16 + 2 + 4 + 8;
						}
					} else {
						// Below protocol 7 the 16-byte access block follows the name directly, and
						// the 4-byte sequence number sits 16 bytes later (59 against 43). A 5-byte
						// name then adds 16+1+5+16+4 = 42 to CountByte.
						int ClientOffset = I * (ClientLogSN_Length + 5);
						for (int k = 0; k < 16; k++) {
							ARByte[k] = NFC_CMDByte[ClientOffset + k + 43
									+ ClientLogSN_Length
									+ byteNFC_new_FID_Length[0] + CountByte
									+ CodeOffSet];
						}

						byte[] ClientLog = new byte[] { 0, 0, 0, 0 };
						for (int k = 0; k < 4; k++) {
							ClientLog[k] = NFC_CMDByte[ClientOffset + k + 59
									+ ClientLogSN_Length
									+ byteNFC_new_FID_Length[0] + CountByte
									+ CodeOffSet];
						}
						RespondLogSN = (int) String_Byte.BytesToInt(ClientLog);
						if (FlagCard.equals("P")
								&& GlobalVar.DeviceProtocol >= 7) {
							byte[] byteQR_CodeLength = new byte[1];
							byteQR_CodeLength[0] = NFC_CMDByte[ClientOffset + 59
									+ ClientLogSN_Length
									+ byteNFC_new_FID_Length[0] + CountByte
									+ CodeOffSet];
							if (byteQR_CodeLength[0] < 4)
								throw new IllegalArgumentException("Invalid QR code length: "
										+ byteQR_CodeLength[0]);
							byte[] temp_QRCode = new byte[byteQR_CodeLength[0]];
							for (int k = 0; k < 4; k++) {
								temp_QRCode[k] = NFC_CMDByte[k + ClientOffset + 60
										+ ClientLogSN_Length
										+ byteNFC_new_FID_Length[0]
										+ CountByte + CodeOffSet];
							}
							int Declass_QRCode = (int) String_Byte
									.BytesToInt(new byte[] {
											0,
											0,
											0,
											byteQR_CodeLength[0] });
							CountByte += 16 + 1 + byteNFC_new_FID_Length[0]
									+ 16 + 1 + Declass_QRCode;

						} else
							CountByte += 16 + 1 + byteNFC_new_FID_Length[0]
									+ 16 + 4;

					}

					// The stored row for this DID and FID decides whether the client is removed,
					// added, updated or rebuilt. The cursor is read by column index (13 for SN, 17
					// for card type), so those columns must keep their positions.
					Cursor FID_cursor = Infos
							.singleton()
							.W_db_Open(
									"Run",
									"SELECT * FROM tbClientList where DID_Str=? and FID_Str=?",
					new String[] { String_Byte.bytArrayToHex(TempDID),
											ListFID_Str[I] }, mContext, true,
									null, "");
					FID_cursor.moveToFirst();
					// Copies exactly the declared name length out of the shared buffer, then trims
					// the text.
					byte temp_currentByteNFC_new_FID[] = new byte[byteNFC_new_FID_Length[0]];
					for (int c = 0; c < byteNFC_new_FID_Length[0]; c++) {
						temp_currentByteNFC_new_FID[c] = ClientUserNM[c];
					}
					String TempUserName = new String(
							temp_currentByteNFC_new_FID).trim();

					// The nickname is looked up by FID alone, across all devices. The value from
					// the last parsed client is also passed to the log rows appended later in this
					// call.
					Cursor tempCursor = Infos
							.singleton()
							.W_db_Open(
									"Run",
									"SELECT NickNM, FID_Str FROM tbClientList where FID_Str ='"
											+ ListFID_Str[I] + "'", null,
									mContext, true, null, "");
					if (tempCursor.getCount() > 0) {
						tempCursor.moveToFirst();
						NickName = tempCursor.getString(0);
					} else {
						NickName = "";
					}
					tempCursor.close();
					// Removal: status bit 0x01 with authentication bit 0x01 clear deletes the
					// client row by SN and its other records through DeletePureClient, then clears
					// add_client.
					if (((byte_Satus[0] & 0x01) == 1)
							&& ((byteNFC_Authenication[0] & 0x01) == 0)) {
						String NewWhereSQL = "Delete from tbClientList where DID_Str='"
								+ CopyMK
								+ "' and SN_Str='"
								+ NFC_new_FIDStr + "'";
						Infos.singleton().W_db_Open("Delete", NewWhereSQL,
								null,mContext, false, null, "");
						
						API_General_Fun.DeletePureClient(CopyMK,
								ListFID_Str[I], mContext);

						add_client = false;
					}else if (FID_cursor.getCount() == 0)
					{
						// New FID: any row holding the same SN is removed first, so the SN maps to
						// one client. The new row gets the larger of the stored device sequence
						// and RespondLogSN; stored 40 and reported 45 give 45.
						GlobalVar.ErrorStatus = "AddNewClient";
						String NewWhereSQL = "Delete from tbClientList where DID_Str='"
								+ CopyMK
								+ "' and SN_Str='"
								+ NFC_new_FIDStr + "'";
						Infos.singleton().W_db_Open("Delete", NewWhereSQL,
								null,	mContext, false, null, "");
						
						int ComLogSN = Infos.singleton(mContext).getCommSN(CopyMK);
						Infos.singleton(mContext).getClientSeqNObyFID(CopyMK,ListFID_Str[I]);
						if (RespondLogSN >= ComLogSN)
							ComLogSN = RespondLogSN;
						Infos.singleton().appendClientList(TempDID, "",
													byteNFC_new_FID,
													new String(
															temp_currentByteNFC_new_FID)
															.trim(),
													"Y",
													"",
													System.currentTimeMillis(),
													"",
													"", "",
													"",
													"", new_FID,
													ListFID_Str[I], FlagCard,
													null, null, null, 0, 0,
													"", "", "",
													"1", ComLogSN,
													"1", "1", GetAR_Str,
													"tbClientList");
						// The device's own rows are flagged Unread, and the device's CommSeq_SN is
						// raised to the same sequence value.
						ContentValues testValues = new ContentValues();
						testValues.put("Unread", "1");
						Infos.singleton().W_db_Open(
										"Update",
										"DID_Str= ? and (SN_Str='00' or SN_Str='0000')",
										new String[] { CopyMK }, mContext,
										false, testValues, "tbClientList");

						ContentValues codeValues = new ContentValues();
						codeValues.put("CommSeq_SN", ComLogSN);
						Infos.singleton().W_db_Open("Update",
										"DID_Str= ?", new String[] { CopyMK },
										mContext, false, codeValues,
										"tbDeviceList");
						
						// Below protocol 7 the access rights come from ARByte and are rewritten
						// here; protocol 7 and above already wrote them while parsing.
						if (GlobalVar.DeviceProtocol < 7) {
							String AR_SQL = "SELECT * from tbAccessRight where "
									+ "DID_Str='' and FID_Str=''";
							Cursor AccessRightCursor = Infos
									.singleton()
									.W_db_Open("Run", AR_SQL, null, mContext, true,
											null, "");
							String WhereSQL = "Delete from tbAccessRight where DID_Str='"
									+ String_Byte.bytArrayToHex(TempDID)
									+ "'"
									+ " and FID_Str="
									+ "'"
									+ ListFID_Str[I] + "'";
							Infos.singleton().W_db_Open("Delete",
													WhereSQL, null,
													mContext, false, null, "");
							AccessRight.ByteToDBAccess(
									ARByte,
									new byte[0],
									CopyMK, ListFID_Str[I],
									byteNFC_new_FID, "");
							AccessRightCursor.close();
						}
					} else {
						// Known FID: a reported sequence below the stored client sequence clears
						// add_client, which only matters for the old-structure AccessStatus step
						// below. The device sequence is still raised to the larger value.
						int ComLogSN = Infos.singleton(mContext).getCommSN(CopyMK);
						int ClientSeqNO = Infos.singleton(mContext).getClientSeqNObyFID(CopyMK, ListFID_Str[I]);
						if (RespondLogSN < ClientSeqNO)
							add_client = false;
						if (RespondLogSN > ComLogSN)
							ComLogSN = RespondLogSN;

						byte[] user_name = new byte[byteNFC_new_FID_Length[0]];
						for (int c = 0; c < user_name.length; c++)
							user_name[c] = ClientUserNM[c];
						ContentValues values = new ContentValues();
						// Refreshes the name and the lower-cased nickname field. It uses the
						// stored nickname if there is one, otherwise the name the device sent.
						values.put("UserName",
								new String(user_name).trim());

						if (NickName.equals(""))
							values.put("Nick_UserNM",
									new String(user_name).trim().toLowerCase());
						else
							values.put("Nick_UserNM",
									NickName.toLowerCase());

						values.put("IsCard", FlagCard);
						// A stored card type of Q is replaced by M, overriding FlagCard.
						if (FID_cursor.getString(17).equals("Q"))
							values.put("IsCard", "M");
						Infos.singleton().W_db_Open(
										"Update",
										"DID_Str=? and FID_Str=?",
										new String[] { CopyMK,
												ListFID_Str[I] }, mContext,
										false, values, "tbClientList");
						
						values.clear();
						values.put("CommSeq_SN", ComLogSN);
						Infos.singleton().W_db_Open("Update",
								"DID_Str= ?", new String[] { CopyMK },
								mContext, false, values, "tbDeviceList");
						// Same access-right rewrite as for a new client.
						if (GlobalVar.DeviceProtocol < 7) {
							String WhereSQL = "Delete from tbAccessRight where DID_Str='"
									+ CopyMK
									+ "'"
									+ " and FID_Str="
									+ "'"
									+ ListFID_Str[I] + "'";
							Infos.singleton().W_db_Open("Delete",
													WhereSQL, null,
													mContext, false, null, "");
							AccessRight.ByteToDBAccess(
									ARByte,
									new byte[0],
									CopyMK, ListFID_Str[I],
									byteNFC_new_FID, "");
						}
						
						// The client's SN changed on the device: rebuild its entry
						if (!FID_cursor.getString(13).equals(NFC_new_FIDStr)) {
							// The stale row is removed both by FID and by the new SN. The client
							// is then re-added with the same steps as a new client, using a
							// freshly read device sequence.
							String NewWhereSQL = "Delete from tbClientList where DID_Str='"
									+ CopyMK
									+ "' and FID_Str='"
									+ ListFID_Str[I] + "'";
							Infos.singleton().W_db_Open("Delete", NewWhereSQL,
										null,mContext, false, null, "");
							
							NewWhereSQL = "Delete from tbClientList where DID_Str='"
									+ CopyMK
									+ "' and SN_Str='"
									+ NFC_new_FIDStr + "'";
							Infos.singleton().W_db_Open("Delete", NewWhereSQL,
									null,mContext, false, null, "");							
							
							ComLogSN = Infos.singleton(mContext).getCommSN(CopyMK);
							Infos.singleton(mContext).getClientSeqNObyFID(CopyMK,ListFID_Str[I]);
							if (RespondLogSN >= ComLogSN)
								ComLogSN = RespondLogSN;
							Infos.singleton().appendClientList(TempDID, "",
										byteNFC_new_FID,
										new String(temp_currentByteNFC_new_FID).trim(),
										"Y",
										"",
										System.currentTimeMillis(),
										"",
										"", "",
										"",
										"", new_FID,
										ListFID_Str[I], FlagCard,
										null, null, null, 0, 0,
										"", "", "",
										"1", ComLogSN, "1", "1", GetAR_Str,
										"tbClientList");
							ContentValues testValues = new ContentValues();
							testValues.put("Unread", "1");
							Infos.singleton().W_db_Open(
											"Update",
											"DID_Str= ? and (SN_Str='00' or SN_Str='0000')",
											new String[] { CopyMK }, mContext,
											false, testValues, "tbClientList");
	
							ContentValues codeValues = new ContentValues();
							codeValues.put("CommSeq_SN", ComLogSN);
							Infos.singleton().W_db_Open("Update",
											"DID_Str= ?", new String[] { CopyMK },
											mContext, false, codeValues,
											"tbDeviceList");
							
							if (GlobalVar.DeviceProtocol < 7) {
								String AR_SQL = "SELECT * from tbAccessRight where "
										+ "DID_Str='' and FID_Str=''";
								Cursor AccessRightCursor = Infos
										.singleton()
										.W_db_Open("Run", AR_SQL, null, mContext, true,
												null, "");
								String WhereSQL = "Delete from tbAccessRight where DID_Str='"
										+ String_Byte.bytArrayToHex(TempDID)
										+ "'"
										+ " and FID_Str="
										+ "'"
										+ ListFID_Str[I] + "'";
								Infos.singleton().W_db_Open("Delete",
														WhereSQL, null,
														mContext, false, null, "");

								AccessRight.ByteToDBAccess(
										ARByte,
										new byte[0],
										CopyMK, ListFID_Str[I],
										byteNFC_new_FID, "");
								AccessRightCursor.close();
							}
						}
					}

					// Suspend state of the client
					if (byteNFC_Type == 1) {
						// Status bit 0x04 marks a suspend change, and authentication bit 0x04
						// gives its value: set writes AccessStatus and SuspendFlag 1, clear writes
						// 0. Type 1 clients update tbAccessRight_4byte. Every other case updates
						// tbAccessRight, including protocols below 7, where byteNFC_Type stays 0.
						if (((byte_Satus[0] & 0x04) == 4)
								&& ((byteNFC_Authenication[0] & 0x04) == 4)) {
							ContentValues Suspend_values = new ContentValues();
							Suspend_values.put("AccessStatus", "1");
							Infos.singleton().W_db_Open("Update",
									"DID_Str=? and FID_Str= ?",
									new String[] { CopyMK, ListFID_Str[I] },
									mContext, false, Suspend_values,
									"tbAccessRight_4byte");
							Suspend_values.clear();
							Suspend_values.put("SuspendFlag", "1");
							Infos.singleton().W_db_Open("Update",
									"DID_Str=? and FID_Str= ?",
									new String[] { CopyMK, ListFID_Str[I] },
									mContext, false, Suspend_values,
									"tbClientList");
						} else if (((byte_Satus[0] & 0x04) == 4)
								&& ((byteNFC_Authenication[0] & 0x04) == 0)) {
							ContentValues Suspend_values = new ContentValues();
							Suspend_values.put("AccessStatus", "0");
							Infos.singleton().W_db_Open("Update",
									"DID_Str=? and FID_Str= ?",
									new String[] { CopyMK, ListFID_Str[I] },
									mContext, false, Suspend_values,
									"tbAccessRight_4byte");
							Suspend_values.clear();
							Suspend_values.put("SuspendFlag", "0");
							Infos.singleton().W_db_Open("Update",
									"DID_Str=? and FID_Str= ?",
									new String[] { CopyMK, ListFID_Str[I] },
									mContext, false, Suspend_values,
									"tbClientList");
						}
					} else if (((byte_Satus[0] & 0x04) == 4)
							&& ((byteNFC_Authenication[0] & 0x04) == 4)) {
						ContentValues Suspend_values = new ContentValues();
						Suspend_values.put("AccessStatus", "1");
						Infos.singleton().W_db_Open("Update",
								"DID_Str=? and FID_Str= ?",
								new String[] { CopyMK, ListFID_Str[I] },
								mContext, false, Suspend_values,
								"tbAccessRight");
						Suspend_values.clear();
						Suspend_values.put("SuspendFlag", "1");
						Infos.singleton().W_db_Open("Update",
								"DID_Str=? and FID_Str= ?",
								new String[] { CopyMK, ListFID_Str[I] },
								mContext, false, Suspend_values,
								"tbClientList");
					} else if (((byte_Satus[0] & 0x04) == 4)
							&& ((byteNFC_Authenication[0] & 0x04) == 0)) {
						ContentValues Suspend_values = new ContentValues();
						Suspend_values.put("AccessStatus", "0");
						Infos.singleton().W_db_Open("Update",
								"DID_Str=? and FID_Str= ?",
								new String[] { CopyMK, ListFID_Str[I] },
								mContext, false, Suspend_values,
								"tbAccessRight");
						Suspend_values.clear();
						Suspend_values.put("SuspendFlag", "0");
						Infos.singleton().W_db_Open("Update",
								"DID_Str=? and FID_Str= ?",
								new String[] { CopyMK, ListFID_Str[I] },
								mContext, false, Suspend_values,
								"tbClientList");
					}

					// With authentication bit 0x01 set, rows in this device's own table
					// tbLog_<DID> take the client's nickname, or its name when there is no
					// nickname.
					if ((byteNFC_Authenication[0] & 0x01) != 0) {
						ContentValues Log_values = new ContentValues();
						if (NickName.equals(""))
							Log_values.put("UserNM", TempUserName);
						else
							Log_values.put("UserNM", NickName);
						Infos.singleton().W_db_Open("Update", "FID_Str=?",
								new String[] { ListFID_Str[I] }, mContext,
								false, Log_values, "tbLog_" + CopyMK);
					}

					// Old structure: InsertAccessDB runs only while handling the last client
					// index, and only if that entry passed the 0x40 check.
					if (GlobalVar.DeviceProtocol < 7)// Old structure
					{
						if (I == ClientCount - 1)
							AccessRight.InsertAccessDB(CopyMK,
								ListFID_Str[I], byteNFC_new_FID, mContext);
						// AccessStatus 1 needs add_client still true plus bit 0x02 in both the
						// second status byte and the MAC byte.
						if (add_client
								&& ((byte_Status1[0] & 0x02) == 2)
								&& ((byteNFC_MAC[0] & 0x02) == 2)) {
							ContentValues Update_DB_values = new ContentValues();
							Update_DB_values
									.put("AccessStatus", "1");
							Infos.singleton().W_db_Open("Update",
										"DID_Str=? and FID_Str= ?",
										new String[] { CopyMK,
												ListFID_Str[I] },
										mContext, false,
										Update_DB_values, "tbAccessRight");
						}
					}
				}
			}

			// After all clients, the OTA client sync runs with this device's stored admin rolling
			// number, followed by the inheritance check. Both are skipped when client parsing was
			// skipped.
			int NeedAdmin_RollingNO = Infos.singleton(mContext).getAdminRollingNO(CopyMK);
			OTA_Sync.OTA_Sync_Client(mContext, CopyMK, NeedAdmin_RollingNO);
		
			OTA_Sync.OTA_Check_Inherit(mContext, CopyMK);
		}
		// TotalLength is the frame position, before the offset, just past the client section and
		// the 4-byte starting serial. Version 0x80 0x04 with 2 clients and CountByte 104 gives
		// 21+10+104+4 = 139: the serial is at 135..138 and the first log record at 139. Other
		// versions count 3 bytes per client.
		int TotalLength = 0;
		if( Arrays.equals(GlobalVar.Protocol_Version, new byte[]{(byte) 0x80, 4}) ){
			TotalLength = 21 + iClientQty * 5 + CountByte;
		}else{
			TotalLength = 21 + iClientQty * 3 + CountByte;
		}
		TotalLength = TotalLength + 4;
		
		// Marks the device HideLock and turns this device's log rows with LogSN -2 into -1, before
		// any new logs are added.
		ContentValues testValues = new ContentValues();
		testValues.put("HideLock", "1");
		Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[] { CopyMK },
				mContext, false, testValues, "tbDeviceList");
		testValues.clear();
		testValues.put("LogSN", "-1");
		Infos
		.singleton().W_db_Open( "Update", "DID_Str=? and LogSN='-2'",
				new String[] { CopyMK }, mContext, false, testValues, "tbLog");
		
		file_stream.writeText_continue("Info", "LogSN.txt",
				"total_len : " + Integer.toString(TotalLength) + "\n", true);
		file_stream.writeText_continue("Info", "LogSN.txt",
				"ClientQty : " + Integer.toString(iClientQty) + "\n", true);
		file_stream.writeText_continue("Info", "LogSN.txt",
				"LogQty : " + Integer.toString(RespondLog) + "\n", true);
		
		// Both stay 0 when there are no logs, or when clients exist and the frame is too short to
		// hold the starting serial.
		int nowStartLogSN=0;
		int RecordLogSN=0;	
		if( RespondLog!=0 ){
			if(iClientQty==0 || NFC_CMDByte.length >= (TotalLength - 1 + CodeOffSet) ){
				byte[] NeedLogSN = new byte[]{ NFC_CMDByte[TotalLength - 4 + CodeOffSet], NFC_CMDByte[TotalLength - 3 + CodeOffSet], NFC_CMDByte[TotalLength - 2 + CodeOffSet], NFC_CMDByte[TotalLength - 1 + CodeOffSet] };
				nowStartLogSN = (int) String_Byte.BytesToInt(NeedLogSN);
				// RecordLogSN is the serial of the last log in the frame: start 100 with 5 logs
				// gives 104. Record i is later stored as RecordLogSN - RespondLog + i + 1, which
				// gives 100..104.
				RecordLogSN = (int) String_Byte.BytesToInt(NeedLogSN) + RespondLog - 1;
			}
		}
		file_stream.writeText_continue("Info", "LogSN.txt",
				"nowStartLogSN : " + Integer.toString(nowStartLogSN) + "\n", true);
		file_stream.writeText_continue("Info", "LogSN.txt",
				"RecordLogSN : " + Integer.toString(RecordLogSN) + "\n", true);
		
		//Step by step,update sn from log
		byte[] SN_ByteTempNFC = new byte[1];
		long[] EventTime = new long[1];
		byte[] temp4bytes = new byte[4];
		// Events 24, 25 and 26 carry 16 detail bytes after their 6-byte record.
		byte temp_event = 24;
		byte[] Temp_Event = new byte[]{temp_event};
		byte temp_event1 = 25;
		byte[] Temp_Event1 = new byte[]{temp_event1};
		byte temp_event2 = 26;
		byte[] Temp_Event2 = new byte[]{temp_event2};
		byte[] SN_ByteTemp = new byte[]{0};
		long last_ET = 0;
		// tbDeleteList is searched by SN to name records whose SN points at no usable client row.
		String SQL_Delete = "select * from tbDeleteList where DID_Str=? and SN_Str=?";
		
		file_stream.writeText_continue("Info", "LogSN.txt", "Inside LogQty : " + Integer.toString(RespondLog)
		+ "\n", true);		
		file_stream.writeText_continue("Info", "TempSync.txt", "SyncData: " + String_Byte.bytArrayToHex_Split(NFC_CMDByte) + "\n",
				true);	
		if( RespondLog!=0 ){
			int RC2 = 0;
			// Each record is 6 bytes at TotalLength + i*6 + offset: SN byte, event byte, then a
			// 4-byte time in seconds. TotalLength grows by 16 after each detail record, which
			// shifts every later record.
			for (int i = 0; i < RespondLog; i++) {
				SN_ByteTempNFC[0] = NFC_CMDByte[TotalLength + i * 6 + CodeOffSet];
				byte[] Temp_Event_Fuguu = {0, 0, 0, NFC_CMDByte[TotalLength + 1 + i * 6 + CodeOffSet]};			
				// Event code 12 is stored as 1.
				if (Temp_Event_Fuguu[3] == 12)// Fuguu_old
				{
					Temp_Event_Fuguu = new byte[]{0,0,0,1};
				}
				int Log_Event = (int) String_Byte.BytesToInt(Temp_Event_Fuguu);

				// EventTime
				for (int k = 0; k < 4; k++) {

					temp4bytes[k] = NFC_CMDByte[TotalLength + 2 + i * 6 + k + CodeOffSet];
				}
				// Seconds are scaled to milliseconds. A zero time takes the later of the stored
				// newest log time and the previous record's time, so records without a time stay
				// in order.
				EventTime[0] = String_Byte.BytesToInt(temp4bytes) * 1000;
				if (EventTime[0] == 0) {
					if (SN_EventTime > last_ET)
						EventTime[0] = SN_EventTime;
					else
						EventTime[0] = last_ET;
				} else {
					Log_TimeBuilder.append(sDateFormat.format(new Date(
							EventTime[0]))
							+ " ");
				}
				last_ET = EventTime[0];
				
				String NFC_new_FIDStr = String_Byte
						.bytArrayToHex(SN_ByteTempNFC);
				// The client lookup accepts both the SN hex and the same text with 00 in front.
				String NFC_new_FIDStrZero = "00" + NFC_new_FIDStr;
				String RC1_ClientName;
				String code_ClientFID_Temp;
	
				String SQL_CLient = "select * from tbClientList where DID_Str=? and (SN_Str=? or SN_Str= ?)";	
				String[] SQL_Where = new String[3];
				SQL_Where[0] = CopyMK;
				SQL_Where[1] = NFC_new_FIDStr;			
				SQL_Where[2] = NFC_new_FIDStrZero;		
				Client_Cursor = Infos.singleton().W_db_Open("Run", SQL_CLient, SQL_Where,mContext, true, null, "");
				file_stream.writeText_continue("Info", "LogSN.txt", "SN_Str : " + NFC_new_FIDStr + "\n",
						true);
				
				file_stream.writeText_continue("Info", "LogSN.txt", "total_len: " + Integer.toString(TotalLength) +", i: " + Integer.toString(i) + ", CodeOffSet: "+ Integer.toString(CodeOffSet) + "\n",
						true);
						
				Client_Cursor.moveToFirst();
				// Client found: most events take the name from column 8, falling back to column 4,
				// and the FID from column 16. Events 14, 22, 66 and 67 with a non-zero SN look in
				// tbDeleteList first and then in tbClientList by exact SN; with a zero SN both
				// stay empty.
				if (Client_Cursor.getCount() > 0 ) {
					file_stream.writeText_continue("Info", "LogSN.txt", "client_cursor : " + Integer.toString(Client_Cursor.getCount())
									+ "\n", true);
					if (Temp_Event_Fuguu[3] != 14 && Temp_Event_Fuguu[3] != 22
							&& Temp_Event_Fuguu[3] != 66 && Temp_Event_Fuguu[3] != 67) {
						RC1_ClientName = Client_Cursor.getString(8);
						code_ClientFID_Temp = Client_Cursor.getString(16);
						if (RC1_ClientName.equals(""))
							RC1_ClientName = Client_Cursor.getString(4);						
					}
					else if (SN_ByteTempNFC[0] != SN_ByteTemp[0]){
						String Other_Select = SQL_Delete;
						Cursor other_cursor = Infos.singleton().W_db_Open("Run", Other_Select,
								new String[] { CopyMK, NFC_new_FIDStr }, mContext, true, null, "");
						if (other_cursor.getCount() > 0) {
							file_stream.writeText_continue("Info", "LogSN.txt", "1st delete_cursor : " + Integer.toString(other_cursor.getCount())
											+ "\n", true);
							other_cursor.moveToFirst();	
							RC1_ClientName = other_cursor.getString(1);
							code_ClientFID_Temp = other_cursor.getString(4);
							other_cursor.close();
						} else {
							Other_Select = "select * from tbClientList where DID_Str=? and SN_Str=?";
							Cursor client_cursor = Infos.singleton().W_db_Open("Run", Other_Select,
											new String[] { CopyMK, NFC_new_FIDStr }, mContext, true, null, "");
											
							 client_cursor.moveToFirst();					

							if (client_cursor.getCount() > 0) {
								file_stream.writeText_continue("Info", "LogSN.txt", "2nd delete_cursor : " + Integer.toString(client_cursor.getCount())
												+ "\n", true);
								RC1_ClientName = client_cursor.getString(4);
								code_ClientFID_Temp = client_cursor.getString(16);	
							} else {
								RC1_ClientName = "";
								code_ClientFID_Temp = "";
							}
							client_cursor.close();
							
						}
					}else{
						RC1_ClientName = "";
						code_ClientFID_Temp = "";
					}				
				} else {
					// No client with this SN: a non-zero SN is looked up in tbDeleteList and its
					// last row is used, though event 22 keeps an empty name. A zero SN leaves both
					// name and FID empty.
					if (SN_ByteTempNFC[0] != SN_ByteTemp[0]) {
						String Other_Select = SQL_Delete;
						Cursor other_cursor = Infos.singleton().W_db_Open("Run", Other_Select,
										new String[] { CopyMK, NFC_new_FIDStr }, mContext, true, null, "");				
						if (other_cursor.getCount() > 0) {
							other_cursor.moveToLast();
													
							file_stream.writeText_continue("Info", "LogSN.txt", "3rd delete_cursor : " + Integer.toString(other_cursor.getCount())
											+ "\n", true);				
							if (Temp_Event_Fuguu[3] != 22){
								RC1_ClientName = other_cursor.getString(1);			
							} else {
								RC1_ClientName = "";
							}
							
							code_ClientFID_Temp = other_cursor.getString(4);
							other_cursor.close();
						} else {
							RC1_ClientName = "";
							code_ClientFID_Temp = "";
						}
					} else {
						RC1_ClientName = "";
						code_ClientFID_Temp = "";
					}
				}
				Client_Cursor.close();
		
				// Copies the 16 detail bytes after this record and moves TotalLength past them.
				if ((Temp_Event_Fuguu[3] == Temp_Event[0])
						|| (Temp_Event_Fuguu[3] == Temp_Event1[0])
						|| (Temp_Event_Fuguu[3] == Temp_Event2[0])) {
					
					for (int k = 0; k < 16; k++) {
						LogDetailTableNFC[RC2][k] = NFC_CMDByte[TotalLength + 6 + i * 6 + k + CodeOffSet];
					}
					RC2 = RC2 + 1;
					TotalLength = TotalLength + 16;
				}

				// When no FID is known, the SN hex is stored in its place.
				if (code_ClientFID_Temp.equals(""))
					code_ClientFID_Temp = NFC_new_FIDStr;
				// Events 129 and 13 are not stored as logs. The byte cast lets 129 match the
				// signed event byte.
				if (Temp_Event_Fuguu[3] != (byte) 129 && Temp_Event_Fuguu[3] != 13) {
					int newLogSN = RecordLogSN - RespondLog + i + 1;
				
					file_stream.writeText_continue("Info", "LogSN.txt", "LogSN: " + Integer.toString(newLogSN) + "\n",
							true);
				
					// Duplicate guard: a serial already in tbLog_<DID> is skipped, so reading the
					// same frame again adds nothing.
					String LogExistSQL = "select LogSN from tbLog_"+CopyMK+" where LogSN='"+Integer.toString(newLogSN)+"'";
					Cursor LogExistCursor = Infos.singleton().W_db_Open("Run", LogExistSQL, null,mContext, true, null, ""); 
				
					// Only add logs that are not stored yet
					if (LogExistCursor.getCount() == 0)
					{
						LogExistCursor.close();				
						// These event codes are stored without a client name.
						if ((Temp_Event_Fuguu[3] == (byte) 82) || (Temp_Event_Fuguu[3] == (byte) 83)
								|| (Temp_Event_Fuguu[3] == (byte) 84)
								|| (Temp_Event_Fuguu[3] == (byte) 68)
								|| (Temp_Event_Fuguu[3] == (byte) 69)
								|| (Temp_Event_Fuguu[3] == (byte) 70)
								|| (Temp_Event_Fuguu[3] == (byte) 72)
								|| (Temp_Event_Fuguu[3] == (byte) 73))
							RC1_ClientName = "";
						else if ((Temp_Event_Fuguu[3] == (byte) 32) && Temp_Event_Fuguu[3] == 12)
							Temp_Event_Fuguu[3] = 1;
						// NickName here is the value from the last parsed client entry, or empty
						// when no entry was handled.
						Infos.singleton().appendLog(EventTime[0], RC1_ClientName , 
							Log_Event, TempDID,
							code_ClientFID_Temp, newLogSN, NickName, "", "0", "", 0, NFC_new_FIDStr, 
							"tbLog");
					}
				}
			}
			// Publishes the last record's time for callers.
			NowTime[0] = EventTime[0];
		}
		
		ContentValues Update_DB_values = new ContentValues();
		int Input_Battery = 0;
		// Battery level comes from the top two bits of the byte at MimeType.length() + 3, read
		// without the offset: 00 gives 4, 40 gives 3, 80 gives 2 and C0 gives 1. The masked value
		// is cast back to a byte, which is why it is compared with byte constants.
		byte temp_lock_lowBattery2 = (byte) ((NFC_CMDByte[
				GlobalVar.MimeType.length() + 3]) & (0xc0));

		if (temp_lock_lowBattery2 == 0x00)
		{
			Input_Battery = 4;
		} else if (temp_lock_lowBattery2 == (byte) 0x40)
		{
			Input_Battery = 3;
		} else if (temp_lock_lowBattery2 == (byte) 0x80)
		{
			Input_Battery = 2;
		} else if (temp_lock_lowBattery2 == (byte) 0xC0)
		{
			Input_Battery = 1;
		}
		GlobalVar.MK_lowBattery = Input_Battery;
		
		// The device row also gets MimeType, plus OTA_Lock taken from GlobalVar.OTA_Enable.
		Update_DB_values.put("MimeType", GlobalVar.MimeType);
		if (Input_Battery < 5) {
			Update_DB_values.put("LowBattery",
					Integer.toString(Input_Battery));
		}
		/* OTA_LOCK */
		if (GlobalVar.OTA_Enable)
			Update_DB_values.put("OTA_Lock", "1");
		else
			Update_DB_values.put("OTA_Lock", "0");
		Infos.singleton().W_db_Open("Update", "DID_Str=?",
				new String[] {CopyMK}, mContext,
				false, Update_DB_values, "tbDeviceList");
		// PhoneClient is set to 0 when the device has no M, O or P client rows apart from its own
		// 00/0000 rows. This method never sets it to 1.
		String PhoneClient_sql = "select DID_Str from tbClientList where  (IsCard='M' or IsCard='O' or IsCard='P') and (SN_Str<>'00' and SN_Str<>'0000') and DID_Str='"
				+ CopyMK + "'";
		Cursor PhoneClient_cursor = Infos.singleton().W_db_Open("Run",
				PhoneClient_sql, null, mContext, true, null, "");
		if (PhoneClient_cursor.getCount() == 0) {
			ContentValues Phone_values = new ContentValues();
			Phone_values.put("PhoneClient", "0");
			Infos.singleton().W_db_Open("Update", "DID_Str=?",
					new String[] { CopyMK },
					mContext, false, Phone_values, "tbDeviceList");
		}
		
		// GetLogQty adds this frame's log count to the running total kept across calls.
		API_Device_Oriented.GetLogQty = API_Device_Oriented.GetLogQty
				+ RespondLog;
		getAgen.getAgent_time(CopyMK, mContext);
					
		return false;
	}
		
	/**
	 * Older-layout sync. Client entries have 3 flag bytes and no access data, reads use
	 * GlobalVar.OffSet as the caller left it, and database work uses a writable handle from
	 * API_DBHelper. It returns the bytes of the last resolved client name, which is an empty array
	 * when the frame had no logs.
	 */
	public static byte[] Sync_Response_Old(byte[] NFC_CMDByte, byte[] TempDID)
			throws Exception {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss hh");
		StringBuilder Log_TimeBuilder = new StringBuilder();
		String CopyMK = String_Byte.bytArrayToHex(TempDID);

		byte[] GetLogByte = new byte[1];
		GetLogByte[0] = 0;
		byte[] SupLogByte = new byte[1];
		SupLogByte[0] = 5;
		byte[] ProcessByte = new byte[1];
		ProcessByte[0] = 3;

		SQLiteDatabase db = API_DBHelper.getInstance(mContext)
				.getWritableDatabase();
		// Scans the logs of all devices newest first and stops at the first row whose column 1 is
		// not "0", using that value as the time fallback. Setting g to the count ends the loop.
		String WhereClause1 = "SELECT * FROM tbLog order by EventTime Desc";
		Cursor LogCursor = db
				.rawQuery(WhereClause1, null);
		LogCursor.moveToFirst();
		long SN_EventTime = 0;
		for (int g = 0; g < LogCursor.getCount(); g++) {
			if (!LogCursor.getString(1).equals("0")
					&& !LogCursor.getString(1).substring(0, 3).equals("1970")) {
				LogCursor.getString(1);
				SN_EventTime = Long.valueOf(LogCursor.getString(1));
				g = LogCursor.getCount();
			}
			LogCursor.moveToNext();
		}
		// Same header fields as the current layout: the client count at 18 and the log count at
		// 19, after the offset.
		byte byteclientqty = NFC_CMDByte[GlobalVar.OffSet + 18];

		byte[] byteLength = new byte[2];
		byteLength[0] = 0;
		byteLength[1] = NFC_CMDByte[GlobalVar.OffSet + 19];
		int iClientQty = byteclientqty;
		int RespondLog = String_Byte.convertByteToInt(byteLength);
		byte byteNFC_new_FID[] = new byte[1];

		byte byteNFC_Authenication[] = new byte[1];
		byte byte_Satus[] = new byte[1];
		byte[][] LogDetailTableNFC = new byte[RespondLog][16];
		byte byteNFC_new_FID_Length[] = new byte[] { 0 };

		String ListFID_Str[] = new String[16];
		String tempDID_Str = String_Byte.bytArrayToHex(TempDID);
		String tempWhere = "SELECT * FROM tbClientList where DID_Str=? and (SN_Str=? or SN_Str=?)";
		String[] WhereString = new String[3];
		WhereString[0] = tempDID_Str;
		WhereString[1] = "00";
		WhereString[2] = "0000";
		Cursor Client_Cursor = db.rawQuery(tempWhere, WhereString);
		Client_Cursor.moveToFirst();
		new_FID = new byte[16];
		ClientUserNM = new byte[16];
		int CountByte = 0;
		String NickName = "";
		// A negative count skips the loop, because I < iClientQty fails at once.
		if (iClientQty != 0) {
			if (iClientQty > ListFID_Str.length)
				throw new IllegalArgumentException("Invalid client count: " + iClientQty);
			// Each entry holds SN, status and authentication bytes at I*3 + 21 + CountByte +
			// offset. Parsed entries add a 16-byte FID, a length byte and the name, so CountByte
			// grows by 17 + name length, which is 22 for a 5-byte name.
			for (int I = 0; I < iClientQty; I++) {

				byteNFC_new_FID[0] = NFC_CMDByte[I * 3 + 21 + CountByte
						+ GlobalVar.OffSet];
				byte_Satus[0] = NFC_CMDByte[I * 3 + 22 + CountByte
						+ GlobalVar.OffSet];
				byteNFC_Authenication[0] = NFC_CMDByte[I * 3 + 23 + CountByte
						+ GlobalVar.OffSet];
				if (((byte_Satus[0] & 0x40) == 64)
						&& ((byteNFC_Authenication[0] & 0x40) == 64)) {

					for (int n = 0; n < 16; n++) {
						new_FID[n] = NFC_CMDByte[I * 3 + 24 + n + CountByte
								+ GlobalVar.OffSet];
					}
					byteNFC_new_FID_Length[0] = NFC_CMDByte[I * 3 + 40
							+ CountByte + GlobalVar.OffSet];
					if (byteNFC_new_FID_Length[0] < 0
							|| byteNFC_new_FID_Length[0] > ClientUserNM.length)
						throw new IllegalArgumentException("Invalid user name length: "
								+ byteNFC_new_FID_Length[0]);

					// Client user name
					for (int L = 0; L < byteNFC_new_FID_Length[0]; L++) {
						ClientUserNM[L] = NFC_CMDByte[I * 3 + 41 + L
								+ CountByte + GlobalVar.OffSet];
					}
					CountByte += 16;
					CountByte = CountByte + 1 + byteNFC_new_FID_Length[0];
					ListFID_Str[I] = String_Byte.bytArrayToHex(new_FID);

					String NFC_new_FIDStr = String_Byte
							.bytArrayToHex(byteNFC_new_FID);
					Client_Cursor = db.rawQuery(
							"SELECT * FROM tbClientList where DID_Str=? and SN_Str=?",
							new String[] { tempDID_Str, NFC_new_FIDStr });
					Client_Cursor.moveToFirst();

					byte temp_UserName[] = new byte[byteNFC_new_FID_Length[0]];
					for (int c = 0; c < byteNFC_new_FID_Length[0]; c++) {
						temp_UserName[c] = ClientUserNM[c];
					}
					String TempUserName = new String(temp_UserName).trim();

					String FlagCard;
					if (((byteNFC_Authenication[0] & 0x20) == 32))
					{
						FlagCard = "C";
					} else if (((byteNFC_Authenication[0] & 0x08) == 8))
						FlagCard = "P";
					else
						FlagCard = "M";

					// The nickname is looked up by FID across all devices.
					Cursor tempCursor = db.rawQuery(
							"SELECT NickNM, FID_Str FROM tbClientList where FID_Str ='"
									+ ListFID_Str[I] + "'", null);
					if (tempCursor.getCount() > 0) {
						tempCursor.moveToFirst();
						NickName = tempCursor.getString(0);
					} else {
						NickName = "";
					}

					// Authentication bit 0x01 clear removes this SN from tbDeviceList and
					// tbClientList. The name is kept as NickName so the log rows still get one.
					if ((byteNFC_Authenication[0] & 0x01) == 0) {
						db.execSQL("Delete from tbDeviceList where DID_Str='"
								+ CopyMK + "' and SN_Str='" + NFC_new_FIDStr
								+ "'");
						if (NickName.equals(""))
							NickName = TempUserName;
						db.execSQL("Delete from tbClientList where DID_Str='"
								+ CopyMK + "' and SN_Str='" + NFC_new_FIDStr
								+ "'");
					} else if (Client_Cursor.getCount() == 0) {
						// New SN: old rows for it are removed, then the name is made unique before
						// the row is created.
						db.execSQL("Delete from tbDeviceList where DID_Str='"
								+ CopyMK + "' and SN_Str='" + NFC_new_FIDStr
								+ "'");
						db.execSQL("Delete from tbClientList where DID_Str='"
								+ CopyMK + "' and SN_Str='" + NFC_new_FIDStr
								+ "'");
						// A client with the same name gets a numbered suffix
						tempCursor = db
								.rawQuery(
										"SELECT UserName, NickNM FROM tbClientList where (UserName =? or NickNM=?) and DID_Str=?",
										new String[] { TempUserName.trim(),
												TempUserName.trim(), CopyMK });
						tempCursor.moveToFirst();
						// Duplicate name: the count of rows whose name or nickname starts with it
						// sets the suffix, so two matches for Ann give Ann(3). The result then
						// goes through String_Byte.GetByte with 16.
						if (tempCursor.getCount() > 0) {
							String[] matchNameString = { TempUserName.trim() + "%" };
							tempCursor = db
									.rawQuery(
											"SELECT UserName, NickNM FROM tbClientList where (UserName like ? or NickNM like ?) and DID_Str=? order by UserName DESC",
											new String[] { matchNameString[0],
													matchNameString[0], CopyMK });
							tempCursor.moveToFirst();
							if (tempCursor.getCount() > 0) {
								int count = tempCursor.getCount();
								TempUserName = String_Byte.GetByte(
										TempUserName.trim() + "("
												+ Integer.toString(count + 1)
												+ ")", 16);
							}
						}
						GlobalVar.ErrorStatus = "AddNewClient";
						int ComLogSN = Infos.singleton(mContext).getCommSN(CopyMK);
						Infos.singleton().appendClientList(TempDID, "",
								byteNFC_new_FID, TempUserName, "Y", "",
								System.currentTimeMillis(), "", "", "", "",
								"", new_FID, ListFID_Str[I], FlagCard, null,
								null, null, 0, 0, "", "", "", "1", ComLogSN,
								"1", "1", "0", "tbClientList");
						ContentValues testValues = new ContentValues();
						testValues.put("Unread", "1");
						db.update("tbClientList", testValues,
								"DID_Str= ? and (SN_Str='00' or SN_Str='0000')",
								new String[] { CopyMK });
					} else {
						// Known SN: its name and card type are refreshed by SN.
						ContentValues values = new ContentValues();
						values.put("UserName", TempUserName);
						values.put("IsCard", FlagCard);
						db.update("tbClientList", values,
								"DID_Str=? and SN_Str=?", new String[] {
										CopyMK, NFC_new_FIDStr });
					}
					// tbLog rows of this FID, across all devices, take the nickname or the name.
					ContentValues Log_values = new ContentValues();
					if (NickName.equals(""))
						Log_values.put("UserNM", TempUserName);
					else
						Log_values.put("UserNM", NickName);
					db.update("tbLog", Log_values, "FID_Str=?",
							new String[] { ListFID_Str[I] });
					tempCursor.close();
				} else {
					// Entries that fail the 0x40 check clear NickName, so the later log rows do
					// not reuse an earlier client's nickname.
					NickName = "";
				}
			}
		}
		// Both branches give qty*3 + 25 + CountByte: the 21-byte header plus the 4-byte starting
		// serial.
		int TotalLength;
		if (CountByte == 0)
			TotalLength = iClientQty * 3 + 25;
		else
			TotalLength = CountByte + iClientQty * 3 + 21 + 4;

		ContentValues testValues = new ContentValues();
		testValues.put("HideLock", "1");
		db.update("tbDeviceList", testValues, "DID_Str=?",
				new String[] { CopyMK });
		testValues.clear();
		testValues.put("LogSN", "-1");
		db.update("tbLog", testValues, "DID_Str=? and LogSN='-2'",
				new String[] { CopyMK });

		// Device_Response_LogSN is the starting serial plus the log count minus 1. It is kept
		// globally and later written to tbDeviceList.
		if (iClientQty == 0
				|| NFC_CMDByte.length >= (TotalLength - 1 + GlobalVar.OffSet)) {
			byte[] DB_LogSN_Byte = new byte[] {
					NFC_CMDByte[TotalLength - 4 + GlobalVar.OffSet],
					NFC_CMDByte[TotalLength - 3 + GlobalVar.OffSet],
					NFC_CMDByte[TotalLength - 2 + GlobalVar.OffSet],
					NFC_CMDByte[TotalLength - 1 + GlobalVar.OffSet] };
			GlobalVar.Device_Response_LogSN = (int) String_Byte
					.BytesToInt(DB_LogSN_Byte) + RespondLog - 1;
		}

		byte[] SN_ByteTemp = new byte[1];
		long[] EventTime = new long[1];
		byte[] temp4bytes = new byte[4];
		byte temp_event = 24;
		byte[] Temp_Event = new byte[] { temp_event };
		byte temp_event1 = 25;
		byte[] Temp_Event1 = new byte[] { temp_event1 };
		byte temp_event2 = 26;
		byte[] Temp_Event2 = new byte[] { temp_event2 };
		byte[] SN_Zero = new byte[] { 0 };
		
		// The code-lock flag and this device's schedule entry are only used to build the event
		// text for TransferLog_DB.
		boolean xCodeLock = new ParamConvert(MyApp.mContext).IsCodeLock(CopyMK);
		int SubStringIndex = new ParamConvert(MyApp.mContext)
				.getIndexByDID(CopyMK);
		
		String Master_FID_Str = MyApp.getParam.netcode_schedule
		.get(SubStringIndex);

		String RC1_ClientName;
		if (((RespondLog != 0))) {
			Client_Cursor = db.rawQuery(
							"SELECT * FROM tbClientList",null);

			RC1_ClientName = "";
			long last_ET = 0;
			int RC2 = 0;
			// Same 6-byte record layout as the current format, but event 12 is not remapped here.
			for (int i = 0; i < RespondLog; i++) {

				SN_ByteTemp[0] = NFC_CMDByte[TotalLength + i * 6
						+ GlobalVar.OffSet];
				byte[] Temp_Event_Fuguu = {
						0,
						0,
						0,
						NFC_CMDByte[TotalLength + 1 + i * 6 + GlobalVar.OffSet]
				};
				int DeleteLog_Type = (int) String_Byte
						.BytesToInt(Temp_Event_Fuguu);

				// EventTime
				for (int k = 0; k < 4; k++) {

					temp4bytes[k] = NFC_CMDByte[TotalLength + 2 + i * 6 + k
							+ GlobalVar.OffSet];
				}
				EventTime[0] = String_Byte.BytesToInt(temp4bytes) * 1000;
				if (EventTime[0] == 0) {
					if (SN_EventTime > last_ET)
						EventTime[0] = SN_EventTime;
					else
						EventTime[0] = last_ET;
				} else {
					Log_TimeBuilder.append(sDateFormat.format(new Date(
							EventTime[0]))
							+ " ");
				}
				last_ET = EventTime[0];
				// SN
				String NFC_new_FIDStr = String_Byte
						.bytArrayToHex(SN_ByteTemp);
				// Clients are matched here by the exact SN only.
				String Where = "select * from tbClientList where DID_Str=? and SN_Str=?";
				Client_Cursor = db.rawQuery(Where,
						new String[] { tempDID_Str, NFC_new_FIDStr });
				Client_Cursor.moveToFirst();
				int other_number = Client_Cursor.getCount();
				String code_ClientFID_Temp;
				if (other_number > 0) {
					if ((Temp_Event_Fuguu[3] != 14)
							&& (Temp_Event_Fuguu[3] != 22)
							&& (Temp_Event_Fuguu[3] != 66)
							&& (Temp_Event_Fuguu[3] != 67)) {
						RC1_ClientName = Client_Cursor.getString(8);
						code_ClientFID_Temp = Client_Cursor.getString(16);
						if (RC1_ClientName.equals(""))
							RC1_ClientName = Client_Cursor.getString(4);
					} else if (SN_ByteTemp[0] != SN_Zero[0]) {
						String Other_Select = "select * from tbDeleteList where DID_Str=? and SN_Str=?";
						Cursor other_cursor = db.rawQuery(Other_Select,
								new String[] { tempDID_Str, NFC_new_FIDStr });
						other_cursor.moveToFirst();
						if (other_cursor.getCount() > 0) {
							RC1_ClientName = other_cursor.getString(1);
							code_ClientFID_Temp = other_cursor.getString(4);
						} else {
							code_ClientFID_Temp = "";
							RC1_ClientName = "";
						}
					} else {
						RC1_ClientName = "";
						code_ClientFID_Temp = "";
					}
				} else if (SN_ByteTemp[0] != SN_Zero[0]) {
					String Other_Select = "select * from tbDeleteList where DID_Str=? and SN_Str=?";
					Cursor other_cursor = db.rawQuery(
									Other_Select, new String[] {
											tempDID_Str,
											NFC_new_FIDStr });
					if (other_cursor.getCount() > 0) {
						other_cursor.moveToLast();
						if (Temp_Event_Fuguu[3] == 22)
							RC1_ClientName = "";
						else
							RC1_ClientName = other_cursor.getString(1);
						code_ClientFID_Temp = other_cursor.getString(4);
						db.execSQL("select * from tbDeleteList where DID_Str=? and SN_Str=?");
					} else {
						RC1_ClientName = "";
						code_ClientFID_Temp = "";
					}
				} else {
					RC1_ClientName = "";
					code_ClientFID_Temp = "";
				}

				if ((Temp_Event_Fuguu[3] == Temp_Event[0])
						|| (Temp_Event_Fuguu[3] == Temp_Event1[0])
						|| (Temp_Event_Fuguu[3] == Temp_Event2[0])) {
					for (int k = 0; k < 16; k++) {
						LogDetailTableNFC[RC2][k] = NFC_CMDByte[TotalLength
								+ 6 + i * 6 + k + GlobalVar.OffSet];
					}
					RC2 = RC2 + 1;
					TotalLength = TotalLength + 16;
				}

				if (code_ClientFID_Temp.equals(""))
					code_ClientFID_Temp = NFC_new_FIDStr;
				// Event 129 becomes a Reboot line in OtherLog.txt; every other event goes to the
				// log table.
				if (Temp_Event_Fuguu[3] != (byte) 129) {
					// The device's highest stored LogSN decides insertion. Record i gets
					// Device_Response_LogSN - RespondLog + i and is added only if that is higher;
					// with 104 and 5 logs, i = 0..4 gives 99..103.
					String SQL_Max_SN = "select LogSN from tbLog where DID_Str='"
							+ CopyMK
							+ "' order by LogSN DESC limit 1";
					LogCursor = db.rawQuery(SQL_Max_SN, null);

					LogCursor.moveToFirst();
					if (LogCursor.getCount() > 0) {
						if (GlobalVar.Device_Response_LogSN - RespondLog + i > LogCursor.getInt(0)) {
							if ((Temp_Event_Fuguu[3] == 82)
									|| (Temp_Event_Fuguu[3] == 83)
									|| (Temp_Event_Fuguu[3] == 84))
								RC1_ClientName = "";

							Infos.singleton()
									.appendLog(
											EventTime[0],
											RC1_ClientName,
											DeleteLog_Type,
											TempDID,
											code_ClientFID_Temp,
											GlobalVar.Device_Response_LogSN - RespondLog + i,
											NickName, "",
											"0", 
											"", 0, NFC_new_FIDStr,
											"tbLog");
							
							// Join time comes from the device's own row. It is passed to
							// TransferDB with the formatted time and event text, plus the client's
							// columns 4 and 8 when a client row was found.
							String Device_SQL = "select JoinTime from tbClientList where DID_Str=? and (SN_Str='00' or SN_Str='0000')";
							Cursor Device_Cursor = db.rawQuery(Device_SQL,new String[]{tempDID_Str});
							Device_Cursor.moveToFirst();
							String joinTime = MyApp.mSDF.format(new Date(Device_Cursor.getLong(0)));
							Device_Cursor.close();
							
							String Last_Where = "select * from tbLog where DID_Str=? order by SN Desc limit 1 ";
							LogCursor = db.rawQuery(Last_Where, new String[]{tempDID_Str});
							
							String logdata = MyApp.mSDF.format(Long.valueOf(EventTime[0])) + ","
									+ NewShowUI.PrintEvent(DeleteLog_Type, xCodeLock, Master_FID_Str, mContext) + ",";
							
							TransferDB myTranfer = new TransferDB(mContext);
							myTranfer.TransferLog_DB(logdata, GlobalVar.SelectDeviceNM, joinTime,
									other_number > 0 ? Client_Cursor.getString(4) : RC1_ClientName,
									other_number > 0 ? Client_Cursor.getString(8) : "",
									EventTime[0], false);
							file_stream.writeText_continue("Info", "Input.txt",
									"Log:" + RC1_ClientName + "SN_Str:" + NFC_new_FIDStr + ", \n", true);
						}
					} else {
						// With no stored log for the device, each record is appended with LogSN -1
						// and passed to TransferDB the same way.
						Infos.singleton()
								.appendLog(
										EventTime[0],
										RC1_ClientName,
										DeleteLog_Type,
										TempDID,
										code_ClientFID_Temp,
										-1, NickName, "", "0", 
										"", 0, NFC_new_FIDStr,
										"tbLog");
						
						String Device_SQL = "select JoinTime from tbClientList where DID_Str=? and (SN_Str='00' or SN_Str='0000') ";
						Cursor Device_Cursor = db.rawQuery(Device_SQL,new String[]{tempDID_Str});
						Device_Cursor.moveToFirst();
						String joinTime = MyApp.mSDF.format(new Date(Device_Cursor.getLong(0)));
						Device_Cursor.close();
						
						String Last_Where = "select * from tbLog where DID_Str=? order by SN Desc limit 1 ";
						LogCursor = db.rawQuery(Last_Where, new String[]{tempDID_Str});
						
						String logdata = MyApp.mSDF.format(Long.valueOf(EventTime[0])) + ","
								+ NewShowUI.PrintEvent(DeleteLog_Type, xCodeLock, Master_FID_Str, mContext) + ",";
						
						TransferDB myTranfer = new TransferDB(mContext);
						myTranfer.TransferLog_DB(logdata, GlobalVar.SelectDeviceNM, joinTime,
								other_number > 0 ? Client_Cursor.getString(4) : RC1_ClientName,
								other_number > 0 ? Client_Cursor.getString(8) : "",
								EventTime[0], false);
					}
				} else {
					file_stream.writeText_continue("Info", "OtherLog.txt",
							MyApp.mSDF.format(new Date(EventTime[0])) + ", "
							+ GlobalVar.SelectDeviceNM + ", Reboot: \n",
							true);
				}

				NowTime[0] = EventTime[0];
			}


			ContentValues Update_DB_values = new ContentValues();
			// Here the masked value stays an int from 0 to 0xC0, so it is compared with plain
			// constants: clear top bits give 4, both bits set give 1.
			GlobalVar.MK_lowBattery = NFC_CMDByte[
					GlobalVar.MimeType.length() + 3]
					& (0xc0);
			if (GlobalVar.MK_lowBattery == 0x00)
			{
				GlobalVar.MK_lowBattery = 4;
			} else if (GlobalVar.MK_lowBattery == 0x40)
			{
				GlobalVar.MK_lowBattery = 3;
			} else if (GlobalVar.MK_lowBattery == 0x80)
			{
				GlobalVar.MK_lowBattery = 2;
			} else if (GlobalVar.MK_lowBattery == 0xC0)
			{
				GlobalVar.MK_lowBattery = 1;
			}
			if (GlobalVar.MK_lowBattery < 5) {
				Update_DB_values.put("LowBattery",
						Integer.toString(GlobalVar.MK_lowBattery));
			}

			
			// Battery and device LogSN are written only when the frame had logs. Device_DB_LogSN
			// mirrors the same value.
			Update_DB_values.put("LogSN",
					Integer.toString(GlobalVar.Device_Response_LogSN));
			GlobalVar.Device_DB_LogSN = GlobalVar.Device_Response_LogSN;

			db.update("tbDeviceList", Update_DB_values,
					"DID_Str=?",
					new String[] { CopyMK });
			// Keep only the latest 10000 log rows of this device
			String Min_SN = "Delete from tbLog where DID_Str='"
					+ tempDID_Str
					+ "' and LogSN not in (select LogSN from tbLog where DID_Str='"
					+ tempDID_Str + "'order by LogSN Desc limit 10000) ";
			// Runs after the device row update, so the trim uses this call's inserts as well.
			db.execSQL(Min_SN);
		} else {
			RC1_ClientName = "";
		}

		LogCursor.close();
		Client_Cursor.close();
		// getBytes uses the platform default charset. With no logs RC1_ClientName is empty, so an
		// empty array is returned.
		return RC1_ClientName.getBytes();
	}
	
}
