package com.melrato.quaretor.cloud_centric;

import com.melrato.keybutler.ota.api.Base;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.network.Https;

import java.util.HashMap;
import java.util.Map;

import nfc.api.general_fun.LogShow;

public class API_ReportServer extends Base {

	// Tells the server that this phone has seen the client change "type" (update, suspend,
	// restore or delete) made at timeMillis, so that the client no longer waits for it.
	private void ReportServer(String DID_Str, String FID_Str, String type, long timeMillis) {
		Map<String, Object> map = new HashMap<>();
		map.put("DID", DID_Str);
		map.put("FID", FID_Str);
		map.put("type", type);
		map.put("modified_in_millis", timeMillis);
		Https.SimpleHttpResponse rr = post("/api/backup/bpsclient/report/", Infos.singleton().getToken(), map);
		LogShow.Log_Show("**ServerLog**Report", type + " " + (rr == null ? "no answer" : rr.statusMessage));
	}

	static public class ReportServer_V2_Post implements Runnable {
		final private String DID_Str, FID_Str, type;
		final private long timeMillis;

		public ReportServer_V2_Post(String DID_Str, String FID_Str, String type, long timeMillis) {
			this.DID_Str = DID_Str;
			this.FID_Str = FID_Str;
			this.type = type;
			this.timeMillis = timeMillis;
		}

		/**
		 * Returns at once; the report goes out on a new thread and its answer is not used.
		 */
		public void run() {
			new Thread() {
				@Override
				public void run() {
					new API_ReportServer().ReportServer(DID_Str, FID_Str, type, timeMillis);
				}
			}.start();
		}
	}
}
