/*
 * Tests RemoteFile against a local ContentServer. The cases cover hash and size checks, resuming a
 * partial temp file with a Range request, ETag-based 304 answers, the verifier hook, a connection
 * lost mid-body, the free-space check, URL blocking after repeated errors, and an asynchronous
 * sync that reports through a Handler. setUp initialises RemoteFile with the context and starts
 * the server on a free port, and tearDown stops it.
 */
package com.welvatro.preload.lib;

import static com.welvatro.preload.lib.Fixtures.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.File;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteFileTest {
	/**
	 * A 20-byte body, so offsets and sizes below are easy to follow.
	 */
	private static final String BODY = "0123456789abcdefghij";
	private Context mCtx = RuntimeEnvironment.getApplication();
	private HttpServer mServer;

	@Before
	public void setUp() throws Exception {
		RemoteFile.init(mCtx);
		mServer = ContentServer.start(new File(mCtx.getCacheDir(), "served"), 0);
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	// each test serves its own name: the completed etags outlive a test
	private URL serve(String name) throws Exception {
		// The file is served under the served folder, so the URL path is "/" plus the name.
		write(new File(mCtx.getCacheDir(), "served/" + name), BODY);
		return new URL("http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + name);
	}

	private RemoteFile remote(URL url, String sha256, long size) throws Exception {
		// The URL path starts with "/", so the target is "t/<name>" in the files folder.
		RemoteFile rf = new RemoteFile(new File(mCtx.getFilesDir(), "t" + url.getPath()));
		// putOpt leaves sha256 out when it is null. Tests with no hash also pass size -1.
		rf.setAttrs(new JSONObject().putOpt("sha256", sha256).put("size", size));
		rf.setDefaultUrl(url);
		return rf;
	}

	@Test
	public void downloadsCheckedFileThenKeepsIt() throws Exception {
		RemoteFile rf = remote(serve("a.txt"), sha256(BODY), BODY.length());
		assertTrue(rf.sync());
		assertTrue(rf.getModified());
		assertEquals(BODY, read(rf.mTarget));
		// The server is down, so the second sync can only succeed if it finds the existing target
		// matches the hash and size. It then reports no modification.
		mServer.stop(0);
		RemoteFile again = remote(rf.mDefaultUrl, sha256(BODY), BODY.length());
		assertTrue(again.sync());
		assertFalse(again.getModified());
	}

	@Test
	public void wrongHashDeletesDownload() throws Exception {
		RemoteFile rf = remote(serve("b.txt"), sha256("other"), BODY.length());
		assertFalse(rf.sync());
		assertFalse(rf.mTarget.exists());
		// A hash mismatch removes both the finished target and the temp file, so no partial data
		// is resumed later.
		assertFalse(rf.mTempFile.exists());
	}

	@Test
	public void resumesPartialDownloadWithRange() throws Exception {
		RemoteFile rf = remote(serve("c.txt"), sha256(BODY), BODY.length());
		// The temp file holds bytes 0 to 7. Resuming asks for "bytes=8-", and the server answers
		// 206 with the remaining 12 bytes, 20 - 8.
		write(rf.mTempFile, BODY.substring(0, 8));
		final long[] received = new long[1];
		rf.setProgressListener(new RemoteFile.ProgressListener() {
			public void onProgress(long current, long total) { received[0] = current; }
		});
		assertTrue(rf.sync());
		assertEquals(BODY.length() - 8, received[0]);
		assertEquals(BODY, read(rf.mTarget));
	}

	@Test
	public void verifierRefusalDiscardsFile() throws Exception {
		RemoteFile rf = remote(serve("d.txt"), sha256(BODY), BODY.length());
		rf.setVerifier(new RemoteFile.Verifier() {
			public boolean verify(File file) { return false; }
		});
		assertFalse(rf.sync());
		assertFalse(rf.mTarget.exists());
	}

	@Test
	public void unchangedFileAnswers304() throws Exception {
		// With no hash and no size, the first sync keeps the server's ETag. A new RemoteFile for
		// the same URL sends it back and gets 304, and the target left by the first sync is
		// unchanged.
		RemoteFile rf = remote(serve("e.txt"), null, -1);
		assertTrue(rf.sync());
		RemoteFile again = remote(rf.mDefaultUrl, null, -1);
		assertEquals(304, again.download(rf.mDefaultUrl));
		assertEquals(BODY, read(again.mTarget));
	}

	@Test
	public void deletedTargetFetchedAgainDespiteEtag() throws Exception {
		RemoteFile rf = remote(serve("i.txt"), null, -1);
		assertTrue(rf.sync());
		// The ETag is still recorded, but with the target gone the file must still be downloaded
		// again.
		rf.mTarget.delete();
		assertTrue(remote(rf.mDefaultUrl, null, -1).sync());
		assertEquals(BODY, read(rf.mTarget));
	}

	@Test
	public void connectionLostInBodyIsNoSuccess() throws Exception {
		// Declared length 0 means a body of unknown length. Throwing after the write closes the
		// stream mid-response, so the client never sees a proper end.
		mServer.createContext("/cut", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(BODY.getBytes());
			exchange.getResponseBody().flush();
			throw new java.io.IOException("connection lost");
		});
		RemoteFile rf = remote(new URL("http://127.0.0.1:" + mServer.getAddress().getPort() + "/cut"), null, -1);
		assertFalse(rf.sync());
		assertFalse(rf.mTarget.exists());
	}

	@Test
	public void noSpaceAnswers507() throws Exception {
		// A size of Long.MAX_VALUE / 2 bytes cannot fit in free space, and download answers 507.
		RemoteFile rf = remote(serve("f.txt"), sha256(BODY), Long.MAX_VALUE / 2);
		assertEquals(507, rf.download(rf.mDefaultUrl));
	}

	@Test
	public void repeatedErrorsBlockUrl() throws Exception {
		RemoteFile rf = remote(serve("h.txt"), sha256(BODY), BODY.length());
		assertFalse(rf.isBlocked(rf.mDefaultUrl));
		for (int i = 0; i < 2; i++) // 2^2 * 30 s of backoff
			rf.recordDownloadResult(rf.mDefaultUrl, 500, null);
		Thread.sleep(200); // blocked strictly after the last error, and for seconds
		assertTrue(rf.isBlocked(rf.mDefaultUrl));
		// A blocked URL makes download return -1.
		assertEquals(-1, rf.download(rf.mDefaultUrl));
	}

	@Test
	public void syncWithRunnableReportsThroughHandler() throws Exception {
		// The Handler on the main looper is where the Runnable passed to sync(Runnable) is
		// reported. The result is read afterwards with getSyncResult.
		RemoteFile rf = new RemoteFile(new File(mCtx.getFilesDir(), "g.txt"), new Handler(Looper.getMainLooper()));
		rf.setAttrs(new JSONObject().put("sha256", sha256(BODY)).put("size", BODY.length()));
		rf.setDefaultUrl(serve("g.txt"));
		final boolean[] done = new boolean[1];
		rf.sync(new Runnable() {
			public void run() { done[0] = true; }
		});
		waitFor(() -> done[0]);
		assertTrue(rf.getSyncResult());
	}
}
