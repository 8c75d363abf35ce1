package com.welvatro.preload.lib;

import static com.welvatro.preload.lib.Fixtures.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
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

	@Test
	public void eachFileRequestedOnce() throws Exception {
		File served = new File(mCtx.getCacheDir(), "served/packages/demo");
		write(new File(served, "manifest.json"), "{files: [{name: 'n.txt'}]}");
		write(new File(served, "n.txt"), "no hash given");
		List<String> requests = new Vector<String>();
		HttpServer server = serve(new File(mCtx.getCacheDir(), "served"), requests);
		Persistence.init(mCtx);
		RemoteFile.init(mCtx);
		PackageContainer.setFilesDir(mCtx.getFilesDir());
		Config.setConfig(new JSONObject("{package_map: {demo: {}}}").put("packagesUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/packages"));
		final boolean[] done = new boolean[1];
		new PackageMirror(mCtx).sync("demo", false, true, new MirrorAdapter() {
			public void onComplete(String packageName, boolean allOk) { done[0] = allOk; }
		});
		waitFor(() -> done[0]);
		server.stop(0);
		assertEquals(1, Collections.frequency(requests, "/packages/demo/n.txt"));
		assertEquals("no hash given", read(new File(mCtx.getFilesDir(), "_demo__n.txt")));
	}
}
