package com.melrato.quaretor.cloud_centric;

import com.melrato.keybutler.ota.api.Base;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.network.Https;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

public class API_Update_Client extends Base {

	/**
	 * Posts the client's access right to /api/client/v2/. "Success" when the cloud took it (OK or
	 * CREATED), "CONFLICT" when the client is another admin's, else the status and the answer.
	 */
	private String Update_Client(Data_Add_Client.Add_Client_V2_Data data, String vendor) {
		Map<String, Object> ar = new HashMap<String, Object>();
		ar.put("mode", data.AR_Data_PK.mode);
		ar.put("count", data.AR_Data_PK.count);
		ar.put("start", data.AR_Data_PK.start);
		ar.put("end", data.AR_Data_PK.end);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("DID", data.DID_Str);
		map.put("FID", data.FID_Str);
		map.put("vendor", vendor);
		map.put("access_right", ar);
		return Post_Client(map);
	}

	/**
	 * Sends the new client FID_Str its credential for the lock (as Pass_to_Message builds it)
	 * through /api/client/v2/, under the names its restore reads back from the client's record:
	 * DID_FID_SN (the TID's serial), DID_TID_Key, enc_access_right, dec_access_right and type. Her
	 * DID_FID_Key stays: a new client's record has none, so she registers on the lock with its TID;
	 * a registered client keeps the key the lock gave her and updates her right there with it.
	 */
	private String Send_Credential(String FID_Str, Credential credential) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("DID", credential.DID);
		map.put("FID", FID_Str);
		map.put("DID_FID_SN", credential.DID_TID_SN);
		map.put("DID_TID_Key", credential.S2_DID_TID_Key);
		map.put("enc_access_right", credential.enc_access_right);
		map.put("dec_access_right", credential.dec_access_right);
		map.put("type", credential.client_type);
		return Post_Client(map);
	}

	private String Post_Client(Map<String, Object> map) {
		Https.SimpleHttpResponse rr = post("/api/client/v2/", Infos.singleton().getToken(), map);
		if (dumpResult(rr, HttpsURLConnection.HTTP_OK) == Result.SUCCESS
				|| dumpResult(rr, HttpsURLConnection.HTTP_CREATED) == Result.SUCCESS)
			return "Success";
		if (rr == null)
			return "ConnectFail";
		if (rr.statusCode == 409)
			return "CONFLICT";
		return rr.statusMessage + " " + rr.data;
	}

	/** Blocks the caller until the request finishes; an exception is logged and yields "". */
	public static String SendCredential_V2_Post(final String FID_Str, final Credential credential) {
		return API_Blocking.Call(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return new API_Update_Client().Send_Credential(FID_Str, credential);
			}
		});
	}

	/** Blocks the caller until the request finishes; an exception is logged and yields "". */
	public static String AddClient_V2_Post(Data_Add_Client.Add_Client_V2_Data data, String vendor) {
		return API_Blocking.Call(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return new API_Update_Client().Update_Client(data, vendor);
			}
		});
	}
}
