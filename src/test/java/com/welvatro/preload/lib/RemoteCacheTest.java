/*
 * Checks RemoteCache, a store of files looked up by SHA-256 and size. ingestDir adds every file in
 * a folder, and getFile finds one, returning an entry whose sha256() is null when nothing matches.
 * RemoteFile.sync uses the cache in both directions: it fills a target from a cached copy with no
 * network, and it copies a fresh download into the cache.
 */
package com.welvatro.preload.lib;

import static com.welvatro.preload.lib.Fixtures.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.File;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteCacheTest {
	private static final String BODY = "cached content";
	private Context mCtx = RuntimeEnvironment.getApplication();

	/**
	 * Sets the target's expected hash and size to those of BODY, so they match the cache key of
	 * the ingested or downloaded copy.
	 */
	private RemoteFile remote(String name, URL url) throws Exception {
		RemoteFile rf = new RemoteFile(new File(mCtx.getFilesDir(), name));
		rf.setAttrs(new JSONObject().put("sha256", sha256(BODY)).put("size", BODY.length()));
		rf.setDefaultUrl(url);
		return rf;
	}

	@Test
	public void ingestedFileServesSyncWithoutNetwork() throws Exception {
		new RemoteCache().ingestDir(write(new File(mCtx.getCacheDir(), "demo_cache/x.bin"), BODY).getParentFile());
		assertEquals(sha256(BODY), new RemoteCache().getFile(sha256(BODY), BODY.length()).sha256());
		// The host cannot be reached, so a successful sync must have taken the content from the
		// cache. getModified is true because the target was newly written.
		RemoteFile rf = remote("x.bin", new URL("http://unreachable.example/x.bin"));
		assertTrue(rf.sync());
		assertTrue(rf.getModified());
		assertEquals(BODY, read(rf.mTarget));
	}

	@Test
	public void downloadedFileIsCopiedToCache() throws Exception {
		write(new File(mCtx.getCacheDir(), "served/y.bin"), BODY);
		HttpServer server = ContentServer.start(new File(mCtx.getCacheDir(), "served"), 0);
		try {
			// Nothing with BODY's hash is in the cache before the download.
			assertNull(new RemoteCache().getFile(sha256(BODY), BODY.length()).sha256());
			assertTrue(remote("y.bin", new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/y.bin")).sync());
			assertEquals(sha256(BODY), new RemoteCache().getFile(sha256(BODY), BODY.length()).sha256());
		} finally {
			server.stop(0);
		}
	}
}
