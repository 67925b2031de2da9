package quaretor.server.backup;

import android.content.Context;

/**
 * A client's code-lock access right as the restore reads it (the rows are written by
 * AccessRight_4byte). Public fields are named like the table's columns; Convert_collect.StoreToDB
 * writes them by name.
 */
public class tbAccessRight_4byte {
	public String DID_Str;
	public String FID_Str;
	public String AR_Type;
	public String AccessStatus;

	private Context mContext;

	public tbAccessRight_4byte(Context context) {
		mContext = context;
	}
}
