package com.melrato.quaretor.cloud_centric;

import com.melrato.keybutler.ota.api.Base;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.network.Https;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

public class API_Suspend_Client extends Base {

	/**
	 * Sets the client's suspension in the cloud (/api/client/v2/suspend/). "Success", or the status
	 * and the answer ("NOT FOUND ..." for an unknown client, "... You are not the admin" when this
	 * account is not the lock's admin).
	 */
	private String Suspend_Client(String DID_Str, String FID_Str, boolean suspend) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("DID", DID_Str);
		map.put("FID", FID_Str);
		map.put("is_suspended", suspend);
		Https.SimpleHttpResponse rr = post("/api/client/v2/suspend/", Infos.singleton().getToken(), map);
		if (dumpResult(rr, HttpsURLConnection.HTTP_OK) == Result.SUCCESS)
			return "Success";
		if (rr == null)
			return "ConnectFail";
		return rr.statusMessage + " " + rr.data;
	}

	/** Blocks the caller until the request finishes; an exception is logged and yields "". */
	public static String SuspendClient_V2_Post(String DID_Str, String FID_Str, boolean suspend) {
		return API_Blocking.Call(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return new API_Suspend_Client().Suspend_Client(DID_Str, FID_Str, suspend);
			}
		});
	}
}
