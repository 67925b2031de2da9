package quaretor.server.backup;

import android.content.Context;

/**
 * A client row of tbClientList as the restore builds it. Public fields are named like the table's
 * columns; Convert_collect.StoreToDB writes them by name.
 */
public class tbClientList {
	public byte[] DID;
	public String DN;
	public byte[] UserID;
	public String UserName;
	public String Administrator;
	public String Email;
	public String JoinTime;
	public String NickNM;
	public String PIN;
	public String PhoneNM;
	public String ForceEnablePIN;
	public String FPIN_Sync;
	public String SN_Str;
	public String DID_Str;
	public byte[] FID;
	public String FID_Str;
	public String IsCard;
	public byte[] temp_Credential;
	public String NotifyFlag;
	public String DuplicateNM;
	public int AR_TimeStamp;
	public String ClientStatus;
	public String SuspendFlag;
	public String SuspendSync;
	public String AccessSync;
	public String UnRead;
	public String SetEvent;
	public String AR_Type;

	private Context mContext;

	public tbClientList(Context context) {
		mContext = context;
	}
}
