/*
 * Loads JSON documents from http(s) or file: URLs into Response objects and stamps each parsed
 * object with "__etag", "__mtime" and "__ltime" entries. For HTTP, an etag stored by Persistence
 * under the URL is sent as If-None-Match, and a 304 reply marks the response unmodified. For
 * files, a CRC of the content serves as the etag. Callers can load synchronously, or through
 * DownloadTask, which loads off the main thread and hands the result to a Callback. Response can
 * register certificates from its "certs" array, check "sigs" with Verifier, and unwrap a base64 or
 * gzip "payload".
 */
package com.welvatro.preload.lib;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;

import com.welvatro.lib.TimeSync;
import com.welvatro.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringBufferInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONLoader {
	private static final String LOG_ID = "JSONLoader";
	
	/**
	 * Base directory for file: URLs; it is static, so every load shares it, and it is set through
	 * setFilesDir.
	 */
	public static File _filesDir;
	
	public static void setFilesDir(File filesDir) {
		_filesDir = filesDir;
	}
	
	/**
	 * Receives the result on the main thread once DownloadTask finishes; resp is null when loading
	 * threw before any Response was built, for example on a malformed URL.
	 */
	public static interface Callback {
		public void onJSONLoaderFetchComplete(String url, Response resp);
	}

	/**
	 * statusCode defaults to 200; unmodified is set for a 304 or an unchanged file; obj stays null
	 * when nothing was parsed.
	 */
	public static class Response {
		public JSONObject obj;
		public String raw;
		public String etag;
		public long mtime;
		public boolean unmodified;
		public int statusCode = 200;
		
		public Response(int statusCode) {
			this.statusCode = statusCode;
		}
		
		public Response(JSONObject obj) {
			this.obj = obj;
		}
		
		/**
		 * Decodes each base64 string in "certs" and adds it to Verifier; an exception stops the
		 * remaining certificates and is only printed.
		 */
		public void addCertificates() {
			if(obj instanceof JSONObject) {
				try {
					JSONArray certs = obj.optJSONArray("certs");
					if(certs != null) { 
						for(int i=0; i<certs.length(); i++) {
			    			Verifier.inst.addCertificate(Verifier.certificateFromBase64(certs.getString(i)));
						}
					}
				} catch (Exception e) { e.printStackTrace(); }
			}
		}

		public boolean verify() {
			return verify(null);
		}

		/**
		 * Passes outright when Verifier has no signers. Otherwise it tries "payload", then
		 * "payload_gzip", against "sigs", and last the raw text against jsonCerts. An exception
		 * keeps whatever result was reached before it.
		 */
		public boolean verify(JSONArray jsonCerts) {
			boolean result = Verifier.inst.countSigners() <= 0;
			try {
				if(!result) {
					JSONArray sigs = obj.optJSONArray("sigs");
					String payload = obj.optString("payload", null);
					String payload_gzip = obj.optString("payload_gzip", null);
					if((payload != null && sigs != null && Verifier.inst.verify(payload, sigs)) ||
					   (payload_gzip != null && sigs != null && Verifier.inst.verify(payload_gzip, sigs))) {
						result = true;
					}		
					
					if(!result && jsonCerts != null) {
						if(Verifier.inst.verify(raw, jsonCerts)) {
							result = true;
						}						
					}
				}
			} catch (Exception e) { e.printStackTrace(); }
			
			return result;
		}
		/**
		 * Returns the inner object decoded from "payload" (base64) or "payload_gzip" (base64 of
		 * gzip), preferring "payload" when both exist. Without either it returns obj itself, and
		 * it returns null when obj is null or decoding fails.
		 */
		public JSONObject getJSONObject( ) {
			try {
				if(obj instanceof JSONObject) {
					String payload = obj.optString("payload", null);
					String payload_gzip = obj.optString("payload_gzip", null);
					if(payload != null) {
						// The decoded bytes become text in the platform default charset.
						String decoded = new String(Base64.decode(payload, Base64.DEFAULT));
						Log.i(LOG_ID, "getJSONObject payload: "+decoded);
						return new JSONObject(decoded);
					} else if(payload_gzip != null) {
						GZIPInputStream gz = new GZIPInputStream(new Base64InputStream(new StringBufferInputStream(payload_gzip), Base64.DEFAULT));
						// bytes are decoded once, whole, so that no character is split between reads
						ByteArrayOutputStream strOut = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						int bytesRead;
						// Copies decompressed bytes until read returns -1 at end of stream.
						while((bytesRead = gz.read(buffer, 0, 4096))>-1) { strOut.write(buffer, 0, bytesRead); }
						try { gz.close(); } catch (Exception e) { }
						Log.i(LOG_ID, "getJSONObject payload_gzip: "+strOut.toString());

						return new JSONObject(strOut.toString());
					}
					return obj;
				}
			} catch (Exception e) { e.printStackTrace(); }
			return null;
		}
	}
	
	/**
	 * Calls the two-argument loadFromUrl, so etag support is always on for callback loads.
	 */
	private static class DownloadTask extends AsyncTask<Void, Void, Response> {
		String mEtagKey;
		String mUrl;
		Callback mCallback;
		
		DownloadTask(String etagKey, String url, Callback callback) {
			mEtagKey = etagKey;
			mUrl = url;
			mCallback = callback;
		}

		@Override
		protected Response doInBackground(Void... arg0) {
			return JSONLoader.loadFromUrl(mEtagKey, mUrl);
		}
		
		@Override
		protected void onPostExecute(Response resp) {
			mCallback.onJSONLoaderFetchComplete(mUrl, resp);
		}
	}

	/**
	 * Returns null when the file cannot be read or parsed. When the content's CRC etag equals the
	 * etag Persistence holds for the URL string, status is 304 with unmodified set, yet obj and
	 * raw are still filled; mtime is always 0.
	 */
	private static Response loadFromFileUrl(URL url, boolean supportEtags) {
		Response response = null;
		try {
			Log.i(LOG_ID, "---------- JSONLoader.loadFromFileUrl(): "+url.toString());
			
			String path = url.getPath();
			File file = new File(_filesDir, path);
			Log.i(LOG_ID, "--- file = "+file.toString());
				
			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(file));
				String line;
				StringBuilder strOut = new StringBuilder();
				while((line=in.readLine()) != null) { strOut.append(line+"\n"); }

				String raw = strOut.toString();
				JSONObject data = null;
				long mtime = 0;
				String etag = null;
				
				try {
					etag = Persistence.getETag(url.toString());
					if(etag != null)
						Log.i(LOG_ID, "------------------------------- last etag: "+etag+" for: "+url.toString());

					// local files have no server etag, so a CRC of the content stands in for one
					CRC32 crc = new CRC32();
					crc.reset();
					// The text is hashed in the platform default charset, so a stored "etag_crc_"
					// value is comparable only when that charset matches.
					crc.update(raw.getBytes());
					String etagNew = "etag_crc_"+crc.getValue();

					data = new JSONObject(raw);
					// The Response exists only after parsing succeeds, so a parse error makes this
					// method return null.
					response = new Response(200);
					if(etag == null || !etagNew.equals(etag)) {
						Log.i(LOG_ID, "---- file is new: "+url.toString());
					} else {
						Log.i(LOG_ID, "---- file is unchanged: "+url.toString());
						response.statusCode = 304;
						response.unmodified = true;
					}

					etag = etagNew;
					
					// The stamps go into obj only; raw keeps the file text exactly, which is what
					// verify(jsonCerts) checks.
					data.put("__etag", etag);
					data.put("__mtime", mtime);
					data.put("__ltime", TimeSync.currentTimeMillis());
					
					response.obj = data;
					response.etag = etag;
					response.mtime = mtime;
					response.raw = raw;
				} catch(Exception e) { Log.e(LOG_ID, "Error parsing file "+e.toString()); }
			} catch(Exception e) { Log.e(LOG_ID, "Error reading file "+e.toString()); }
			finally { try { if(in!=null) { in.close(); } } catch(Exception e) { } }
		} catch (Exception e) { Log.e(LOG_ID, e.toString()); e.printStackTrace(); }
		return response;
	}
	
	public static Response loadFromUrl(String etagKey, boolean supportEtags) {
		return JSONLoader.loadFromUrl(etagKey, etagKey, supportEtags);
	}

	/**
	 * Non-file URLs go through HttpURLConnection. A Response carrying the HTTP status is returned
	 * unless an exception comes before it is built, in which case the result is null.
	 */
	public static Response loadFromUrl(String etagKey, String url, boolean supportEtags) {
		Response response = null;
		try {
			Log.i(LOG_ID, "---------- JSONLoader.loadFromUrl(): "+url+",  "+supportEtags);

			URL urlObj = new URL(url );
			
			if(urlObj.getProtocol().equals("file"))
				return loadFromFileUrl(urlObj, supportEtags);
			
	        HttpURLConnection urlConnection = (HttpURLConnection)urlObj.openConnection();
        	UrlHelper.addHeaders(urlConnection);
			
        	if(supportEtags) {
        		String etag = Persistence.getETag(url);
        		// If-None-Match is sent only when etags are enabled and a non-empty etag is stored
        		// for this exact URL string.
        		if(!TextUtils.isEmpty(etag)) {
        			Log.i(LOG_ID, "------------------------------- last etag: "+etag+" for: "+url);
        			urlConnection.setRequestProperty("If-None-Match", etag);
        		}
        	}
        	
        	UrlHelper.configureForDownload(urlConnection);
    		// Timestamps taken around connect let TimeSync estimate clock offset from the server's
    		// Date header; the estimate is skipped when Date is absent (-1).
    		long requestSent = System.currentTimeMillis();
	        urlConnection.connect();
    		long deliveryReceived = System.currentTimeMillis();
    		long serverTime;
    		if ((serverTime = urlConnection.getHeaderFieldDate("Date", -1)) > 0) {
                TimeSync.adjustError(requestSent, serverTime, deliveryReceived);
            }
	        
	        response = new Response(urlConnection.getResponseCode());
	        switch (urlConnection.getResponseCode()) {
			case 200:
				// injecting the retrieved etag and mtime onto the JSONObject for use w/ diff checks
				String etag = urlConnection.getHeaderField("etag");
				
				// This is -1 when the header is missing, and that value is stored as "__mtime".
				long lastModified = urlConnection.getHeaderFieldDate("last-modified", -1);
				int length = -1;
				try {
					length = urlConnection.getContentLength();
				} catch (Exception e) { }
				
				String chunk;
				InputStream is = urlConnection.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				StringBuilder strOut = new StringBuilder();
				try {
					// readLine drops line terminators and each line gets "\n", so raw always ends
					// in "\n" and CR LF becomes LF.
					while ((chunk = rd.readLine()) != null) { strOut.append(chunk + "\n"); }
				} finally {
					is.close();
				}
				String raw = strOut.toString();
				
				JSONObject data = null;
                try {
                    data = new JSONObject(raw);
                } catch (JSONException e) {
                    Log.e(LOG_ID, "Error parsing data " + e.toString());
                    // On invalid JSON the caller still gets the status-200 Response, but with obj
                    // null.
                    return response;
                }

                // When the server sent no etag, the value is null, and org.json's put then removes
                // "__etag" rather than storing it.
                data.put("__etag", etag);
                data.put("__mtime", lastModified);
                data.put("__ltime", TimeSync.currentTimeMillis());
                
                response.obj = data;
                response.etag = etag;
                response.mtime = lastModified;
                response.raw = raw;
                
				return response;
			case 304:
				// obj stays null here; only the unmodified flag and status 304 report the result.
				response.unmodified = true;
				break;
			default:
				// Any other status falls through to return the Response with that code and a null
				// obj.
				Log.w(LOG_ID, "unexpected HTTP result: "+urlConnection.getResponseCode()+" / "+url);
			}
		} catch (Exception e) { Log.e(LOG_ID, e.toString()); e.printStackTrace(); }
		return response;
	}

	/**
	 * The etag key doubles as the URL, with etags enabled.
	 */
	public static Response loadFromUrl(String etagKey) {
		return JSONLoader.loadFromUrl(etagKey, etagKey, true);
	}
	
	public static Response loadFromUrl(String etagKey, String url) {
		return JSONLoader.loadFromUrl(etagKey, url, true);
	}
	
	// do all fetches on BG thread
	public static void loadFromUrl(String etagKey, Callback callback) {
		loadFromUrl(etagKey, etagKey, callback);
	}
	
	public static void loadFromUrl(String etagKey, String url, Callback callback) {
		// AsyncTask.execute must be called from the main thread, and each DownloadTask runs only
		// once.
		new DownloadTask(etagKey, url, callback).execute();
	}

	public static void writeToFile(String filepath, Object obj) {
		writeToFile(new File(filepath), obj);
	}
	/**
	 * Writes only a JSONObject or JSONArray, replacing the file's contents; any other object is
	 * silently ignored.
	 */
	public static void writeToFile(File file, Object obj) {
		try { 
			if(obj instanceof JSONObject || obj instanceof JSONArray) {
				FileWriter w = new FileWriter(file);
				w.write(obj.toString()+"\n");
				w.close(); 
			} 
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	// returns null on failure
    public static JSONObject load(InputStream is) {
    	try {
    		// Lines are joined with "\n", and the stream is closed only after a full read.
    		BufferedReader in = new BufferedReader(new InputStreamReader(is));
    		String line;
    		StringBuilder strOut = new StringBuilder();
    		while((line=in.readLine())!=null) { strOut.append(line+"\n"); }
            is.close();
            return new JSONObject(strOut.toString());
    	} catch (Exception e) { e.printStackTrace(); }
    	return null;
    }
    
	/**
	 * Returns null when the file is missing, unreadable or not a JSON object; errors are logged,
	 * not thrown.
	 */
	public static JSONObject loadFromFile(File file) {
		JSONObject data = null; 
        BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(file));
			String line;
			StringBuilder strOut = new StringBuilder();
			while((line=in.readLine()) != null) { strOut.append(line+"\n"); }
	        try {
		        data = new JSONObject(strOut.toString());
	        } catch(Exception e) {
	            Log.e(LOG_ID, "Error parsing file "+e.toString());
	        }
        } catch(Exception e) { Log.e(LOG_ID, "Error reading file "+e.toString()); }
		finally { try { if(in!=null) { in.close(); } } catch(Exception e) { } }
		return data;
	}
}
