/*
 * Opens HTTP and HTTPS connections to read a resource's size or to download it from a byte offset,
 * and reports whether the device has mobile data or Wi-Fi. openConnection creates the connection,
 * fetchContentLength and openRangeConnection add the timeouts and request details, and partial
 * records whether a range request was honoured.
 */
package com.obteria.media;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpConnector {

	String operatorKey = "NetworkOperator";

	boolean partial = false;

	/**
	 * Both timeouts are in milliseconds, so 100000 is 100 seconds.
	 */
	int connectTimeout = 100000;
	int readTimeout = 100000;

	public long fetchContentLength(String urlStr) throws Exception {
		HttpURLConnection connection = openConnection(urlStr);
		connection.setDoInput(true);
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		// HEAD asks for headers only. getInputStream sends the request, and getContentLength gives
		// -1 when the server sends no usable length.
		connection.setRequestMethod("HEAD");
		connection.getInputStream();
		long contentLength = connection.getContentLength();
		if (connection != null) {
			connection.disconnect();
		}
		return contentLength;
	}

	public boolean isPartial() {
		return this.partial;
	}

	public HttpURLConnection openRangeConnection(String urlStr, long startByte)
			throws Exception {
		URL url = new URL(urlStr);
		HttpURLConnection connection = openConnection(urlStr);
		// An open-ended range: a startByte of 1024 gives bytes=1024-, which means from that byte
		// to the end.
		String byteRange = "bytes=" + startByte + "-";
		connection.setRequestProperty("Range", byteRange);
		connection.setDoInput(true);
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.connect();
		// A 206 response means the server honoured the range. Nothing here sets partial back to
		// false, so once set it stays true for this connector.
		if (connection.getResponseCode() == 206) {
			this.partial = true;
		}
		return connection;
	}

	boolean isConnected(Application app) {
		boolean mobileConnected = this.isMobileDataConnected(app);

		// Mobile data is checked first, and Wi-Fi is checked only when mobile data is down.
		if (mobileConnected) {
			return mobileConnected;
		}

		return this.isWifiConnected(app);
	}

	public HttpURLConnection openConnection(String urlStr) throws Exception {
		URL url = new URL(urlStr);
		HttpURLConnection connection = null;
		if (urlStr.startsWith("https:")) {
			connection = (HttpsURLConnection) url.openConnection();
		} else {
			connection = (HttpURLConnection) url.openConnection();
		}
		return connection;
	}

	boolean isWifiConnected(Application app) {
		boolean connected = false;
		final ConnectivityManager connMgr = (ConnectivityManager) app
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (activeNetwork != null) {
			connected = activeNetwork.isConnected();
		}
		return connected;
	}

	boolean isMobileDataConnected(Application app) {

		boolean mobile = false;
		TelephonyManager tm = (TelephonyManager) app
				.getSystemService(Context.TELEPHONY_SERVICE);
		boolean simAvailable = false;
		if (tm != null) {
			/* - has SIM? */
			int simState = tm.getSimState();
			int networkType = tm.getNetworkType();
			simAvailable = simState != TelephonyManager.SIM_STATE_ABSENT;
			// A SIM that is present must also be READY, with data CONNECTED, so a SIM that is
			// still waiting for its PIN gives false.
			if (simAvailable) {
				int dataState = tm.getDataState();
				mobile = simState == TelephonyManager.SIM_STATE_READY
						&& dataState == TelephonyManager.DATA_CONNECTED;
			}
		}

		return mobile;
	}

}
