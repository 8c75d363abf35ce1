/*
 * ShellCommand's su runs a shell line as root and returns its exit status. The tests check that
 * the command runs with user id 0 and that a given InputStream becomes the command's standard
 * input.
 */
package com.welvatro.preload.lib;

import static com.welvatro.preload.lib.Fixtures.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellCommandTest {
	private File mOut = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.txt");

	@Test
	public void suRunsCommand() throws Exception {
		// The uid is redirected into a file, so the test can read it back and check it equals 0.
		assertEquals(0, new ShellCommand().su.runWaitFor("echo $(id -u) > '" + mOut + "'"));
		assertEquals("0\n", read(mOut));
	}

	@Test
	public void suFeedsStreamToCommand() throws Exception {
		new ShellCommand().su.runWaitFor("cat > '" + mOut + "'", new ByteArrayInputStream("fed".getBytes()));
		assertEquals("fed", read(mOut));
	}
}
