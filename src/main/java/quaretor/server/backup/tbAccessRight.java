package quaretor.server.backup;

import android.content.Context;

/**
 * A client's access right as the restore reads it (the row itself is written by AccessRight).
 * Public fields are named like the table's columns; Convert_collect.StoreToDB writes them by
 * name.
 */
public class tbAccessRight {
	public String DID_Str;
	public String FID_Str;
	public String AccessStatus;

	private Context mContext;

	public tbAccessRight(Context context) {
		mContext = context;
	}
}
