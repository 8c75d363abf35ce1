/*
 * Keeps one local file matching the sha256, size and mtime given in a JSON attribute object,
 * fetching it when needed. sync() tries three sources in order: the existing target when its hash
 * matches, then a RemoteCache entry, then HTTP downloads from the source URLs with retries.
 * Downloads go to a hidden temp file beside the target, resume with a Range request and send the
 * stored etag as If-None-Match, and the target is replaced only after size, hash and verifier
 * checks. A static SQLite database shared by all instances records completed URLs with their etags
 * and failed attempts, and the failures drive exponential backoff in isBlocked. The database works
 * only after init(Context); before that, blocking, etags and result records do nothing.
 */
package com.welvatro.preload.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import com.welvatro.lib.TimeSync;
import com.welvatro.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance is built around one target file; setAttrs must supply the expected attributes
 * before sync, and the async sync needs a Handler.
 */
public class RemoteFile extends UrlHelper {
	public static final String LOG_ID = "RemoteFile";
	
	public static final int DB_VERSION = 1;
    public static final String DB_NAME = "downloader.db";
    public static final String DB_TABLE_NAME_COMPLETED = "completed";
    public static final String DB_TABLE_NAME_ERRORS = "errors";
    
    /**
     * In seconds; isBlocked multiplies by 1000 to compare against millisecond timestamps.
     */
    public static final long BACKOFF_UNIT = 30;

    /**
     * Shared by every instance and null until init; each database access checks for null first.
     */
    private static SQLiteDatabase _db = null;

	public interface ProgressListener {
		public void onProgress(long current, long total);
	}
	
	public interface Verifier {
		public boolean verify(File file);
	}
	
    ProgressListener mProgressListener;
	File mTarget;
	/**
	 * Stays in the target's directory so the rename into place does not cross directories;
	 * leftover bytes from a failed transfer are kept here and resumed later.
	 */
	File mTempFile;
	Handler mHandler;
	RemoteCache mRemoteCache;
	JSONObject mAttrs;
	/**
	 * Set only as a side effect of isRemoteCacheCurrent, which sync relies on before using it.
	 */
	RemoteCache.RFile mRemoteCacheFile;
	JSONObject mSources = new JSONObject();
	/**
	 * Extra attempts per URL, so the default 0 gives one attempt per source.
	 */
	int mRetriesPerSource = 0;
	URL mDefaultUrl;
	private String mKey;
	/**
	 * Built lazily by getSourceUrls and cleared by setAttrs.
	 */
	List<URL> mSourceUrls;
	Verifier mVerifier;
	boolean mFileModified = false;
	boolean mSyncResult;
	long mLastModified = 0 ;
	
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	public String toString() {
		String t = super.toString();
		if (mTarget != null) {
			t = t + " " + "(" + mTarget.toString() + ")";
		}
		return t;
	}
	
	/**
	 * Also derives the temp file as "._" plus the target name, creating the parent directories; a
	 * RemoteCache is created only once per instance.
	 */
	public void setTarget(File target) {
		mTarget = target ;
		Log.i(LOG_ID, "RemoteFile(): target = " + mTarget.getAbsolutePath());
        File temp_dir = mTarget.getParentFile();
        if (temp_dir != null) {
            temp_dir.mkdirs();
            mTempFile = new File(temp_dir, "._" + mTarget.getName());
        }
        if (mRemoteCache == null) {
            mRemoteCache = new RemoteCache();
        }
        Log.i(LOG_ID, "RemoteFile(): temp = " + mTempFile.getAbsolutePath());
	}
	
	public boolean getModified() {
		return mFileModified;
	}
	
	public void setProgressListener(ProgressListener progressListener) {
	    mProgressListener = progressListener;
	}
	
	public void setVerifier(Verifier verifier) {
		mVerifier = verifier;
	}
	
	public void setDefaultUrl(URL defaultUrl) {
		mDefaultUrl = defaultUrl;
	}
	
	/**
	 * Clears the cached source list because it is built from these attributes.
	 */
	public void setAttrs(JSONObject attrs) {
		mSourceUrls = null;
		mAttrs = attrs;
	}

	/**
	 * A null argument keeps the current sources, which start as an empty object.
	 */
	public void setSources(JSONObject sources) {
		if (sources != null) {
			mSources = sources;
		}
	}
	
    /**
     * Returns null when there is no sha256 entry or the attributes are unset, since any exception
     * is swallowed.
     */
    public String getExpectedHash() {
    	String expectedHash = null;
    	try {
    		expectedHash = mAttrs.optString("sha256", null);
    	} catch (Exception ignore) {
    	}
    	return expectedHash;
    }
    
    /**
     * Returns -1 when the size is missing or unknown, which later checks treat as "size unknown".
     */
    public long getExpectedSize() {
    	long expectedSize = -1;
    	try {
    		expectedSize = mAttrs.optLong("size", -1);
    	} catch (Exception ignore) {
    	}
    	return expectedSize;
    }
    
    public long getExpectedMTime() {
    	long expectedMTime = -1;
    	try {
    		expectedMTime = mAttrs.optLong("mtime", -1);
    	} catch (Exception ignore) {
    	}
    	return expectedMTime;
    }
    
    /**
     * Caches the first positive value; a missing file gives 0, so it is read again on the next
     * call.
     */
    public long getModifiedTime() {
    	if (mLastModified <= 0) {
    		mLastModified = mTarget.lastModified();
    	}
    	return mLastModified ;
    }
    
    public String computeHash() {
    	return computeHash(mTarget) ;
    }
    
	/**
	 * Returns null if the file is missing or reading fails, which never equals an expected hash.
	 */
	public String computeHash(File file) {
    	String hash = null;
        try {
			InputStream ins = new FileInputStream(file);
			try {
				MessageDigest digest = MessageDigest.getInstance("SHA256");
				byte[] bytes = new byte[8192];
				int byteCount;
				// Reads 8 KB at a time until read returns no more bytes.
				while ((byteCount = ins.read(bytes)) > 0) {
				  digest.update(bytes, 0, byteCount);
				}
				// Sign 1 makes the digest a non-negative number; toString(16) drops leading zeros,
				// so the text is given to RemoteCache.padHex with width 64.
				BigInteger bi = new BigInteger(1, digest.digest());
				hash = RemoteCache.padHex(bi.toString(16), 64);
			} finally {
				try {
					ins.close();
				} catch (Exception ignore) {}
			}
		} catch (FileNotFoundException ignore) {
		} catch (Exception e) {
			e.printStackTrace();
		}
        return hash;
	}
	
	/**
	 * False whenever the expected size is unknown (-1), even if the file exists.
	 */
	public boolean isSizeCorrect(File file) {
		boolean correctSize = false;
		try {
			long expectedSize = getExpectedSize();
			if (expectedSize >= 0 && expectedSize == file.length()) {
				correctSize = true;
			}
		} catch (Exception ignore) {}
		return correctSize;
	}
	
	/**
	 * With no expected hash there is nothing to compare, so it reports no mismatch.
	 */
	public boolean isHashMismatch(File file) {
		String expectedHash = getExpectedHash();
		if (expectedHash != null) {
			return !expectedHash.equals(computeHash(file));
		}
		return false;
	}
	
	/**
	 * Tries in order: the top-level url attribute, source.url, source.path, then the default URL;
	 * the first found is cached in mKey.
	 */
	private String getKey() {
		if (mKey == null) {
			mKey = mAttrs.optString("url", null);
		}
		if (mKey == null) {
			try {
				mKey = mAttrs.getJSONObject("source").optString("url", null);
			}  catch (Exception ignore) {}
		}
		if (mKey == null) {
			try {
				mKey = mAttrs.getJSONObject("source").optString("path", null);
			}  catch (Exception ignore) {}
		}
		if (mKey == null) {
			mKey = mDefaultUrl.toString() ;
		}
		return mKey;
	}
	
	/**
	 * Each base URL is joined with source.path, e.g. base "B" and path "p/f.bin" give "B/p/f.bin".
	 * A list on the source object takes precedence over the one from setSources.
	 */
	private List<URL> getSourceUrls() {
		if (mSourceUrls == null) {
			mSourceUrls = new ArrayList<URL>();
			try {
				JSONObject source = mAttrs.getJSONObject("source");
				String path = source.getString("path");
				JSONArray sourceUrls = source.optJSONArray("urls");
				if (sourceUrls == null) {
					sourceUrls = mSources.optJSONArray("urls");
				}
				if (sourceUrls != null) {
					for (int i = 0; i < sourceUrls.length(); ++i) {
						String baseUrl = sourceUrls.getString(i);
						URL url = new URL(baseUrl + "/" + path);
						mSourceUrls.add(url);
					}
				}
			} catch (Exception ignore) {}
			// Any exception leaves only the URLs added so far; if none were added, the default URL
			// (when set) becomes the single source.
			if (mSourceUrls.size() == 0) {
				if (mDefaultUrl != null) {
					mSourceUrls.add(mDefaultUrl);
				}
			}
		}
		return mSourceUrls;
	}

	/**
	 * A missing expected hash means the file is never considered current, forcing the cache or
	 * download path.
	 */
	public boolean isLocalFileCurrent() {
    	boolean current = false;
    	String expectedHash = getExpectedHash();
    	if (expectedHash != null && expectedHash.equals(computeHash())) {
    		current = true;
    	}
    	return current;
	}

	/**
	 * Both hash and size must be known to look up the cache; the found entry is kept even when its
	 * hash differs, so sync can refresh it.
	 */
	public boolean isRemoteCacheCurrent() {
        String expectedHash = getExpectedHash();
        boolean result = false;
        long expectedSize = getExpectedSize();
        if (expectedHash != null && expectedSize >= 0) {
            mRemoteCacheFile = mRemoteCache.getFile(expectedHash, expectedSize);
            if (mRemoteCacheFile != null) {
            	String remoteHash = mRemoteCacheFile.sha256() ;
				Log.i(LOG_ID, "isRemoteCacheCurrent(): hash = " + expectedHash + ", sha256 = " + remoteHash);
            	if (expectedHash.equals(remoteHash)) {
            		result = true;
            	}
            }
        }
        return result;
	}
	
	public boolean getSyncResult() {
		return mSyncResult;
	}
	
	public void sync(final Runnable onDone) {
		new Thread(new Runnable() {
			public void run() {
				mSyncResult = sync();
				mHandler.post(onDone);
			}
		}).start();
	}
	
	public boolean sync() {
		// First check to see if local file is current.
    	if (isLocalFileCurrent()){
    		// The call here fills mRemoteCacheFile; when an entry exists but is stale, the good
    		// local file is copied into the cache.
    		if (!isRemoteCacheCurrent() && mRemoteCacheFile != null) {
    			Log.i(LOG_ID, "sync(): current, copying to remote cache: " + this);
    			mRemoteCacheFile.copyFrom(mTarget);
    		}
			Log.i(LOG_ID, "sync(): current, done: " + this);
			return true;
    	}
    	
    	// Second check to see if copy on remote cache is current and use it.
    	if (isRemoteCacheCurrent()) {
    		if (mRemoteCacheFile != null) {
    			mRemoteCacheFile.copyTo(mTempFile);
    			// The hash is checked again after the rename, and on mismatch control falls
    			// through to downloading.
    			mTempFile.renameTo(mTarget);
    			if (isLocalFileCurrent()) {
        			Log.i(LOG_ID, "sync(): copied from remote cache, done: " + this);
    				mFileModified = true;
        			return true;
    			} else {
        			Log.w(LOG_ID, "sync(): copied from remote cache, HASH MISMATCH: " + this);
    			}
    		}
    	}
    	
    	// Third try downloading it
    	if (download(mRetriesPerSource)) {
			Log.i(LOG_ID, "sync(): downloaded, done: " + this + ", mRemoteCacheFile = " + mRemoteCacheFile);
			if (mRemoteCacheFile != null) {
				mRemoteCacheFile.copyFrom(mTarget);
			}
			return true;
    	}
    	
		Log.w(LOG_ID, "sync(): FAILED: " + this);
    	return false;
	}
	
	/**
	 * Each URL gets retries+1 attempts in list order; a success code stops everything, and 507 or
	 * 429 ends all sources at once.
	 */
	public boolean download(int retries) {
		for (URL sourceUrl : getSourceUrls()) {
			for (int attempt = 0; attempt <= retries; ++attempt) {
				int code = download(sourceUrl);
				Log.i(LOG_ID, "download(): " + code + ", < " + sourceUrl.toString());
				if (code == 200 || code == 206 || code == 304) {
					return true;
				} else if (code == 507) {
					return false; // no space: no retry and no fallbacks
				} else if (code == 429) {
					return false; // rate limited: give up
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the HTTP code, or -1 when blocked, on a failed close, check or exception; 418 means
	 * the verifier rejected the file.
	 */
	public int download(URL url) {
		int code = -1;

		if (isBlocked(url)) {
			Log.w(LOG_ID, "download: " + url  + " BLOCKED");
			return -1 ;
		}

		String etag = null ;
		try {
			Log.i(LOG_ID, "download: " + url);

			String expectedHash = getExpectedHash();
			long expectedSize = getExpectedSize() ;
			int contentLength = 0;

			// Refuses with 507 before connecting when the temp directory lacks room for the whole
			// expected size.
			if (expectedSize > 0) {
				long usableSpace = mTempFile.getParentFile().getUsableSpace();
				if (usableSpace < expectedSize) {
					Log.w(LOG_ID, "download: " + url  + " NO SPACE ON FILESYSTEM. Usable Space: " + usableSpace + " | Expected Size: " + expectedSize);
					return 507;
				}
			}
			
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			configureForDownload(connection) ;
			 
			 // Send the last known etag so the server can answer 304 for an unchanged file, only
			 // while the target is there and not known to be wrong
			 CompletedDetails details = new CompletedDetails(url) ;

			 	if (details.mEtag != null && mTarget.exists() && !isHashMismatch(mTarget)) {
			 		Log.i(LOG_ID, "last etag: " + details.mEtag) ;
		              connection.setRequestProperty("If-None-Match", details.mEtag);
		          }
			 
			 //Partial File
			 
			 //if we have a temp file this is partial data and we are going to start appending it
			 long partial_file_size = 0;
			 
			 try {
				 partial_file_size = mTempFile.length();
	            // Resumes only when the temp file holds between 1 and size-1 bytes, e.g. 4000 of
	            // 10000 gives "bytes=4000-". Without a size attribute, optLong gives 0 and nothing
	            // is resumed.
	            if (partial_file_size <= 0 || partial_file_size >= mAttrs.optLong("size", 0)) {
	            	partial_file_size = 0;
	            }
	        } catch (Exception ex) {
	        	partial_file_size = 0;
	        }
			 
			 if(partial_file_size > 0) {
				 
				 Log.i(LOG_ID, "requesting partial download: " + partial_file_size) ;
				 
				 connection.setRequestProperty("Range", "bytes=" + partial_file_size + "-");
			 }
			
				long t0 = System.currentTimeMillis();
				connection.connect();
				long t1 = System.currentTimeMillis();
				// The request start and end times plus the server Date are handed to
				// TimeSync.adjustError.
				long serverDate = connection.getHeaderFieldDate("Date", -1);
				if (serverDate > 0) {
					TimeSync.adjustError( t0, serverDate, t1 );
				}
				code = connection.getResponseCode();
				if (code == 206) {
					Log.i(LOG_ID, "HTTP 206: resuming partial download: " + partial_file_size);
				}
				if (code == 200 || code == 206) {
					etag = connection.getHeaderField("etag");
					long lmtime = connection.getHeaderFieldDate("last-modified", -1);
					try {
						contentLength = connection.getContentLength() ;
					} catch (Exception ex) {}
                    InputStream input = new BufferedInputStream(connection.getInputStream());
                    // Appends only when the server answered 206; a 200 rewrites the temp file from
                    // the start, so a Range the server ignored does not duplicate data.
                    OutputStream output = new BufferedOutputStream(new FileOutputStream(mTempFile, code == 206));
                    try {
                        int count;
                        long total = 0 ;
                        byte data[] = new byte[ 32768 ];
                        while ((count = input.read(data, 0, 32768)) > -1) {
                            output.write(data, 0, count);
                            total += count ;
                            // Counts bytes of this response only, and contentLength is also per
                            // response, so for a 206 both cover just the remaining part; it is -1
                            // when the length is unknown.
                            publishProgress(total, contentLength);
                        }
                    } catch (Exception ex) {
                        // Closing flushes what was read, so the bytes stay in the temp file for a
                        // later Range request.
                        try {output.close();} catch (Exception ignore) {}
                        throw ex;
                    } finally {
                        try {input.close();} catch (Exception ignore) {}
                    }
                    try {
                        output.close();
                    } catch (Exception ex) {
                        return -1;
                    }
                    if (lmtime > 0) {
                    	mTempFile.setLastModified(lmtime);
                    }
	                // Size and hash are checked only when both are known; a short file is kept for
	                // resuming, while a wrong hash discards it.
	                if (expectedSize >= 0 && expectedHash != null) {
	                	if (!isSizeCorrect(mTempFile)) {
	                		Log.i(LOG_ID, "file incomplete: short length");
	                		return -1;
	                	}
	                	if (!expectedHash.equals(computeHash(mTempFile))) {
	                		Log.i(LOG_ID, "file complete, but wrong hash. Deleting.");
	                		mTempFile.delete();
	                		return -1;
	                	}
	                }
	                
	        		boolean goodFile = true;
	        		if (goodFile && mVerifier != null) {
	        			if (!mVerifier.verify(mTempFile)) {
	        				goodFile = false;
	        				// The rejected file is deleted below and no result is recorded for
	        				// this URL.
	        				code = 418; // I'm a teapot.
	        			}
	        		}

	        		if (goodFile) {
		                mTempFile.renameTo(mTarget);
	    				mFileModified = true;
	    				recordDownloadResult(url, code, etag);
	        		} else {
	        			mTempFile.delete();
	        		}
				} else {
					// Reached for 304 as well as errors; recordDownloadResult treats 304 as
					// success and keeps the stored etag row.
					recordDownloadResult(url, code, null);
				}
			}
		 catch (Exception e) {
			e.printStackTrace();
			// a connection lost while reading the body is no success
			code = -1;
		}
		return code ;
	}
	
    /**
     * Runs the listener on the handler's thread when one is set, else on the download thread;
     * listener exceptions, including a null listener, are swallowed.
     */
    private void publishProgress( final long current, final long total ) {
        try {
            Runnable publishProgress = new Runnable() {
                public void run() {
                    try {
                        mProgressListener.onProgress( current, total);
                    } catch (Exception ignore) {}
                }
            };
            if (mHandler != null) {
                mHandler.post( publishProgress );
            } else {
                publishProgress.run();
            }
        } catch (Exception ignore) {}
    }

	/**
	 * Reads this URL's error rows newest first; t0 is the latest error time and t1 the one before
	 * it.
	 */
	public boolean isBlocked(URL url) {
		long    t = System.currentTimeMillis() ;
		long    t0 = 0;
		long    t1 = 0;
		int 	errorsCount = 0 ;
		Cursor  cursor = null ;
		try {
			if (_db == null) {
				return false;
			}
			cursor = _db.query( DB_TABLE_NAME_ERRORS, new String[] { "time" },
						"url = ?",
						new String[] { url.toString() },
						null,
						null,
						"time DESC");
			// getCount gives the total number of error rows for the URL, which sets the backoff
			// exponent.
			if (cursor.moveToFirst()) {
				errorsCount = cursor.getCount();
				t0 = cursor.getLong(0);
				if (cursor.moveToNext()) {
					t1 = cursor.getLong(0) ;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(LOG_ID, ex.toString());
		} finally {
			try {
				if (cursor != null && ! cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (t0 > 0 && t1 > 0) {
			// Backoff doubles with each recorded error for this URL, e.g. 3 error rows give 2^3 *
			// 30 s = 240 s. It only applies when both t0 and t1 are positive.
			long threshold = (long) Math.pow(2.0, errorsCount) * BACKOFF_UNIT * 1000 ;
			Log.i(LOG_ID, "isBlocked(): " + url.toString() + ", errorsCount = " + errorsCount + ", t = " + t + ", t0 = " + t0 + ", t1 = " + t1 + ", threshold = " + threshold) ;
			if (timesCompare(t, t0, threshold)) {
				Log.i(LOG_ID, "isBlocked(): = true");
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Success clears the URL's error history; only 200 and 206 replace the completed row, whose
	 * url primary key keeps one row per URL.
	 */
	public void recordDownloadResult(URL url, int httpResponseCode, String etag) {
		if (httpResponseCode == 200 || httpResponseCode == 206 || httpResponseCode == 304) {
			try {
				if (_db != null) {
					_db.delete(DB_TABLE_NAME_ERRORS, "url = ?", new String[] { url.toString() });
					if (httpResponseCode == 200 || httpResponseCode == 206) {
						ContentValues values = new ContentValues() ;
						values.put("url", url.toString());
						values.put("time", System.currentTimeMillis());
						values.put("code", httpResponseCode);
						values.put("etag", etag);
						_db.replace( DB_TABLE_NAME_COMPLETED, null, values);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			try {
				if (_db != null) {
					// A failure removes the completed row, so its etag is not sent next time, and
					// adds one more error row, raising the backoff.
					_db.delete(DB_TABLE_NAME_COMPLETED, "url = ?", new String[] { url.toString() });
					ContentValues values = new ContentValues() ;
					values.put("url", url.toString());
					values.put("time", System.currentTimeMillis());
					values.put("code", httpResponseCode);
					_db.insert( DB_TABLE_NAME_ERRORS, null, values);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
	}
	
    /**
     * Opens the database once; later calls keep the first instance.
     */
    static public void init( Context ctx ) {
    	if (_db == null) {
    		_db = new OpenHelper(ctx).getWritableDatabase();
    	}
    }

    /**
     * True only when a is after b by less than threshold, e.g. a=1000, b=900, threshold=200 gives
     * delta 100, so true; an equal or earlier a gives false.
     */
    public static boolean timesCompare( long a, long b, long threshold) {
    	long delta = a - b ;
    	return (delta > 0 && delta < threshold) ;
    }
    
    public static class OpenHelper extends SQLiteOpenHelper {
    	OpenHelper(Context context) {
    		super(context, DB_NAME, null, DB_VERSION) ;
    	}
    	
    	@Override
    	public void onCreate( SQLiteDatabase db ) {
    		db.execSQL("CREATE TABLE " + DB_TABLE_NAME_COMPLETED + " (url TEXT PRIMARY KEY, time INT, code INT, etag TEXT)") ;
    		// The errors table has no key, so each failure adds a row for counting.
    		db.execSQL("CREATE TABLE " + DB_TABLE_NAME_ERRORS + " (url TEXT, time INT, code INT)") ;
    	}
    	
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(LOG_ID, "Upgrading database, this will drop tables and recreate.");
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_NAME_COMPLETED );
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_NAME_ERRORS );
            onCreate(db);
        }
    }
    
    public RemoteFile( File target ) {
        setTarget( target );
    }
    
    public RemoteFile( File target, Handler handler ) {
        setHandler( handler );
        setTarget( target );
    }
    
	/**
	 * Loads the completed row for one URL; with no database or no row the fields keep 0 and null.
	 */
	class CompletedDetails {
	    public CompletedDetails( URL url ) {
	        try {
	            if (_db != null) {
	                Cursor cursor = _db.query( DB_TABLE_NAME_COMPLETED, new String[] { "time", "code", "etag" },
	                    "url = ?", new String[] { url.toString() },
	                    null, null, null, null );
	                if (cursor != null && cursor.moveToFirst()) {
	                    mTime = cursor.getLong( 0 );
	                    mResponseCode = cursor.getInt( 1 );
	                    mEtag = cursor.getString( 2 );
	                }
	                if (cursor != null && ! cursor.isClosed()) {
	                    cursor.close();
	                }
	            }
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	    }
	    /**
	     * Field initializers run before the constructor body, so these defaults do not overwrite
	     * values read from the cursor.
	     */
	    public long 	mTime 		  = 0 ;
	    public int 		mResponseCode = 0 ;
	    public String 	mEtag ;
	}
}
