package quaretor.server.backup;

import android.content.Context;

/**
 * A gateway row of tbGatewayList as the restore builds it. Public fields are named like the
 * table's columns; Convert_collect.StoreToDB writes them by name.
 */
public class tbGatewayList {
	public String GatewayID;
	public String DID_Str;
	public String MACID;
	public byte[] APP_MAC_Key;
	public String GatewayModel;
	public String GatewayNM;
	public String Code_Ver;
	public String FW_Ver;
	public String PlainID;
	public String Token;
	public int GW_Rolling;
	public String SSID;

	private Context mContext;

	public tbGatewayList(Context context) {
		mContext = context;
	}
}
