/*
 * Shared HTTP settings: a User-Agent naming preload.lib and LibVersion.version, and download
 * timeouts of 30 s to connect and 60 s to read, with caching off.
 */
package com.welvatro.preload.lib;

import java.net.HttpURLConnection;

public class UrlHelper {
	public static final int CONNECT_TIMEOUT = 30 * 1000;
	public static final int READ_TIMEOUT = 60 * 1000;

	public static void addHeaders(HttpURLConnection connection) {
		connection.setRequestProperty("User-Agent", "preload.lib/" + LibVersion.version);
	}

	public static void configureForDownload(HttpURLConnection connection) {
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setUseCaches(false);
	}
}
