/*
 * Checks that Config asks again after a server error: every request gets a 500 with no body, the
 * test waits for a first and then a second request, and Config must still not be ready.
 */
package com.welvatro.preload.lib;

import static com.welvatro.preload.lib.Fixtures.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigRetryTest {
	@Test
	public void serverErrorRetriedAfterAMinute() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			// A length of -1 sends the headers with no response body.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
		proxyTo(server.getAddress().getPort());
		startService();
		waitFor(() -> requests.get() == 1);
		waitFor(() -> requests.get() == 2);
		assertFalse(Config.isReady());
		server.stop(0);
	}
}
