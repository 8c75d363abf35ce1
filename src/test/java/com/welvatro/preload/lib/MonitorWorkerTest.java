package com.welvatro.preload.lib;

import static com.welvatro.preload.lib.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.welvatro.preload.MonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MonitorWorkerTest {
	@Test
	public void bootDialogOnFirstStartGoneAfterThreeSeconds() throws Exception {
		MonitorService service = startService();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Device is currently in Example store demo mode.", shadowOf(dialog).getMessage());
		assertTrue(dialog.isShowing());
		waitFor(() -> !dialog.isShowing());
		assertTrue("shown recently", worker(service).getBootDialogRecent());
	}
}
