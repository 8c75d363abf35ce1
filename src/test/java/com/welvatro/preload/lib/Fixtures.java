package com.welvatro.preload.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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
