package quaretor.server.backup;

import android.content.Context;

/**
 * A lock parameter row of tbModalParam as the restore builds it. Public fields are named like the
 * table's columns; Convert_collect.StoreToDB writes them by name.
 */
public class tbModalParam {
	public String DID_Str;
	public String CustomerID_Str;
	public String ModalID_Str;
	public byte[] ParamID;
	public String ParamID_Str;
	public String ParamSync;
	public byte[] Value;
	public String Value_Str;

	private Context mContext;

	public tbModalParam(Context context) {
		mContext = context;
	}
}
