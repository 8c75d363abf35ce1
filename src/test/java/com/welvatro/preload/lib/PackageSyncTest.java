/*
 * End to end: starts MonitorService against a local content server where package demo is active
 * and package_reload_min_period is 0. The test waits for the mirror to commit demo's manifest,
 * then checks a plain file, a file unpacked from a zip, and that the progress dialog was closed.
 * It then changes the served welcome.txt and its manifest entry and sends CONFIG_CHANGED to the
 * worker. The new content arriving shows that the change was picked up.
 */
package com.welvatro.preload.lib;

import static com.welvatro.preload.lib.Fixtures.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.sun.net.httpserver.HttpServer;
import com.welvatro.preload.MonitorService;

import java.io.File;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PackageSyncTest {
	@Test
	public void filesMirroredUnzippedAndRefreshed() throws Exception {
		HttpServer server = serveContent(new Vector<String>(), "{packagesUrl: 'http://package-host.example/packages', "
			+ "package_reload_min_period: 0, package_map: {demo: {active: true}}}");
		MonitorService service = startService();
		File files = service.getFilesDir();
		File manifest = new File(files, "_.mirror__demo_manifest.json");
		waitFor(() -> manifest.exists());
		assertEquals("Welcome to the store demo.\n", read(new File(files, "_demo__welcome.txt")));
		assertEquals("Screen one of the store demo.\n", read(new File(files, "_demo__screens/screen1.txt")));
		// get() throws if no ProgressDialog was ever shown, so this also asserts that one was
		// shown.
		Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
		assertFalse(progress.isShowing());

		File served = new File(service.getCacheDir(), "content/packages/demo");
		write(new File(served, "welcome.txt"), "Changed.");
		JSONObject m = JSONLoader.loadFromFile(new File(served, "manifest.json"));
		// "Changed." is 8 bytes. The manifest's hash and size must match the served file, or the
		// download would be rejected.
		m.getJSONArray("files").getJSONObject(0).put("sha256", sha256("Changed.")).put("size", 8);
		JSONLoader.writeToFile(new File(served, "manifest.json"), m);
		MonitorWorker worker = worker(service);
		worker.mHandler.sendEmptyMessage(worker.CONFIG_CHANGED);
		// The length reaching 8 is the sign that the changed file replaced the old one.
		waitFor(() -> new File(files, "_demo__welcome.txt").length() == 8);
		server.stop(0);
	}
}
