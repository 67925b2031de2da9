package quaretor.server.backup;

import android.content.Context;

/**
 * A key row of tbPRC_TID (temporary keys and the client's own key) as the restore builds it.
 * Public fields are named like the table's columns; Convert_collect.StoreToDB writes them by
 * name.
 */
public class tbPRC_TID {
	public byte[] DID;
	public byte[] SDID_TID_Key;
	public byte[] RandomKey;
	public byte[] TID_SN;
	public String DID_Str;
	public String SN_Str;
	public String Admin_Client;
	public int RollingNO;
	public byte[] FID;
	public byte[] Credential;

	private Context mContext;

	public tbPRC_TID(Context context) {
		mContext = context;
	}
}
