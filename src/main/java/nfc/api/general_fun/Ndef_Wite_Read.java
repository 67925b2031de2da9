package nfc.api.general_fun;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.IOException;

public class Ndef_Wite_Read {

	/** Sends data to the tag that the intent carries (NfcAdapter.EXTRA_TAG). */
	public static void N_Write(byte[] data, Intent intent) throws IOException {
		Tag myTag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		IsoDep isoDep = IsoDep.get(myTag);
		if (!isoDep.isConnected())
			isoDep.connect();
		isoDep.transceive(data);
	}
}
