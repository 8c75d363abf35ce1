/*
 * With the network off, a config.json holding settings under savedConfigKey() is enough for Config
 * to become ready when the service starts and to serve those settings.
 */
package com.welvatro.preload.lib;

import static com.welvatro.preload.lib.Fixtures.*;
import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SavedConfigTest {
	@Test
	public void savedConfigAppliedWithNoServer() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		noNetwork();
		// The org.json parser accepts single-quoted and unquoted names, so this text is valid for
		// it.
		write(new File(ctx.getFilesDir(), "config.json"), "{'" + Config.savedConfigKey() + "': {saved: 'yes'}}");
		startService();
		waitFor(() -> Config.isReady());
		assertEquals("yes", Config.getString("saved"));
	}
}
