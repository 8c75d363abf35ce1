/*
 * Keeps each entry as a JSON string under its URL key in the private "etags" preferences; init
 * must run before the other methods.
 */
package com.welvatro.preload.lib;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The last etag seen for each URL, with the name and mtime it was stored under.
 */
public class Persistence {
	private static SharedPreferences _prefs;

	public static void init(Context ctx) {
		_prefs = ctx.getSharedPreferences("etags", Context.MODE_PRIVATE);
	}

	public static String getETag(String url) {
		try {
			// A URL that was never stored reads as "{}" and yields null, and so does a value that
			// fails to parse.
			return new JSONObject(_prefs.getString(url, "{}")).optString("etag", null);
		} catch (Exception e) {
			return null;
		}
	}

	public static void putETag(String url, String name, long mtime, String etag) {
		try {
			JSONObject entry = new JSONObject();
			entry.put("name", name);
			entry.put("mtime", mtime);
			entry.put("etag", etag);
			// commit writes before it returns.
			_prefs.edit().putString(url, entry.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
