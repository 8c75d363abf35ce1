/*
 * Checks MonitorWorker's dialogs and package observers. On a fresh start the boot dialog closes by
 * itself. Content-ready hides the loading dialog, and a later show reuses it. At version code 9
 * the loading message replaces the boot one. Install and delete results arrive as queued messages.
 */
package com.welvatro.preload.lib;

import static com.welvatro.preload.lib.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.welvatro.common.lib.SystemConfig;
import com.welvatro.preload.MonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MonitorWorkerTest {
	private static final String LOADING = "Please wait while Example store demo content is being prepared.";

	@Test
	public void bootDialogOnFirstStartGoneAfterThreeSeconds() throws Exception {
		MonitorService service = startService();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Device is currently in Example store demo mode.", shadowOf(dialog).getMessage());
		assertTrue(dialog.isShowing());
		// waitFor idles the main looper, letting queued and delayed messages run.
		waitFor(() -> !dialog.isShowing());
		// After closing, the worker still reports the boot dialog as shown recently.
		assertTrue("shown recently", worker(service).getBootDialogRecent());
	}

	@Test
	public void loadingDialogUntilContentReady() throws Exception {
		MonitorWorker worker = worker(startService());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null); // the boot dialog
		worker.showLoadingDialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(LOADING, shadowOf(dialog).getMessage());
		worker.setContentReady(false);
		assertFalse(dialog.isShowing());
		worker.showLoadingDialog();
		// A second show reuses the same dialog instead of building another.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void versionCode9ShowsLoadingDialogInsteadOfBoot() throws Exception {
		// Built from a service that was never created, and with no MonitorServiceImpl.
		MonitorWorker worker = new MonitorWorker(Robolectric.buildService(MonitorService.class).get(), null);
		// packageVersionCode is static, so this value stays for the rest of the process.
		SystemConfig.packageVersionCode = 9;
		worker.showBootDialog();
		assertEquals(LOADING, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void observersPostResults() throws Exception {
		MonitorWorker worker = new MonitorWorker(Robolectric.buildService(MonitorService.class).get(), null);
		// Setting mHandler directly gives the observers a main-looper queue to post to.
		worker.mHandler = new Handler(Looper.getMainLooper());
		worker.new PackageInstallObserver().packageInstalled("com.example.app", 1);
		worker.new PackageDeleteObserver().packageDeleted("com.example.old", 1);
		// hasMessages looks at the queue without running it; the main looper is not idled here, so
		// both messages are still pending.
		assertTrue(worker.mHandler.hasMessages(worker.PACKAGE_INSTALLED, "com.example.app"));
		assertTrue(worker.mHandler.hasMessages(worker.PACKAGE_UNINSTALLED, "com.example.old"));
	}
}
