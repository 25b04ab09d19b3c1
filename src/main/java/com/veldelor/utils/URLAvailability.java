package com.veldelor.utils;

import java.net.HttpURLConnection;
import java.net.URL;

public class URLAvailability {

	/** Whether the url answers 200 (blocking). */
	public static boolean isConnect(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			boolean ok = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
			conn.disconnect();
			return ok;
		} catch (Exception e) {
			return false;
		}
	}
}
