package nfc.api;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;

import nfc.api.general_fun.String_Byte;

/**
 * The app's key material for pairing and IPA. The values ship with the app as hex strings in
 * res/values/sha204.xml and are read from the app's resources when the class is first used, which
 * is after MyApp has set mContext.
 */
public class API_SHA204 {
	/** The app's secret, shared with the lock; it keys the pairing and IPA transport keys. */
	public static byte[] App_Key = String_Byte.HextoByteArray(MyApp.mContext.getString(R.string.sha204_app_key));
	/** Sent in clear in the pair-in and IPA requests. */
	public static byte[] App_Key_Seed = String_Byte.HextoByteArray(MyApp.mContext.getString(R.string.sha204_app_key_seed));
}
