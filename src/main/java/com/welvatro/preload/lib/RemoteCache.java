package com.welvatro.preload.lib;

import android.os.Environment;

import com.welvatro.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Files kept on external storage by their sha256 and size, so that a package file need not be
 * downloaded again once any package has it.
 */
public class RemoteCache {
	public static final String LOG_ID = "RemoteCache";

	private File mDir = new File(Environment.getExternalStorageDirectory(), ".remote_cache");

	public static String padHex(String hex, int digits) {
		StringBuilder padded = new StringBuilder();
		for (int i = hex.length(); i < digits; i++) {
			padded.append('0');
		}
		return padded.append(hex).toString();
	}

	// Adds each file of dir to the cache; a missing dir adds nothing.
	public void ingestDir(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isFile()) {
				getFile(new RemoteFile(f).computeHash(), f.length()).copyFrom(f);
			}
		}
	}

	// The entry for that hash and size, whether the cache holds it or not.
	public RFile getFile(String sha256, long size) {
		return new RFile(new File(mDir, sha256 + "_" + size));
	}

	public class RFile {
		private File mFile;

		RFile(File file) {
			mFile = file;
		}

		public String sha256() {
			return new RemoteFile(mFile).computeHash();
		}

		public void copyFrom(File src) {
			mDir.mkdirs();
			copy(src, mFile);
		}

		public void copyTo(File dst) {
			copy(mFile, dst);
		}

		private void copy(File src, File dst) {
			try {
				InputStream is = new FileInputStream(src);
				try {
					ZipExpander.copyFile(is, new FileOutputStream(dst));
				} finally {
					is.close();
				}
			} catch (Exception e) {
				Log.e(LOG_ID, "copy " + src + " -> " + dst + ": " + e.toString());
			}
		}

		public String toString() {
			return mFile.toString();
		}
	}
}
