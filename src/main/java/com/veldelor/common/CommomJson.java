package com.veldelor.common;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CommomJson {

	/** A flat JSON object as a map; nested values are kept as their JSON text. */
	public static Map<String, String> jsonToMap(String json) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			JSONObject obj = new JSONObject(json);
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, obj.get(key).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
}
