package com.welvatro.preload.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.welvatro.preload.MonitorService;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

class Fixtures {
	// Runs the main looper (AsyncTask results, delayed messages) until cond holds, 20 s at most.
	static void waitFor(BooleanSupplier cond) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue("condition not met in time", cond.getAsBoolean());
	}

	// the content server stand-in over root, noting the path of each request
	static HttpServer serve(File root, List<String> requests) throws Exception {
		final ContentServer content = new ContentServer(root);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			content.handle(exchange);
		});
		server.start();
		return server;
	}

	// starts the service as Android does, on the device the content is laid out for
	static MonitorService startService() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "demo-device");
		return Robolectric.buildService(MonitorService.class).create().startCommand(0, 1).get();
	}

	static MonitorWorker worker(MonitorService service) throws Exception {
		return (MonitorWorker) field(field(service, "mImpl"), "mWorker");
	}

	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static class MirrorAdapter implements PackageMirror.MirrorListener {
		public void onProgress(String packageName, String fname, int index, int max, float progress) {}
		public void onFileComplete(String packageName, org.json.JSONObject fileObj) {}
		public void onComplete(String packageName, boolean allOk) {}
		public void onDownloadComplete(PackageMirror.Downloader downloader, String packageName, boolean allOk) {}
		public void onError(String packageName, int httpStatus) {}
	}

	static File write(File file, String content) throws Exception {
		file.getParentFile().mkdirs();
		FileWriter w = new FileWriter(file);
		w.write(content);
		w.close();
		return file;
	}

	static String sha256(String content) throws Exception {
		return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(content.getBytes()));
	}

	static String read(File file) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(file.toPath()));
	}
}
