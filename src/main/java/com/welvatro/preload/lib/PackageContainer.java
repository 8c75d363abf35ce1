/*
 * Keeps one lazily built container per package name and resolves asset names to file paths under a
 * shared files directory. Static state is shared by every caller: the container registry, the
 * current package, the files directory and the stack variables used for `<lang>` substitution.
 * `setFilesDir` must run before any container is built, because `configure` reads `_filesDir`
 * first. An asset name may use `pkg#name` to redirect to another package, and a leading `-` to
 * skip the package's asset prefix. `getActivePackage` evaluates the package map's expressions and
 * sets the current package that the single-argument helpers resolve against.
 */
package com.welvatro.preload.lib;

import android.content.Context;

import com.welvatro.common.lib.eval.Eval;
import com.welvatro.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackageContainer {
	public static final String DEFAULT_PACKAGE = "DEFAULT";
	public static final String LOG_ID = "PackageContainer";
	// Track the currently active package name
	public static String _currentPackage = DEFAULT_PACKAGE;
	public static long _currentPackageExpiration = -1;
	/**
	 * Read only by performSubstitutions for "+lang"; while it is unset the lookup exception is
	 * swallowed and `<lang>` is replaced with an empty string.
	 */
	public static HashMap<String, Object> _stackVars;
	public static void setStackVars(HashMap<String, Object> stackVars) {
		_stackVars = stackVars;
	}

	/**
	 * If this is still null when a container is first built, configure throws; getContainer
	 * catches that, returns null and caches nothing, so a later call retries.
	 */
	public static File _filesDir;
	// Registry of known packages based on package name
	public static HashMap<String, PackageContainer> _containers = new HashMap<String, PackageContainer>();
	// The name of this package
	private String _packageName;
	// The package specific assets path
	private String _assetsPath;
	// The package specific config
	private JSONObject _pkgConfig;
	private JSONObject _manifest;
	// Is this container ready for use?
	private boolean _ready = false;
	/**
	 * Until Config is ready neither flag is set, so each accessor below calls configure again and
	 * the layout is picked up on first use after config loads.
	 */
	private boolean _configured = false;
	/**
	 * Guards re-entry: loadConfig calls mungedName(this), which calls name() and so configure on
	 * this same instance while it is still configuring.
	 */
	private boolean _configuring = false;
	private boolean _useDirs = false;
	private boolean _skipInnerDirs = false;

	/**
	 * Containers are cached even when still unconfigured; a failed construction returns null and
	 * leaves the registry untouched.
	 */
	public static synchronized PackageContainer getContainer(String packageName) {
		PackageContainer pc = null;
		if (_containers.containsKey(packageName)) {
			pc = _containers.get(packageName);
		} else {
			try {
				pc = new PackageContainer(packageName);
				_containers.put(packageName, pc);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pc;
	}
	
	/**
	 * The next getContainer for this name builds a fresh container that re-reads the package map,
	 * config and manifest.
	 */
	public static synchronized void flushContainer(String packageName) {
		_containers.remove(packageName);
	}

	public static PackageContainer getContainer() {
		return getContainer(_currentPackage);
	}

	public static String currentPackageName() {
		return _currentPackage;
	}

	public static long currentPackageExpiration() {
		return _currentPackageExpiration;
	}

	public static void setFilesDir(File filesDir) {
		_filesDir = filesDir;
	}

	//
	// Utility functions:
	//

	public static PackageContainer getEffectivePackageContainer(String refPackage, String assetName) {
		PackageContainer ref = getContainer(refPackage);
		return getEffectivePackageContainer(ref, assetName);
	}
		
	/**
	 * Only the container is redirected: "fr#intro.png" yields the "fr" container, and a name
	 * without '#' returns ref unchanged. Callers still pass the full name on, and
	 * resolveAssetFilename splits it again itself.
	 */
	public static PackageContainer getEffectivePackageContainer(PackageContainer ref, String assetName) {
		String[] vals = assetName.split("#");
		if (vals.length > 1) {
			ref = getContainer(vals[0]);
			assetName = vals[1];
		}
		return ref;
	}

	/**
	 * Example for package "fr" and "config.json": with use_dirs set the result is
	 * "packages/fr/config.json", otherwise "_fr__config.json". A null ref, the package "_" or a
	 * root-based package leaves the name unchanged. Reading the flags calls configure on ref.
	 */
	public static String mungedName(PackageContainer ref, String fileName) {
		String package_name = "_";
		boolean useDirs = false;
		boolean skipInnerDirs = false;
		if (ref != null) {
			package_name = ref.name();
			useDirs = ref.useDirs();
			skipInnerDirs = ref.skipInnerDirs();
		}
		String munged_name = fileName;
		if (!package_name.equals("_") && !skipInnerDirs) {
			if (useDirs) {
				munged_name = "packages/" + package_name + "/" + fileName;
			} else {
				munged_name = "_" + package_name + "__" + fileName;
			}
		}
		return munged_name;
	}

	/**
	 * A missing `_stackVars` or "+lang" entry removes `<lang>` entirely, so "intro_<lang>.png"
	 * becomes "intro_.png".
	 */
	public static String performSubstitutions(String assetName) {
		String lang = "";
		try { lang = (String) _stackVars.get("+lang"); } catch (Exception e) {};
		assetName = assetName.replaceAll("<lang>", lang != null ? lang : "");
		return assetName;
	}

	/**
	 * Order matters: substitution happens before the '#' split, and the '-' check runs on the part
	 * after '#'. Example: "fr#logo.png" with asset_prefix "img/" and flat layout gives
	 * "_fr__img/logo.png", while "fr#-logo.png" gives "_fr__logo.png". A missing config or prefix
	 * key just leaves the name unprefixed, and a null ref yields ".illegal".
	 */
	public static String resolveAssetFilename(PackageContainer ref, String assetName, boolean isMirror) {
		assetName = performSubstitutions(assetName);
		String munged_name = ".illegal";
		if (ref == null) {
			Log.w(LOG_ID, "resolveAssetFilename(): " + assetName + ", pc = null");			
		} else {
			String[] vals = assetName.split("#");
			if (vals.length > 1) {
				ref = getContainer(vals[0]);
				assetName = vals[1];
			}
			if (assetName.startsWith("-")) {
				assetName = assetName.substring(1);
				isMirror = true;
			}
			String real_name = assetName;
			if (!isMirror) {
				try {
					real_name = ref.getConfig().getString("asset_prefix") + assetName;
				} catch (Exception e) {}
			}
			munged_name = mungedName(ref, real_name);
			Log.i(LOG_ID, "resolveAssetFilename(" + ref + ", " + real_name + ") = " + munged_name);
		}
		return munged_name;
	}

	public static String resolveAssetFilename(PackageContainer ref, String fileName) {
		return resolveAssetFilename(ref, fileName, false);
	}

	public static String resolveAssetFilename(String refPackage, String fileName) {
		PackageContainer ref = getEffectivePackageContainer(refPackage, fileName);
		return resolveAssetFilename(ref, fileName);
	}

	public static String resolveAssetFilename(String refPackage, String fileName, boolean isMirror) {
		PackageContainer ref = getEffectivePackageContainer(refPackage, fileName);
		return resolveAssetFilename(ref, fileName, isMirror);
	}

	public static String resolveAssetFilename(String fileName) {
		PackageContainer ref = getEffectivePackageContainer(_currentPackage, fileName);
		return resolveAssetFilename(ref, fileName);
	}
	
	/**
	 * A fresh visited set per top-level lookup, so separate lookups do not block each other's
	 * inheritance search.
	 */
	public static String resolveAssetPath(String refPackage, String fileName) {
		Set<String> loopCheck = new HashSet<String>();
		return resolveAssetPath(refPackage, fileName, loopCheck);
	}

	/**
	 * loopCheck holds every package already visited, so inheritance cycles end. An inherited path
	 * is taken only where the file exists; otherwise the package's own path is returned.
	 */
	public static String resolveAssetPath(String refPackage, String fileName, Set<String> loopCheck) {
		loopCheck.add(refPackage);
		// Built from `_filesDir` rather than the container's own assets path, so a package with a
		// "root" entry is not searched under that root here.
		String assetPath = _filesDir.getAbsolutePath() + File.separator + resolveAssetFilename(refPackage, fileName);
		if (! new File(assetPath).exists()) {
			// Check packages it inherits from as well
			PackageContainer ref = getContainer(refPackage);
			try {
				JSONArray inherits = ref.getConfig().optJSONArray("inherit_packages");
				if (inherits != null) {
					// Depth first in array order: if A inherits [B, C] and B inherits [A], a miss
					// in A tries B, skips A as already visited, and then tries C. The first
					// existing path wins.
					for (int pos = 0; pos < inherits.length(); pos++) {
						String pkg = inherits.getString(pos);
						if (! loopCheck.contains(pkg))  {
							String path = resolveAssetPath(pkg, fileName, loopCheck);
							if (new File(path).exists()) {
								return path;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return assetPath;
	}

	/**
	 * Unlike the two-argument form, this uses the container's assets path, which may be its
	 * "root", and does no inheritance search.
	 */
	public static String resolveAssetPath(String refPackage, String fileName, boolean isMirror) {
		PackageContainer ref = getEffectivePackageContainer(refPackage, fileName);
		String assetPath = ref.getAssetsPath() + File.separator + resolveAssetFilename(refPackage, fileName, isMirror);
		Log.i(LOG_ID, "resolveAssetPath: " + assetPath);
		return assetPath;
	}

	public static String resolveAssetPath(String fileName) {
		return resolveAssetPath(_currentPackage, fileName);
	}

	/**
	 * Each entry with an "active" expression, or whose key is the preferred name, is evaluated.
	 * Matches keep the highest "priority" (default 0), and ties keep the first seen. A preferred
	 * entry that does not match takes priority 100. Example: X matching with priority 5 and a
	 * non-matching preferred DEFAULT gives DEFAULT in either iteration order, since 5 does not
	 * beat 100. The result always becomes `_currentPackage`.
	 */
	public static String getActivePackage(Context context, String prefer) {
		String active_package = null;
		int priority = -1;
		if (prefer == null) {
			prefer = DEFAULT_PACKAGE;
		}
		JSONObject package_map = Config.getPackageMap();
		if (package_map != null) {
			Iterator<String> keys = package_map.keys();
			while (keys.hasNext()) {
				try {
					String key = keys.next();
					JSONObject config = package_map.getJSONObject(key);
					boolean match = false;
					Object expr = config.opt("active");
					boolean preferred = key.equals(prefer);
					if (expr != null || preferred) {
						Eval eval = new Eval(new EvalHelper(context), context);
						match = eval.boolValue(eval.eval(expr));
						if (match) {
							// Make sure it has the highest priority if more than one match
							if (active_package != null) {
								int p = config.optInt("priority", 0);
								if (p > priority) {
									active_package = key;
									priority = p;
								}
							} else {
								active_package = key;
								priority = config.optInt("priority", 0);
							}
						} else if (preferred) {
							// If no other packages have been qualified, default to the preferred one
							if (active_package == null || 100 > priority) {
								active_package = key;
								priority = 100;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (active_package == null) {
			active_package = DEFAULT_PACKAGE;
		}
		Log.i(LOG_ID, "getActivePackage(): " + active_package);
		_currentPackage = active_package;
		return active_package;
	}

	public static String getActivePackage(Context context) {
		return getActivePackage(context, null);
	}

	/**
	 * Priority plays no part here, so several packages can be returned. "required" is evaluated
	 * only when "active" is absent or false.
	 */
	public static Set<String> getRequiredPackages(Context context) {
		Set<String> packages = new HashSet<String>();
		JSONObject package_map = Config.getPackageMap();
		if (package_map != null) {
			Iterator<String> keys = package_map.keys();
			while (keys.hasNext()) {
				try {
					String key = keys.next();
					JSONObject config = package_map.getJSONObject(key);
					// A package is required if it is active or marked required
					boolean match = false;
					Eval eval = new Eval(new EvalHelper(context));
					if (config.opt("active") != null) {
						match = eval.boolValue(eval.eval(config.opt("active")));
					}
					if (!match && config.opt("required") != null) {
						match = eval.boolValue(eval.eval(config.opt("required")));
					}
					if (match) {
						packages.add(key);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		Log.i(LOG_ID, "getRequiredPackages(): " + packages.toString());
		return packages;
	}

	/**
	 * Same as getRequiredPackages, plus a third "loaded" expression tried only when the first two
	 * did not match.
	 */
	public static Set<String> getLoadedPackages(Context context) {
		Set<String> packages = new HashSet<String>();
		JSONObject package_map = Config.getPackageMap();
		if (package_map != null) {
			Iterator<String> keys = package_map.keys();
			while (keys.hasNext()) {
				try {
					String key = keys.next();
					JSONObject config = package_map.getJSONObject(key);
					// A package is loaded if it is active, required or marked loaded
					boolean match = false;
					Eval eval = new Eval(new EvalHelper(context));
					if (config.opt("active") != null) {
						match = eval.boolValue(eval.eval(config.opt("active")));
					}
					if (!match && config.opt("required") != null) {
						match = eval.boolValue(eval.eval(config.opt("required")));
					}
					if (!match && config.opt("loaded") != null) {
						match = eval.boolValue(eval.eval(config.opt("loaded")));
					}
					if (match) {
						packages.add(key);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		Log.i(LOG_ID, "getLoadedPackages(): " + packages.toString());
		return packages;
	}

	/**
	 * Construction succeeds even if Config is not ready yet; the container then stays unconfigured
	 * until a later accessor call.
	 */
	public PackageContainer(String packageName) throws Exception {
		_packageName = packageName;
		Log.i(LOG_ID, "new PackageContainer: " + _packageName + ", assetsPath = " + _assetsPath);
		configure();
	}

	/**
	 * `_assetsPath` is set to the files directory before the Config check, so it is non-null
	 * whenever `_filesDir` was set.
	 */
	private void configure() {
		if (!_configured && !_configuring) {
			_assetsPath = _filesDir.getAbsolutePath();
			// prevent infinite loop, skip config for mirror package
			if (".mirror".equals(_packageName)) {
				_configured = true;
			} else if (Config.isReady()) {
				_configuring = true;
				// Look up this package's entry in the package map
				JSONObject package_config = null;
				try {
					JSONObject package_map = Config.getPackageMap();
					if (package_map != null) {
						package_config = package_map.getJSONObject(_packageName);
					}
				} catch (Exception e) {
					// fall through with null
				}
				// Fall back to the raw package_map config object
				if (package_config == null) {
					try {
						JSONObject json = Config.getObject("package_map");
						package_config = json.getJSONObject(_packageName);
					} catch (Exception e) {
					}
				}
				// Can we determine the layout style?
				if (package_config != null) {
					// A "root" replaces the assets path, and skipInnerDirs makes mungedName leave
					// file names unchanged, so use_dirs no longer matters.
					if (package_config.has("root")) {
						_assetsPath = package_config.optString("root", _assetsPath);
						_skipInnerDirs = true;
						_useDirs = true;
					} else {
						_useDirs = package_config.optBoolean("use_dirs", false);
					}
				}
				// Read the manifest if it exists
				try {
					// For package "fr" this traces to `_filesDir` plus
					// "_.mirror__fr_manifest.json", since ".mirror" uses the flat munged layout.
					_manifest = JSONLoader.loadFromFile(new File(resolveAssetPath(".mirror", _packageName + "_manifest.json", true)));
				} catch (Exception e) {}
				// Config is ready, set the package specific config
				loadConfig();
				Log.i(LOG_ID, "configure(): " + _packageName + " ready");
				_configuring = false;
				_configured = true;
			} else {
				Log.i(LOG_ID, "new PackageContainer: " + _packageName + ", config !ready");
			}
		}
	}

	public String name() {
		configure();
		return _packageName;
	}

	public String version() {
		configure();
		if (_pkgConfig != null) {
			return _pkgConfig.optString("version", null);
		}
		return null;
	}

	/**
	 * Retries loadConfig on every call while the config is null, so a config file written later is
	 * picked up.
	 */
	public JSONObject getConfig() {
		configure();
		// Try again in case the config's not loaded, could be a bad json file
		if (_pkgConfig == null) {
			loadConfig();
		}
		if (_pkgConfig == null) {
			Log.w(LOG_ID, this + ": getConfig(), pkgConfig = null");
		}
		return _pkgConfig;
	}


	/**
	 * Looks for the munged config.json under the assets path, then falls back to the manifest's
	 * "config" object. This only ever sets `_ready` to true, never back to false.
	 */
	public void loadConfig() {
		try {
			_pkgConfig = JSONLoader.loadFromFile(new File(_assetsPath + File.separator + mungedName(this, "config.json")));
			// Fall back to the config embedded in the manifest, if loaded
			if (_pkgConfig == null && _manifest != null) {
				_pkgConfig = _manifest.optJSONObject("config");
			}
			if (_pkgConfig != null) {
				_ready = true;
			}
		} catch (Exception e) {}
	}

	/**
	 * The manifest read here is the munged "manifest.json" in the package layout, not the
	 * "_manifest.json" used by configure. Without it, readiness means a config was found. With it,
	 * every "files" name must exist, resolved in mirror mode so no asset prefix is added, and then
	 * the stored `_ready` flag decides.
	 */
	public boolean ready() {
		configure();
		if (!_configured) {
			Log.i(LOG_ID, "ready(): " + name() + " !configured");
			return false;
		}
		// Check for the full manifest
		JSONObject manifest = null;
		try {
			File manifestFile = new File(_assetsPath + File.separator + mungedName(this, "manifest.json"));
			if (manifestFile.exists()) {
				manifest = JSONLoader.loadFromFile(manifestFile);
			}
		} catch (Exception e) {}
		Log.i(LOG_ID, "ready(): " + name() + " manifest = " + manifest + ", ready = " + _ready);
		if (manifest == null) {
			// This can reset `_ready` to true after markBusy if config.json is found.
			loadConfig();
			return _ready;
		}
		try {
			JSONArray filesList = manifest.getJSONArray("files");
			for (int fileIndex = 0; fileIndex < filesList.length(); fileIndex++) {
				JSONObject file = filesList.getJSONObject(fileIndex);
				// A missing or malformed "files" entry raises an exception, which is caught below
				// and reported as not ready.
				File checkFile = new File(getAssetsPath() + File.separator + resolveAssetFilename(this, file.getString("name"), true));
				// Bail if a file is missing
				if (!checkFile.exists()) {
					Log.i(LOG_ID, "missing file: " + checkFile.toString());
					return false;
				}
			}
			Log.i(LOG_ID, name() + ": file check complete, returning _ready = " + _ready);
			return _ready;
		}
		catch (Exception e) {
			Log.e(LOG_ID, e.toString());
			return false;
		}
	}

	// Mark a package as not ready
	public void markBusy() {
		configure();
		Log.i(LOG_ID, name() + ": markBusy() -> _ready = false");
		_ready = false;
	}

	// Mark a package as ready
	public void markReady() {
		configure();
		Log.i(LOG_ID, name() + ": markReady() -> _ready = true");
		_ready = true;
	}

	@Override
	public String toString() {
		return super.toString() + ":" + _packageName;
	}

	public String getAssetsPath() {
		configure();
		Log.i(LOG_ID, this + ": getAssetsPath(): " + _assetsPath);
		return _assetsPath;
	}

	public boolean useDirs() {
		configure();
		return _useDirs;
	}

	public boolean skipInnerDirs() {
		configure();
		return _skipInnerDirs;
	}

	/**
	 * The path is resolved against the current package with inheritance, not against this
	 * container's name. Any failure is printed and null is returned.
	 */
	public String loadFileAsString(String fileName) {
    String content = null;
    try {
    	StringBuilder buf = new StringBuilder();
	    BufferedReader reader = new BufferedReader(new FileReader(resolveAssetPath(fileName)));
	    char[] cbuf = new char[8192];
	    int read = 0;
	    while((read = reader.read(cbuf)) > 0) {
	    	buf.append(cbuf, 0, read);
	    }
      reader.close();
	    content = buf.toString();
    } catch (Exception e) {
    	e.printStackTrace();
    }
		return content;
  }
}
