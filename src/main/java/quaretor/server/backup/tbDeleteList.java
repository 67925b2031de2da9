package quaretor.server.backup;

import android.content.Context;

/**
 * An account row of tbDeleteList (the known client accounts) as the restore builds it. Public
 * fields are named like the table's columns; Convert_collect.StoreToDB writes them by name.
 */
public class tbDeleteList {
	public String UserName;
	public String DID_Str;
	public String NickNM;
	public String FID_Str;
	public String DelEmail;
	public String ClientType;

	private Context mContext;

	public tbDeleteList(Context context) {
		mContext = context;
	}
}
