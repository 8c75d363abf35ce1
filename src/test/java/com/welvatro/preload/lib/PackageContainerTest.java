/*
 * Checks how PackageContainer turns a package and asset name into a file name or path, how it
 * picks the active package from the "package_map" config, and how it decides whether a package is
 * ready. The files folder, the container cache and the stack variables are all static. setUp
 * resets all three so that one test's containers and variables do not carry into the next. Every
 * call to packageMap replaces the whole config, so a test can swap maps partway through.
 */
package com.welvatro.preload.lib;

import static com.welvatro.preload.lib.Fixtures.*;
import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageContainerTest {
	private Context mCtx = RuntimeEnvironment.getApplication();
	private File mFiles = mCtx.getFilesDir();

	@Before
	public void setUp() {
		PackageContainer.setFilesDir(mFiles);
		// Containers are cached by name, so without this clear a container could keep a config
		// file read in an earlier test.
		PackageContainer._containers.clear();
		PackageContainer.setStackVars(null);
	}

	/**
	 * Installs a config holding only "package_map". Any other config keys and any earlier map are
	 * dropped.
	 */
	private void packageMap(String json) throws Exception {
		Config.setConfig(new JSONObject().put("package_map", new JSONObject(json)));
	}

	@Test
	public void namesFollowLayoutPrefixAndLanguage() throws Exception {
		File root = new File(mCtx.getCacheDir(), "root");
		// The four layouts. plain uses the default flat "_name__file" naming. dirs sets use_dirs
		// and so maps into a packages/dirs/ folder. rooted gives its own assets folder and keeps
		// the bare file name. pre reads asset_prefix from its own config file, written below.
		packageMap("{plain: {}, dirs: {use_dirs: true}, rooted: {root: '" + root + "'}, pre: {}}");
		write(new File(mFiles, "_pre__config.json"), "{asset_prefix: 'hd_'}");
		assertEquals("_plain__a.png", PackageContainer.resolveAssetFilename("plain", "a.png"));
		assertEquals("packages/dirs/a.png", PackageContainer.resolveAssetFilename("dirs", "a.png"));
		// A package name before '#' sends the asset to that package, whatever package is passed as
		// the first argument.
		assertEquals("packages/dirs/b.png", PackageContainer.resolveAssetFilename("plain", "dirs#b.png"));
		assertEquals("a.png", PackageContainer.resolveAssetFilename("rooted", "a.png"));
		assertEquals(root.getPath(), PackageContainer.getContainer("rooted").getAssetsPath());
		assertEquals("_pre__hd_a.png", PackageContainer.resolveAssetFilename("pre", "a.png"));
		// A leading '-' skips the package's asset prefix, giving "_pre__a.png" instead of
		// "_pre__hd_a.png".
		assertEquals("_pre__a.png", PackageContainer.resolveAssetFilename("pre", "-a.png"));
		HashMap<String, Object> vars = new HashMap<String, Object>();
		// The "+lang" stack variable fills the "<lang>" placeholder, so "t_<lang>.png" becomes
		// "t_fr.png".
		vars.put("+lang", "fr");
		PackageContainer.setStackVars(vars);
		assertEquals("_plain__t_fr.png", PackageContainer.resolveAssetFilename("plain", "t_<lang>.png"));
	}

	@Test
	public void activePackageByPriorityThenPreference() throws Exception {
		// Both true and 1 count as active. Of the two active packages, high wins with priority 5
		// over 1, and off is left out.
		packageMap("{low: {active: true, priority: 1}, high: {active: 1, priority: 5}, off: {active: false}}");
		assertEquals("high", PackageContainer.getActivePackage(mCtx));
		write(new File(mFiles, "_high__note.txt"), "hello");
		// getContainer() with no name uses the active package, so "note.txt" is read from
		// "_high__note.txt".
		assertEquals("hello", PackageContainer.getContainer().loadFileAsString("note.txt"));
		// A preferred name is returned even though that package is marked inactive.
		assertEquals("off", PackageContainer.getActivePackage(mCtx, "off"));
		packageMap("{off: {active: false}}");
		// With no active package left in the map, the default package name is the result.
		assertEquals(PackageContainer.DEFAULT_PACKAGE, PackageContainer.getActivePackage(mCtx));
	}

	@Test
	public void requiredAndLoadedSets() throws Exception {
		// Required holds a and b: a is active, and b is required by the string 'true' even though
		// it is inactive. Loaded adds c through loaded: true. d is in neither set, since active 0
		// is false.
		packageMap("{a: {active: true}, b: {active: false, required: 'true'}, c: {loaded: true}, d: {active: 0}}");
		assertEquals(Set.of("a", "b"), PackageContainer.getRequiredPackages(mCtx));
		assertEquals(Set.of("a", "b", "c"), PackageContainer.getLoadedPackages(mCtx));
	}

	@Test
	public void readyWhenEveryManifestFileIsThere() throws Exception {
		packageMap("{p: {}}");
		write(new File(mFiles, "_p__config.json"), "{version: '1'}");
		write(new File(mFiles, "_p__manifest.json"), "{files: [{name: 'x.txt'}]}");
		PackageContainer pc = PackageContainer.getContainer("p");
		// The manifest lists x.txt, which does not exist yet.
		assertFalse(pc.ready());
		write(new File(mFiles, "_p__x.txt"), "x");
		assertTrue(pc.ready());
		// markBusy makes the container not ready even though every file is there, until markReady.
		pc.markBusy();
		assertFalse(pc.ready());
		pc.markReady();
		assertTrue(pc.ready());
		write(new File(mFiles, "_p__config.json"), "{version: '2'}");
		// The version is read once and cached in the container. The new config file only shows
		// after flushContainer drops the cached container.
		assertEquals("1", pc.version());
		PackageContainer.flushContainer("p");
		assertEquals("2", PackageContainer.getContainer("p").version());
	}

	@Test
	public void inheritedPathOnlyWhereFileExists() throws Exception {
		packageMap("{child: {}, first: {}, second: {}}");
		// Lookup tries the child first, then first, then second. Only second has img.png, so its
		// path is returned. For none.png nothing exists anywhere, and the child's own path is
		// returned.
		write(new File(mFiles, "_child__config.json"), "{inherit_packages: ['first', 'second']}");
		write(new File(mFiles, "_second__img.png"), "png");
		assertEquals(new File(mFiles, "_second__img.png").getPath(), PackageContainer.resolveAssetPath("child", "img.png"));
		assertEquals(new File(mFiles, "_child__none.png").getPath(), PackageContainer.resolveAssetPath("child", "none.png"));
	}
}
