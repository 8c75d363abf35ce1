/*
 * Starting the service fetches the config from the local content server as its very first request
 * and records that response's ETag. It marks Config ready, creates the worker's handler, and saves
 * the fetched config into config.json under savedConfigKey(). Fetching the same URL again then
 * gets 304, because the stored ETag matches unchanged content.
 */
package com.welvatro.preload.lib;

import static com.welvatro.preload.lib.Fixtures.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.welvatro.preload.MonitorService;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceConfigTest {
	@Test
	public void startFetchesAndSavesConfigThenGets304() throws Exception {
		List<String> requests = new Vector<String>();
		HttpServer server = serveContent(requests, null);
		MonitorService service = startService();
		// The ETag is stored only after a fetch completes, so its presence is the signal that the
		// config arrived.
		waitFor(() -> Persistence.getETag(Config.getUrl()) != null);
		assertEquals("/" + CONFIG_PATH, requests.get(0));
		assertTrue(Config.isReady());
		assertNotNull(worker(service).mHandler);
		assertTrue(Config.getPackageMap().has("demo"));
		assertTrue(JSONLoader.loadFromFile(new File(service.getFilesDir(), "config.json")).getJSONObject(Config.savedConfigKey()).has("package_map"));
		assertEquals(304, JSONLoader.loadFromUrl(Config.getUrl()).statusCode);
		server.stop(0);
	}
}
