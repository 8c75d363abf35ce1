/*
 * Process-wide dialog tracker that keeps the first context given to getProgressMonitor.
 * trackProgress records a package and creates and shows the dialog when there is none; complete
 * drops the package and dismisses the dialog once no package is left.
 */
package com.welvatro.preload.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;

import java.util.HashSet;

/**
 * One progress dialog for every package that is downloading.
 */
public class ProgressMonitor {
	private static ProgressMonitor _inst;

	private Context mCtx;
	private ProgressDialog mDialog;
	private HashSet<String> mPackages = new HashSet<String>();

	private ProgressMonitor(Context ctx) {
		mCtx = ctx;
	}

	public static synchronized ProgressMonitor getProgressMonitor(Context ctx) {
		if (_inst == null) {
			_inst = new ProgressMonitor(ctx);
		}
		return _inst;
	}

	public void trackProgress(String packageName, int index, int max) {
		mPackages.add(packageName);
		if (mDialog == null) {
			mDialog = new ProgressDialog(mCtx);
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDialog.setCanceledOnTouchOutside(false);
			// TYPE_SYSTEM_ALERT shows the dialog as a system window, so it needs no activity
			// window.
			mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			mDialog.show();
		}
		// The title and bar show whichever package reported last.
		mDialog.setTitle("Downloading " + packageName);
		mDialog.setMax(max);
		mDialog.setProgress(index);
	}

	public void complete(String packageName) {
		mPackages.remove(packageName);
		// With A and B tracked, complete(A) keeps the dialog and complete(B) dismisses it; a
		// package added twice needs only one complete.
		if (mPackages.isEmpty() && mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
}
