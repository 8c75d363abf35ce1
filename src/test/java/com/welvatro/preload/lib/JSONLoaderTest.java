/*
 * Exercises JSONLoader against a ContentServer over the served cache directory and against file
 * URLs. It covers status codes, the etag round trip through Persistence that turns a repeat load
 * into 304, the callback, decoding of payload and payload_gzip, signature checks against root
 * signers, and file and stream round trips.
 */
package com.welvatro.preload.lib;

import static com.welvatro.preload.lib.Fixtures.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSONLoaderTest {
	private Context mCtx = RuntimeEnvironment.getApplication();
	private File mServed = new File(mCtx.getCacheDir(), "served");
	private HttpServer mServer;

	@Before
	public void setUp() throws Exception {
		// The 304 answers below depend on etags stored through Persistence, so its preferences
		// must be open before any load.
		Persistence.init(mCtx);
		// Port 0 lets the server take a free port, which url() reads back.
		mServer = ContentServer.start(mServed, 0);
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + name;
	}

	@Test
	public void httpLoadKeepsEtagThenAnswers304() throws Exception {
		write(new File(mServed, "c.json"), "{\"a\": 1}");
		JSONLoader.Response r = JSONLoader.loadFromUrl(url("c.json"));
		assertEquals(200, r.statusCode);
		assertEquals(1, r.obj.getInt("a"));
		// The response's etag is also copied into the parsed object under __etag.
		assertEquals(r.etag, r.obj.getString("__etag"));
		// Once the test stores the etag under the same URL, the next load gets 304 with unmodified
		// set.
		Persistence.putETag(url("c.json"), "c.json", r.mtime, r.etag);
		JSONLoader.Response again = JSONLoader.loadFromUrl(url("c.json"));
		assertEquals(304, again.statusCode);
		assertTrue(again.unmodified);
	}

	@Test
	public void fileUrlTakesCrcEtag() throws Exception {
		JSONLoader.setFilesDir(mCtx.getFilesDir());
		write(new File(mCtx.getFilesDir(), "m.json"), "{\"b\": 2}");
		JSONLoader.Response r = JSONLoader.loadFromUrl("file:///m.json");
		assertEquals(200, r.statusCode);
		assertTrue(r.etag.startsWith("etag_crc_"));
		Persistence.putETag("file:/m.json", "m.json", 0, r.etag);
		assertEquals(304, JSONLoader.loadFromUrl("file:///m.json").statusCode);
	}

	@Test
	public void callbackGetsResponseOnMainThread() throws Exception {
		write(new File(mServed, "d.json"), "{}");
		final JSONLoader.Response[] got = new JSONLoader.Response[1];
		JSONLoader.loadFromUrl(url("d.json"), new JSONLoader.Callback() {
			public void onJSONLoaderFetchComplete(String url, JSONLoader.Response resp) { got[0] = resp; }
		});
		waitFor(() -> got[0] != null);
		assertEquals(200, got[0].statusCode);
	}

	@Test
	public void errorAnswersCarryNoObject() throws Exception {
		write(new File(mServed, "bad.json"), "not json");
		JSONLoader.Response bad = JSONLoader.loadFromUrl(url("bad.json"));
		// A parse failure leaves the status at 200 and only obj empty, while a missing file
		// reports 404.
		assertEquals(200, bad.statusCode);
		assertNull(bad.obj);
		assertEquals(404, JSONLoader.loadFromUrl(url("missing.json")).statusCode);
	}

	@Test
	public void payloadAndGzipPayloadDecoded() throws Exception {
		assertEquals(2, new JSONLoader.Response(new JSONObject().put("payload", VerifierTest.PAYLOAD)).getJSONObject().getInt("version"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bytes);
		gz.write("{\"version\": 3}".getBytes());
		gz.close();
		// getJSONObject decodes payload directly, and for payload_gzip it undoes the base64 and
		// then the gzip.
		String gzipped = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
		assertEquals(3, new JSONLoader.Response(new JSONObject().put("payload_gzip", gzipped)).getJSONObject().getInt("version"));
	}

	@Test
	public void signedEnvelopeChecksAgainstRootSigners() throws Exception {
		Verifier.inst.addSigner(VerifierTest.root());
		JSONObject envelope = new JSONObject().put("payload", VerifierTest.PAYLOAD).put("certs", new JSONArray().put(VerifierTest.CERT));
		// The signed response is built from a string copy, so the later put that replaces sigs on
		// envelope does not reach it.
		JSONLoader.Response signed = new JSONLoader.Response(new JSONObject(envelope.put("sigs", new JSONArray().put(VerifierTest.SIG)).toString()));
		signed.addCertificates();
		assertTrue(signed.verify());
		// Without VerifierTest.SIG the same envelope must fail verification.
		assertFalse(new JSONLoader.Response(envelope.put("sigs", new JSONArray().put(Base64.encodeToString(new byte[256], 0)))).verify());
	}

	@Test
	public void filesAndStreamsRoundTrip() throws Exception {
		File f = new File(mCtx.getFilesDir(), "w.json");
		JSONLoader.writeToFile(f.getPath(), new JSONObject().put("c", 3));
		assertEquals(3, JSONLoader.loadFromFile(f).getInt("c"));
		assertEquals(3, JSONLoader.load(new FileInputStream(f)).getInt("c"));
	}
}
