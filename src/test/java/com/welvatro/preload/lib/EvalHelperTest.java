/*
 * Runs call expressions through Eval with this package's EvalHelper, checking the file calls, the
 * apkFile calls on a built archive, an unknown call and the boolValue rules.
 */
package com.welvatro.preload.lib;

import static com.welvatro.preload.lib.Fixtures.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.welvatro.common.lib.eval.Eval;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EvalHelperTest {
	private Context mCtx = RuntimeEnvironment.getApplication();

	private Object eval(String pkg, String expr) throws Exception {
		return new Eval(new EvalHelper(mCtx, pkg), mCtx).eval(new JSONArray(expr));
	}

	@Test
	public void fileCallsOnPackageFiles() throws Exception {
		// Needed so that package file names resolve under the files directory: for package demo,
		// x.txt is the file _demo__x.txt.
		PackageContainer.setFilesDir(mCtx.getFilesDir());
		File f = write(new File(mCtx.getFilesDir(), "_demo__x.txt"), "abc");
		assertEquals(true, eval("demo", "['file/exists', 'x.txt']"));
		// file/length comes back as a Long, 3 for the three bytes of abc.
		assertEquals(3L, eval("demo", "['file/length', 'x.txt']"));
		// With a null package the argument is taken as a full path.
		assertEquals(true, eval(null, "['file/delete', '" + f + "']"));
		assertFalse(f.exists());
		assertEquals(false, eval("demo", "['file/exists', 'x.txt']"));
	}

	@Test
	public void apkFileReadsArchive() throws Exception {
		String apk = new File("target/resources.ap_").getAbsolutePath();
		assertEquals("com.welvatro.preload.lib", eval(null, "['apkFile/packageName', '" + apk + "']"));
		assertEquals(26, eval(null, "['apkFile/versionCode', '" + apk + "']"));
	}

	@Test
	public void otherCallsAndValues() throws Exception {
		Eval e = new Eval(new EvalHelper(mCtx));
		assertNull(e.eval(new JSONArray("['no/such/call']")));
		assertTrue(e.boolValue(e.eval(true)) && e.boolValue(2) && e.boolValue("true"));
		// Only the exact string true counts as true; yes, null and the number 0 are all false.
		assertFalse(e.boolValue(false) || e.boolValue(0) || e.boolValue("yes") || e.boolValue(null));
	}
}
