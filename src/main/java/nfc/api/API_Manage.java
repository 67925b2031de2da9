package nfc.api;

import android.content.Context;
import android.nfc.tech.IsoDep;

import java.io.IOException;

/**
 * The authentication of locks before protocol 08, and the IPA of a phone that is not the lock's
 * admin.
 */
public class API_Manage {

	/**
	 * Sends the auth request and returns the lock's reply: all paired locks while
	 * IdoDep_Interface.FirstTime is set, else the lock DID asked for.
	 */
	public static byte[] SendAuthenticate(IsoDep myCard, boolean ManyDID, byte[] DID, Context mContext) throws Exception {
		return IdoDep_Interface.Auth_Out(myCard, ManyDID, DID, mContext);
	}

	/** The IPA of a client phone: "IPA_Finish" when it joined, otherwise the IPA's status. */
	public static String API_Client_IPA(byte[] DID, byte[] IPA_Response, Context mContext) throws IOException {
		String Status = IPAProcess.Client_IPAPro(DID, IPA_Response, mContext);
		return Status.equals("OK") ? "IPA_Finish" : Status;
	}
}
