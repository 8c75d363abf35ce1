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
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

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

	static final String CONFIG_PATH = "vzw/stub/v10/com.welvatro.preload.lib/14/robolectric/robolectric/15/demo-device/config.json";

	// serves a copy of stubs/content, with config as the device's config.json when given, as the
	// config and package hosts: the JVM's proxy setting points them at the stand-in
	static HttpServer serveContent(List<String> requests, String config) throws Exception {
		File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "content");
		Path from = new File("stubs/content").toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator)
				Files.copy(p, root.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		if (config != null)
			write(new File(root, CONFIG_PATH), config);
		HttpServer server = serve(root, requests);
		proxyTo(server.getAddress().getPort());
		return server;
	}

	// the config and package hosts that the code names reach 127.0.0.1:port as their HTTP proxy
	static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	// a proxy port that refuses every connection
	static void noNetwork() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		proxyTo(closed.getLocalPort());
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
		return new String(Files.readAllBytes(file.toPath()));
	}
}
