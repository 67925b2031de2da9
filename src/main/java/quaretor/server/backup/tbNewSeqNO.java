package quaretor.server.backup;

import android.content.Context;

/**
 * A row of tbNewSeqNO (a lock's sequence numbers) as the restore builds it. Public fields are
 * named like the table's columns; Convert_collect.StoreToDB writes them by name.
 */
public class tbNewSeqNO {
	public String DID_Str;
	public int SeqNO;
	public int RollingNO;
	public int AR_TimeStamp;

	private Context mContext;

	public tbNewSeqNO(Context context) {
		mContext = context;
	}
}
