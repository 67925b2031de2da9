package quaretor.server.backup;

import android.content.Context;

/**
 * A row of tbWifi_Request; the restore leaves the table empty. Public fields are named like the
 * table's columns; Convert_collect.StoreToDB writes them by name.
 */
public class tbWifi_Request {

	private Context mContext;

	public tbWifi_Request(Context context) {
		mContext = context;
	}
}
