/*
 * Reports whether the device has an active network that is connected, using the system
 * ConnectivityManager.
 */
package com.melrato.keybutler.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkInfos {
    /**
     * True when a network is connected. Needs ACCESS_NETWORK_STATE.
     */
    public static boolean hasNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, which the next line counts as
        // no network.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
