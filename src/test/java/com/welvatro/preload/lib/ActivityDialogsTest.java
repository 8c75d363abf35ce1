/*
 * Checks the network-error dialog on an activity, both when PackageMirror.showWifiAlert shows it
 * directly and when Config raises it after failing to reach the network.
 */
package com.welvatro.preload.lib;

import static com.welvatro.preload.lib.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityDialogsTest {
	private Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

	private void assertNetworkErrorDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mActivity.getString(R.string.network_error_message), shadowOf(dialog).getMessage());
		assertEquals("Try Again", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void wifiAlertOffersTryAgain() {
		PackageMirror.showWifiAlert(mActivity);
		assertNetworkErrorDialog();
	}

	@Test
	public void configWithoutNetworkReportsErrorOnActivity() throws Exception {
		// noNetwork points the HTTP proxy at a closed port, so every connection Config makes is
		// refused.
		noNetwork();
		// A one-element array lets the anonymous listener set the flag from inside.
		final boolean[] error = new boolean[1];
		Config.init(mActivity, new Config.ConfigListener() {
			public void onUpdate() {}
			public void onError() { error[0] = true; }
		});
		// The dialog is checked only after both onError has fired and a dialog exists.
		waitFor(() -> error[0] && ShadowAlertDialog.getLatestAlertDialog() != null);
		assertNetworkErrorDialog();
	}
}
