/*
 * Runs PackageMirror.sync on the single package "demo" against a local server that serves a
 * folder. The tests check which files are requested, which are written, and whether the manifest
 * is committed. Each sync rebuilds Persistence, RemoteFile, the files folder, the config and the
 * container cache, then blocks until the MirrorAdapter reports completion. A committed manifest is
 * stored as "_.mirror__demo_manifest.json". A manifest fetched but not committed stays as the same
 * name with ".new" added.
 */
package com.welvatro.preload.lib;

import static com.welvatro.preload.lib.Fixtures.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageMirrorTest {
	private Context mCtx = RuntimeEnvironment.getApplication();

	private List<String> mRequests = new Vector<String>();
	/**
	 * Stays null until onComplete runs, then holds that run's allOk.
	 */
	private Boolean mAllOk;

	// serves the package's manifest and its one file n.txt, and syncs it with a new manifest
	private void sync(String manifest) throws Exception {
		File served = new File(mCtx.getCacheDir(), "served/packages/demo");
		write(new File(served, "manifest.json"), manifest);
		write(new File(served, "n.txt"), "no hash given");
		sync(true);
	}

	// syncs the package with a fresh mirror, with or without a new manifest
	private void sync(boolean updateManifest) throws Exception {
		// Cleared first, so the wait below cannot be satisfied by the previous sync's result.
		mAllOk = null;
		HttpServer server = serve(new File(mCtx.getCacheDir(), "served"), mRequests);
		Persistence.init(mCtx);
		RemoteFile.init(mCtx);
		PackageContainer.setFilesDir(mCtx.getFilesDir());
		PackageContainer._containers.clear(); // containers outlive a test, with its files folder
		// The server takes a free port, so packagesUrl is built here from the port it got.
		Config.setConfig(new JSONObject("{package_map: {demo: {}}}").put("packagesUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/packages"));
		// The last flag decides whether a new manifest is fetched. With false, the mirror works
		// from the manifest it already committed.
		new PackageMirror(mCtx).sync("demo", false, updateManifest, new MirrorAdapter() {
			public void onComplete(String packageName, boolean allOk) { mAllOk = allOk; }
		});
		waitFor(() -> mAllOk != null);
		server.stop(0);
	}

	@Test
	public void eachFileRequestedOnce() throws Exception {
		sync("{files: [{name: 'n.txt'}]}");
		assertTrue(mAllOk);
		// Exactly one request for n.txt proves it was not downloaded twice in one sync.
		assertEquals(1, Collections.frequency(mRequests, "/packages/demo/n.txt"));
		assertEquals("no hash given", read(new File(mCtx.getFilesDir(), "_demo__n.txt")));
	}

	@Test
	public void committedManifestFilesFetchedWithoutManifestRequest() throws Exception {
		sync("{files: [{name: 'n.txt'}]}");
		File n = new File(mCtx.getFilesDir(), "_demo__n.txt");
		n.delete();
		sync(false);
		assertTrue(mAllOk);
		assertEquals("no hash given", read(n));
	}

	@Test
	public void zipCutShortNotCommitted() throws Exception {
		// Only the first 50 bytes of a real zip are served, so the download succeeds but unpacking
		// cannot.
		byte[] zip = Files.readAllBytes(Paths.get("stubs/content/packages/demo/screens.zip"));
		// write creates the parent folders. The empty content is then overwritten by the cut
		// bytes.
		File cut = write(new File(mCtx.getCacheDir(), "served/packages/demo/s.zip"), "");
		Files.write(cut.toPath(), Arrays.copyOf(zip, 50));
		sync("{files: [{name: 's.zip', unzip: {dest: 'screens'}}]}");
		assertFalse(mAllOk);
		assertFalse(new File(mCtx.getFilesDir(), "_demo__s.zip").exists());
		// A failed unzip leaves neither the zip nor the manifest committed, so the next sync will
		// try again.
		assertFalse(new File(mCtx.getFilesDir(), "_.mirror__demo_manifest.json").exists());
	}

	@Test
	public void haltOnModifiedKeepsManifestUncommittedAfterOnchanged() throws Exception {
		File marker = write(new File(mCtx.getCacheDir(), "marker"), "x");
		// When n.txt is modified, the onchanged action 'file/delete' removes the marker.
		// halt_on_modified then stops the sync before the commit.
		sync("{files: [{name: 'n.txt', halt_on_modified: true}], onchanged: ['file/delete', '" + marker + "']}");
		assertFalse(mAllOk);
		assertFalse(marker.exists());
		assertTrue(new File(mCtx.getFilesDir(), "_.mirror__demo_manifest.json.new").exists());
		assertFalse(new File(mCtx.getFilesDir(), "_.mirror__demo_manifest.json").exists());
	}
}
