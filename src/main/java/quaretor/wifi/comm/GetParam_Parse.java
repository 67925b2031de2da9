package quaretor.wifi.comm;

import android.content.Context;

import com.melrato.keybutler.ota.storage.Infos;

/**
 * The lock's gateway pairing, as the app keeps it (tbGatewayList, one row per gateway and lock).
 */
public class GetParam_Parse {
    private Context mContext;

    public GetParam_Parse(Context context) {
        mContext = context;
    }

    /**
     * Forgets which gateways the lock was paired with (the lock is being deleted).
     */
    public void LockPairedByOther_Info_Gateway(String DID) {
        Infos.singleton(mContext).W_db_Open("Delete", "delete from tbGatewayList where DID_Str= ?", new String[]{DID}, mContext, false, null, "");
    }
}
