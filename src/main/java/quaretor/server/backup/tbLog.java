package quaretor.server.backup;

import android.content.Context;

/**
 * A lock log row of tbLog as the restore builds it; EventTime in milliseconds. Public fields are
 * named like the table's columns; Convert_collect.StoreToDB writes them by name.
 */
public class tbLog {
	public String EventTime;
	public String UserNM;
	public int Event;
	public byte[] DID;
	public String DID_Str;
	public String FID_Str;
	public int LogSN;
	public String NickNM;
	public String additional_data;
	public String Adjust_Flag;
	public String initiator;

	private Context mContext;

	public tbLog(Context context) {
		mContext = context;
	}
}
