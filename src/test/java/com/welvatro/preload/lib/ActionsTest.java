/*
 * Checks that an action list handed to the MonitorWorker reaches the package: once the mirror has
 * written the demo package's welcome.txt, a file/delete action removes it.
 */
package com.welvatro.preload.lib;

import static com.welvatro.preload.lib.Fixtures.*;

import com.sun.net.httpserver.HttpServer;
import com.welvatro.preload.MonitorService;

import java.io.File;
import java.util.Vector;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
	@Test
	public void actionsReachThePackageWorker() throws Exception {
		// A Vector holds the request paths because the server adds to it from its own threads.
		HttpServer server = serveContent(new Vector<String>(), null);
		MonitorService service = startService();
		File welcome = new File(service.getFilesDir(), "_demo__welcome.txt");
		waitFor(() -> welcome.exists());
		worker(service).doActions("demo", new JSONArray("['file/delete', 'welcome.txt']"));
		waitFor(() -> !welcome.exists());
		server.stop(0);
	}
}
