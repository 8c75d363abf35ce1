/*
 * Extends the common evaluator with file checks. A spec array's first element names the operation
 * and its second a path; relative paths resolve under the app's files directory through
 * PackageContainer.resolveAssetFilename with the stored package name. apkFile/ operations read
 * package info from an archive, using the third element as flags, and file/ operations test or
 * delete a file. Other names, unmatched apkFile/ names and any exception fall through to the base
 * evaluator.
 */
package com.welvatro.preload.lib;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.welvatro.util.Log;

import java.io.File;

import org.json.JSONArray;

public class EvalHelper extends com.welvatro.common.lib.eval.EvalHelper
{
	public static final String LOG_ID = "preload.lib.EvalHelper";
	private String mPackageName;
	
	public EvalHelper (Context ctx) {
		mContext = ctx;
	}
	
	public EvalHelper(Context ctx, String packageName) {
		mContext = ctx;
		mPackageName = packageName;
	}
	
	public Object eval(JSONArray spec, Context ctx)
	{
		Log.i(LOG_ID, "eval: " + spec.toString());
		try {
			String method = spec.optString(0);
			if (method.startsWith("apkFile/")) {
				String apkFile = spec.optString(1, "");
				if (!apkFile.startsWith("/"))
					apkFile = ctx.getFilesDir().getAbsolutePath() + "/" + PackageContainer.resolveAssetFilename(mPackageName, apkFile);
				Log.i(LOG_ID, "apkFile = " + apkFile);
				// A null result for an unreadable archive throws at pi.toString(), and the catch
				// hands the spec to super.eval.
				PackageInfo pi = ctx.getPackageManager().getPackageArchiveInfo(apkFile, spec.optInt(2, 0) /* flags */);
				Log.i(LOG_ID, "pi = " + pi.toString());
				if (method.equals("apkFile/packageName")) return pi.packageName;
				else if (method.equals("apkFile/versionName")) return pi.versionName;
				else if (method.equals("apkFile/versionCode")) return pi.versionCode;
				else if (method.equals("apkFile/applicationInfo/flags")) return pi.applicationInfo.flags;
				else if (method.equals("apkFile/applicationInfo/targetSdkVersion")) return pi.applicationInfo.targetSdkVersion;
			}
			else if (method.startsWith("file/")) {
				String filename = spec.optString(1, "");
				if (!filename.startsWith("/"))
					filename = ctx.getFilesDir().getAbsolutePath() + "/" + PackageContainer.resolveAssetFilename(mPackageName, filename);
				File f = new File(filename);
				// file/length gives 0 for a missing file, and file/delete reports true whatever
				// delete returned.
				if (method.equals("file/exists")) return new Boolean(f.exists());
				else if (method.equals("file/length")) return new Long(f.length());
				else if (method.equals("file/delete")) { f.delete(); return new Boolean(true); }
				// Unknown file/ names return null here instead of reaching the base evaluator.
				return null;
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		return super.eval(spec, ctx);
	}
}
