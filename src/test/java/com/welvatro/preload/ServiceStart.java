package com.welvatro.preload;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric is the Android host that starts MonitorService, against the content
 * server stand-in over stubs/content. Not one of the tests:
 * mvn -q test -Dtest=ServiceStart -Drun.seconds=60
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStart {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		HttpServer server = ContentServer.start(new File("stubs/content"), 0);
		// the config and package hosts that the code names reach the stand-in as its proxy
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "demo-device");

		Robolectric.buildService(MonitorService.class).create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 60);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		server.stop(0);
		list(RuntimeEnvironment.getApplication().getFilesDir());
	}

	private static void list(File dir) {
		for (File f : dir.listFiles()) {
			System.out.println("files: " + f + (f.isDirectory() ? "/" : ", " + f.length() + " bytes"));
			if (f.isDirectory())
				list(f);
		}
	}
}
