/*
 * Fetches, verifies, caches and serves a JSON configuration. init applies any cached copy from
 * config.json in the app's files directory, then starts a background thread whose Looper handler
 * runs every network reload. reloadConfig posts a request to that handler, and a signed response
 * that verifies goes through processConfigEnvelope into setConfig, which replaces the shared
 * static JSON objects and notifies the listener. The getters read those statics, checking the
 * campaign object before the global config. Requests are throttled by a persisted last-request
 * time and a randomized next-reload time, and failed fetches queue a delayed retry message on the
 * same handler.
 */
package com.welvatro.preload.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welvatro.common.lib.SystemConfig;
import com.welvatro.lib.TimeSync;
import com.welvatro.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.net.URLEncoder;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class Config 
{
	public static final String LOG_ID = "Config";
	
	private static Context _ctx;
	/**
	 * Handler bound to the background thread's Looper; it is null before that thread runs and
	 * after killThread, and reloadConfig does nothing while it is null.
	 */
	private static Handler _bgHandler;
	private static String _baseUrl;
	private static String _etag;
	private static SharedPreferences _prefs;
	private static long _mtime;
	private static boolean _configReady = false;
	private static ConfigListener _listener;
	private static Thread _bgThread;
	private static File _configFile;
	private static File _filesDir;
	private static JSONObject _config = new JSONObject();
	private static JSONObject _campaign = new JSONObject();
	/**
	 * Earliest TimeSync time for the next reload; 0 means no limit, and it is set only after a
	 * saved fetch or a 304.
	 */
	private static long _configNextReloadTime = 0;
	/**
	 * Device-clock time of the last request, persisted under _config_last_request; -1 means none,
	 * and 0 lets the next request pass the minimum-gap check.
	 */
	private static long _configLastRequestDeviceTime = -1;
	private static Random _random = new Random();
	private final static int RETRY_MESSAGE_CODE = 101;
	
	public static boolean isReady() { return _configReady; }
	
	
	
	/**
	 * Minimum gap between two requests: 60000 ms when the /mnt/sdcard/DASHBOARD marker file
	 * exists, otherwise 5000 ms.
	 */
	private static long configMinRequestPeriod(){
		try {
			File f = new File("/mnt/sdcard/DASHBOARD");
			if (f.exists()){
				return 60000;
			}
		} catch (Exception e) { }
		long ms = Config.getLong("requestMinDelay", 5*60) ;
		ms = 5000;
		return  ms;
	}
	
	/**
	 * Picks the delay until the next reload, in ms. The marker file forces 60000. Otherwise, with
	 * reloadPeriodMin 600 and reloadPeriodMax 1200 (seconds), the result is 1000 × (600 + a random
	 * 0..599), so 600000 to 1199000 ms. When max is not above min, min alone is used; when either
	 * is unset, reloadPeriod seconds is used. The result is clamped to between 5 minutes and 2
	 * days, so a missing setting gives 5 minutes.
	 */
	private static long configReloadPeriod() {
		try {
			File f = new File("/mnt/sdcard/DASHBOARD");
			if (f.exists()){
				return 60000;
			}
		} catch (Exception e) { }

		int reloadPeriodMin = Config.getInt("reloadPeriodMin") ;
		int reloadPeriodMax = Config.getInt("reloadPeriodMax") ;
		long ms = 0;
		if (reloadPeriodMin > 0 && reloadPeriodMax > 0) {
			ms = 1000L * (reloadPeriodMin + (reloadPeriodMax > reloadPeriodMin ? _random.nextInt(reloadPeriodMax - reloadPeriodMin) : 0));
		}
		if (ms == 0)
			ms = 1000 * Config.getLong("reloadPeriod");
		if (ms >= 1000 * 60 * 60 * 24 * 2)
			ms = 1000 * 60 * 60 * 24 * 2;
		if (ms <= 1000 * 60 * 5)
			ms = 1000 * 60 * 5;
		return ms;
	}
	
	public static String encode(String x)
	{
		try {
			return URLEncoder.encode(x, "UTF-8");
		}
		catch (Exception e) {
			return "-";
		}
	}
	
	/**
	 * Builds the per-device URL from the package id, the URL-encoded product, model and OS
	 * release, and the device id. It returns null when no base URL is set, which makes
	 * reloadConfig and the ETag helpers skip their work.
	 */
	public static String getUrl()
	{
		if (_baseUrl == null || _baseUrl.equals(""))
			return null;
		return _baseUrl + SystemConfig.packageId + "/14/" + encode(Build.PRODUCT) + "/" + encode(Build.MODEL) + "/"  + encode(Build.VERSION.RELEASE) + "/" + SystemConfig.deviceId + "/config.json";
	}
	
	/**
	 * Loads the cached config synchronously before starting the thread, so getters already have
	 * values when init returns if a cache exists.
	 */
	public static void init(Context ctx, ConfigListener l)
	{
		_listener = l;
		_ctx = ctx;
		_baseUrl = "http://config-host.example/vzw/stub/v10/";
		_filesDir = ctx.getFilesDir();
		_configFile = new File(_filesDir, "config.json");

		// Stops any previous background looper so repeated init calls don't leave two threads
		// issuing reloads.
		killThread();
		_bgThread = new Thread(new Runnable() {
			public void run()
			{
				Looper.prepare();
				_bgHandler = new Handler() {
					public void handleMessage(Message msg)
					{
						try {
							Log.i(LOG_ID, "handleMessage: " + msg.toString());
							if (msg.what == RETRY_MESSAGE_CODE) {
								Config.reloadConfig();
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				// Runs only after _bgHandler is assigned, since reloadConfig returns early without
				// it; this is the first reload after startup.
				reloadConfig();
				Looper.loop();
				Log.i(LOG_ID, "bgThread ending");
			}
		});

		
		try {
			loadSavedConfig();
		}
		catch (Exception e) {
			Log.e(LOG_ID, e.toString());
		}
		
		// restores the time of the last config request, used to suppress requests made too soon
		try {
			_prefs = _ctx.getSharedPreferences("config2", Context.MODE_PRIVATE);
			_configLastRequestDeviceTime = _prefs.getLong("_config_last_request", -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		_bgThread.start();
	}
	
	/**
	 * Posts the quit so it runs on the background thread itself, after work already queued there.
	 * The fields are cleared at once, so later reloadConfig calls are ignored until init runs
	 * again.
	 */
	public static void killThread()
	{
		if (_bgHandler != null) {
			Log.i(LOG_ID, "killThread");
			_bgHandler.post(new Runnable() {
				public void run()
				{
					Looper.myLooper().quit();
				}
			});
			_bgHandler = null;
			_bgThread = null;
		}
	}
	
	/**
	 * The cache file holds one object keyed by savedConfigKey, so a copy written under another
	 * library version is ignored. The cached envelope is verified like a network one but is not
	 * written back.
	 */
	public static void loadSavedConfig()
	{
		try {
			JSONObject _savedConfig = JSONLoader.loadFromFile(_configFile);
			if (_savedConfig != null) {
				String key = savedConfigKey();
				if (_savedConfig.has(key)) {
					Log.i(LOG_ID, "using cached config, key " + key);
					processConfigEnvelope(new JSONLoader.Response(_savedConfig.getJSONObject(key)), false);
				}
				else {
					Log.i(LOG_ID, "cached config exists, but nothing for key " + key);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both lookup objects receive the same object, so campaign-first and global lookups see
	 * identical data after an update.
	 */
	public static void setConfig(JSONObject config)
	{
		_config = config;
		_campaign = config;
		_configReady = true;
		if (_listener != null)
			_listener.onUpdate();
	}
	
	/**
	 * Records the ETag and mtime through Persistence, keyed by the current URL; nothing is
	 * recorded when there is no URL.
	 */
	public static void setConfig(JSONObject config, String etag, long mtime)
	{
		_etag = etag;
		_mtime = mtime;
		setConfig(config);
		String url = Config.getUrl();
		if (url != null)
			Persistence.putETag(url, "config.json", _mtime, etag);
	}
	
	public static void setNextConfigReloadTime()
	{
		long now = TimeSync.currentTimeMillis();
		long delta = configReloadPeriod();
		_configNextReloadTime = now + delta;
		Log.i(LOG_ID, "_configNextReloadTime = " + _configNextReloadTime + ", = +" + (delta / 1000) + "s");
	}
	
	/**
	 * Queues one fetch on the background handler; the throttling checks run when the task
	 * executes, not when it is queued.
	 */
	public static void reloadConfig()
	{
		if (_bgHandler == null) {
			Log.i(LOG_ID, "reloadConfig(): bgHandler not ready yet");
			return;
		}
		Log.i(LOG_ID, "** queuing config load, lastRefresh = " + _configLastRequestDeviceTime);
		final String url = getUrl();
		if (url == null)
			return;
		_bgHandler.post(new Runnable() {
			public void run()
			{
				long now = TimeSync.currentTimeMillis();
				// Uses the device clock, matching the stored time. A negative delta, from a clock
				// set back, does not block the request, and with no stored time (-1) the delta is
				// large and passes.
				long delta = System.currentTimeMillis() - _configLastRequestDeviceTime;
				long minimumDelta = configMinRequestPeriod();
				if (delta >= 0 && delta < minimumDelta) {
					Log.i(LOG_ID, "** NOT loading config, previous request < " + minimumDelta + "");
					return;
				}			
				// Compared against TimeSync time, unlike the minimum-gap check above.
				if (_configNextReloadTime > 0 && _configNextReloadTime > now) {
					Log.i(LOG_ID, "** not reloading config until: " + _configNextReloadTime + ", to go: " + ((_configNextReloadTime - now) / 1000) + "s");
					return;
				}
				try {
					// Recorded and persisted before the fetch, so a slow or failing request still
					// counts toward the minimum gap.
					_configLastRequestDeviceTime = System.currentTimeMillis();
					SharedPreferences.Editor e = _prefs.edit();
					e.putLong("_config_last_request", _configLastRequestDeviceTime);
					e.commit();
				} catch (Exception e) { e.printStackTrace(); }
				Log.i(LOG_ID, "** loading config **: t = " + now);
				JSONLoader.Response r = JSONLoader.loadFromUrl(url);
				if (r != null) {
					switch (r.statusCode) {
					case 200:
						if (r.obj != null) {
							Log.i(LOG_ID, "config.json --> HTTP " + r.statusCode);
							processConfigEnvelope(r, true);
							break;
						} else {
							Log.w(LOG_ID, "config.json --> HTTP " + r.statusCode);
							// Removing pending retries first keeps at most one retry queued. The
							// 65 s delay exceeds the 5000 ms gap, and dashboard mode zeroes the
							// last request time so its 5 s retry passes the 60000 ms gap.
							_bgHandler.removeMessages(RETRY_MESSAGE_CODE);
							File f = new File("/mnt/sdcard/DASHBOARD");
							if (f.exists()){
								_configLastRequestDeviceTime = 0;//lets the retry pass the minimum request delay in dashboard mode
								_bgHandler.sendEmptyMessageDelayed(RETRY_MESSAGE_CODE, 5000);
							}else
								_bgHandler.sendEmptyMessageDelayed(RETRY_MESSAGE_CODE, 65000);
						}
						break;
					case 304:
						Log.i(LOG_ID, "config.json --> HTTP " + r.statusCode);
						// A 304 keeps the current config but still schedules the next reload and
						// notifies the listener.
						setNextConfigReloadTime();
						if (_listener != null)
							_listener.onUpdate();
						break;
					default:
						Log.w(LOG_ID, "config.json --> HTTP " + r.statusCode);
						_bgHandler.removeMessages(RETRY_MESSAGE_CODE);
						File f = new File("/mnt/sdcard/DASHBOARD");
						if (f.exists()){
							_configLastRequestDeviceTime = 0;//lets the retry pass the minimum request delay in dashboard mode
							_bgHandler.sendEmptyMessageDelayed(RETRY_MESSAGE_CODE, 5000);
						}else
							_bgHandler.sendEmptyMessageDelayed(RETRY_MESSAGE_CODE, 65000);
						break;
					}
				} else {
					Log.i(LOG_ID, "config.json --> null (no network?)");
					// Reports an error only when no config has been applied yet, from cache or
					// network. A failure after that keeps the current config, and no retry is
					// queued on this path.
					if (!_configReady) {
						if (_listener != null)
							_listener.onError();
						if (_ctx instanceof Activity) {
							AlertDialog alertDialog = new AlertDialog.Builder(_ctx).create();
							alertDialog.setTitle("Error");
							alertDialog.setMessage(_ctx.getString(R.string.network_error_message));
							alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Try Again", new DialogInterface.OnClickListener() {

					            public void onClick(DialogInterface dialog, int which) {
				                    dialog.dismiss();
				                    // Schedules a restart in 3000 ms and then ends the process, so
				                    // startup, including init, runs again.
				                    MiscHelper.restartSoon(_ctx, 3000);
				                    System.exit(0);
					            }
					        });
							alertDialog.show();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Adds certificates to the response before verifying it. On a mismatch nothing is stored or
	 * applied, and no retry is queued here. When save is true the raw envelope is written rather
	 * than the extracted config, so the cached copy is verified again on load. The next reload
	 * time is set only after a successful write.
	 */
	public static void processConfigEnvelope(JSONLoader.Response r, boolean save)
	{
		r.addCertificates();
		if (r.verify()) {
			JSONObject config = r.getJSONObject();
			if (config != null) {
				if (save) {
					try {
						JSONObject blob = new JSONObject();
						blob.put(savedConfigKey(), r.obj);
						FileWriter fw = new FileWriter(_configFile);
						try {
							fw.write(blob.toString());
						} finally {
							fw.close();
						}
						setNextConfigReloadTime();
					}
					catch (Exception e) {
						Log.e(LOG_ID, "error saving config.json: " + e.toString());
						e.printStackTrace();
					}
				}
				setConfig(config, r.etag, r.mtime);
			}
		}
		else {
			Log.w(LOG_ID, "config.json --> SIGNATURE MISMATCH, will try again later");
		}
	}
					
	/**
	 * A null argument reuses the ETag from the last setConfig; nothing is written without both an
	 * ETag and a URL.
	 */
	public static void writeETag(String etag)
	{
		final String url = getUrl();
		if (etag == null)
			etag = _etag;
		if (etag != null && url != null) {
			Persistence.putETag(url, "config.json", _mtime, etag);
		}
	}
	
	/**
	 * Stores an empty ETag with mtime 0 and resets the persisted last-request time to -1; the
	 * in-memory time used by reloadConfig keeps its value.
	 */
	public static void clearETag()
	{
		final String url = getUrl();
		if (url != null) {
			try { Persistence.putETag(url, "config.json", 0, ""); } catch (Exception e) { e.printStackTrace(); }
			try {
				SharedPreferences.Editor e = _prefs.edit();
				e.putLong("_config_last_request", -1);
				e.commit();
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
	
	public static JSONObject oldConfig()
	{
		Log.w(LOG_ID, "*** oldConfig() is deprecated ***");
		return _config;
	}
	
	public interface ConfigListener
	{
		public void onUpdate();
		public void onError();
	}
	
	public static JSONObject getGlobalObject(String key)
	{
		return _config.optJSONObject(key);
	}

	public static JSONArray getGlobalArray(String key)
	{
		return _config.optJSONArray(key);
	}

	public static JSONObject getPackageMap()
	{
		return _config.optJSONObject("package_map");
	}

	/**
	 * Campaign values win over global ones; the global config is read only when the campaign lacks
	 * the key or holds another type.
	 */
	public static JSONObject getObject(String key)
	{
		JSONObject obj = _campaign.optJSONObject(key);
		if (obj == null)
			obj = _config.optJSONObject(key);
		return obj;
	}

	public static JSONArray getArray(String key)
	{
		JSONArray arr = _campaign.optJSONArray(key);
		if (arr == null)
			arr = _config.optJSONArray(key);
		return arr;
	}

	public static int getInt(String key, int defaultVal)
	{
		// The global value, or the default, is computed first and passed as the fallback for the
		// campaign lookup.
		int val = _campaign.optInt(key, _config.optInt(key, defaultVal));
		return val;
	}

	public static int getInt(String key)
	{
		return getInt(key, 0);
	}
	
	public static long getLong(String key, long defaultVal)
	{
		long val = _campaign.optLong(key, _config.optLong(key, defaultVal));
		return val;
	}

	public static long getLong(String key)
	{
		return getLong(key, 0);
	}
	
	public static boolean getBoolean(String key, boolean defaultVal)
	{
		boolean val = _campaign.optBoolean(key, _config.optBoolean(key, defaultVal));
		return val;
	}

	public static boolean getBoolean(String key)
	{
		return getBoolean(key, false);
	}

	public static String getString(String key, String defaultVal)
	{
		String val = _campaign.optString(key, _config.optString(key, defaultVal));
		return val;
	}

	public static String getString(String key)
	{
		return getString(key, null);
	}

	/**
	 * Reads only the global config, without the campaign override.
	 */
	public static boolean isDebugMode() {
		return _config.optBoolean("debug", false);
	}
	
	/**
	 * Keys the cache by library version, so a cache written by another version is not applied.
	 */
	public static String savedConfigKey() {
		return LibVersion.version;
	}
}
