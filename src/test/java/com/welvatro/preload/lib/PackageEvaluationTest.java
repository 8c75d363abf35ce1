/*
 * Starts MonitorService against a local content server whose config lists two inactive packages,
 * demo marked required and other not. The test checks that only the required one is mirrored. A
 * notification is shown while demo loads and is gone once every required package is ready. The
 * recorded request paths then show that demo's manifest was fetched and other's never was.
 */
package com.welvatro.preload.lib;

import static com.welvatro.preload.lib.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.welvatro.preload.MonitorService;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageEvaluationTest {
	@Test
	public void requiredPackageMirroredOthersNot() throws Exception {
		List<String> requests = new Vector<String>();
		HttpServer server = serveContent(requests, "{packagesUrl: 'http://package-host.example/packages', "
			+ "package_map: {demo: {active: false, required: true}, other: {active: false}}}");
		MonitorService service = startService();
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		File welcome = new File(service.getFilesDir(), "_demo__welcome.txt");
		// Both conditions must hold together: the mirrored file exists and exactly one
		// notification is showing.
		waitFor(() -> welcome.exists() && shadowOf(nm).size() == 1);
		waitFor(() -> shadowOf(nm).size() == 0); // the next TICK finds every required package ready
		assertTrue(requests.contains("/packages/demo/manifest.json"));
		assertFalse(requests.contains("/packages/other/manifest.json"));
		server.stop(0);
	}
}
