package nfc.api;

import java.util.HashMap;
import java.util.Map;

import nfc.api.general_fun.LogException;

import org.json.JSONException;
import org.json.JSONObject;

public class JSON_Parse {

	private String[] KeyStr;
	public JSON_Parse(String[] KeyStr) {
		this.KeyStr = KeyStr;
	}
	//建立JSON映射表並取出字串
	public Map<String, String> ParseStr(String s) {
		Map<String, String> map;
		map = new HashMap<>();
		// Null or malformed input gives null, not an empty map.
		if (s != null) {
			try {
				JSONObject jsonObject = new JSONObject(s);
				for (int i = 0; i < KeyStr.length; i++) {
					// A missing key throws, which gives null as well.
					String value = jsonObject.getString(KeyStr[i]);
					map.put(KeyStr[i], value);
				}
			}catch (JSONException e) {
				new LogException(e);
				map = null;
			}
		}else
			map = null;
		return map;
	}

}
