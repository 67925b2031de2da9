/*
 * Counts the lock's tbPRC_TID rows through Infos to tell whether any TIDs are stored for it.
 */
package nfc.api;

import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;

public class API_PRC_Prepare {

	/** TIDs of the lock are stored (tbPRC_TID). */
	public static boolean Has_TID(String DID_Str, Context mContext) {
		Cursor c = Infos.singleton(mContext).W_db_Open("Run", "SELECT COUNT(*) FROM tbPRC_TID WHERE DID_Str=?", new String[] { DID_Str }, mContext, true, null, "");
		// A zero count, or a cursor with no row, gives false.
		boolean has = c.moveToFirst() && c.getInt(0) > 0;
		c.close();
		return has;
	}
}
