/*
 * Tests ZipExpander. expandZip unpacks a stream into a given folder. expand takes either a package
 * name, giving flat "_pkg__" names in the files folder, or an absolute folder path. createZip
 * packs folders so that their paths are kept below their parent. Entries that would land outside
 * the destination make expandZip throw SecurityException, and expand writes nothing outside for
 * them.
 */
package com.welvatro.preload.lib;

import static com.welvatro.preload.lib.Fixtures.*;
import static org.junit.Assert.*;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZipExpanderTest {
	private Context mCtx = RuntimeEnvironment.getApplication();
	private File mFiles = mCtx.getFilesDir();

	@Before
	public void setUp() {
		// Package-name expansion writes into PackageContainer's files folder, so it must point at
		// this test's folder.
		PackageContainer.setFilesDir(mFiles);
	}

	// name, content, name, content, ...; a name ending in "/" is a folder
	private static ByteArrayInputStream zip(String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bytes);
		for (int i = 0; i < entries.length; i += 2) {
			zos.putNextEntry(new ZipEntry(entries[i]));
			zos.write(entries[i + 1].getBytes());
		}
		zos.close();
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	@Test
	public void expandZipIntoFilesFolder() throws Exception {
		ZipExpander.expandZip(zip("d/one.txt", "one"), new File(mFiles, "out"));
		assertEquals("one", read(new File(mFiles, "out/d/one.txt")));
	}

	@Test
	public void packageZipTakesMungedNames() throws Exception {
		ZipExpander.expand(mCtx, zip("one.txt", "one"), "pkg");
		assertEquals("one", read(new File(mFiles, "_pkg__one.txt")));
	}

	@Test
	public void absoluteFolderWrittenThroughRootShell() throws Exception {
		File dest = new File(mCtx.getCacheDir(), "abs");
		dest.mkdirs();
		// The folder entry "sub/" comes before the file inside it, and its content is empty.
		ZipExpander.expand(mCtx, zip("sub/", "", "sub/two.txt", "two"), dest.getPath());
		assertEquals("two", read(new File(dest, "sub/two.txt")));
	}

	@Test
	public void entriesOutsideDestinationRejected() throws Exception {
		File dest = new File(mFiles, "in");
		dest.mkdirs();
		try {
			// "../../evil.txt" leaves the files folder altogether. "../beside.txt" lands next to
			// "in", still inside the files folder, and is rejected just the same.
			ZipExpander.expandZip(zip("../../evil.txt", "x"), dest);
			fail("zip slip not detected");
		} catch (SecurityException expected) {
		}
		try {
			ZipExpander.expandZip(zip("../beside.txt", "x"), dest);
			fail("entry beside the unzip location not detected");
		} catch (SecurityException expected) {
		}
		// No exception is caught here, so expand must handle the bad entry itself. The checks
		// below show it wrote nothing outside the destination.
		ZipExpander.expand(mCtx, zip("../evil.txt", "x"), dest.getPath());
		assertFalse(new File(mFiles, "evil.txt").exists());
		assertFalse(new File(mFiles.getParentFile(), "evil.txt").exists());
	}

	@Test
	public void createZipKeepsTreeBelowItsParent() throws Exception {
		write(new File(mFiles, "tree/a.txt"), "a");
		File zip = new File(mCtx.getCacheDir(), "tree.zip");
		// The listed folder is kept with its own name, so the zip holds "tree/a.txt" and unpacks
		// to copy/tree/a.txt.
		ZipExpander.createZip(zip.getPath(), Arrays.asList(new File(mFiles, "tree").getPath()));
		ZipExpander.expandZip(new FileInputStream(zip), new File(mFiles, "copy"));
		assertEquals("a", read(new File(mFiles, "copy/tree/a.txt")));
	}
}
