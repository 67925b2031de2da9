package quaretor.server.backup;

import android.content.ContentValues;
import android.content.Context;

import com.melrato.keybutler.ota.storage.Infos;

/**
 * The local marks of changes that still have to reach a lock or the cloud.
 */
public class db_backup {
	private Context mContext;

	public db_backup(Context context) {
		mContext = context;
	}

	/**
	 * Clears the "update to send" mark (tbPRC_TID.UpdateFlag) of every key row when all is true,
	 * else of the row whose SN is id, so that rows a restore wrote are not taken for local edits.
	 */
	public void ClearUpdateFlag(boolean all, int id) {
		ContentValues values = new ContentValues();
		values.put("UpdateFlag", "");
		if (all) {
			Infos.singleton(mContext).W_db_Open("Update", "", null, mContext, false, values, "tbPRC_TID");
		} else {
			Infos.singleton(mContext).W_db_Open("Update", "SN=?", new String[]{Integer.toString(id)}, mContext, false, values, "tbPRC_TID");
		}
	}
}
