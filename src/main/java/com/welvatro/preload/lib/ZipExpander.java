/*
 * Unpacks zip archives and copies plain files from the app's assets into place, and can build zip
 * files from paths. expandAssets scans the top level of the assets and chooses by suffix how each
 * file is handled. For each entry, expand picks an output path: the entry name, a name from
 * PackageContainer.mungedName, or an absolute path written through ShellCommand. The second
 * expandZip writes under a given directory with ordinary file APIs, then widens permissions along
 * each entry's path. createZip walks directories recursively and names each entry relative to the
 * listed path's parent.
 */
package com.welvatro.preload.lib;

import android.content.Context;
import android.content.res.AssetManager;

import com.welvatro.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipExpander {	
	public static final String LOG_ID = "ZipExpander";

	// Unzip assets to local.
	public static void expandAssets(Context context) throws Exception {
		// Get the files from assets
		AssetManager amgr = context.getAssets();
		// Lists only the top level of the assets; files in subfolders are not visited.
		String[] files = amgr.list("");
		for (int i = 0; i < files.length; i++) {
			String filename = files[i];
			Log.i(LOG_ID, "file: " + filename);
			if (filename.endsWith(".zip")) {				
				ZipExpander.expandZip(amgr, context, filename, null);
			} else if (filename.endsWith(".pkg")) {
				// Example: "core.pkg" gives "core", which expand passes to PackageContainer to
				// build the output names.
				String pkg_name = filename.replace(".pkg", "");				
				ZipExpander.expandZip(amgr, context, filename, pkg_name);
			} else if (filename.endsWith(".json") || filename.endsWith(".jar")) {
				// Copied under the same relative name into the app's private files directory.
				ZipExpander.copyFile(amgr, context, filename);
			} else if (filename.endsWith(".rzip")) {
				// Unzip from the root.
				ZipExpander.expandZip(amgr, context, filename, "/");							
			}
		}
	}
	
	/**
	 * With a null AssetManager nothing happens; the opened asset stream is closed when expand
	 * closes its ZipInputStream.
	 */
	public static void expandZip(AssetManager assetmgr, Context context, String src_filename, String dst_filename) throws Exception {
		InputStream is = null;
		if (assetmgr != null) {
			is = assetmgr.open(src_filename);			
		}		
		if (is != null) {
			expand(context, is, dst_filename);
		}
	}
	
	/**
	 * A destination starting with "/" is an absolute root, with names kept as they are. Any other
	 * non-null value selects a PackageContainer for the output names. A null destination keeps the
	 * entry name relative, so it lands in the app's files directory.
	 */
	public static void expand(Context context, InputStream is, String dst_filename) throws Exception {
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
		try {
	        while(true) {
	            ZipEntry zipentry = zis.getNextEntry();
	            if (zipentry == null) {
	                break;
	            }
	            String outfile;
	            if (dst_filename != null) {
		            if (dst_filename.startsWith("/")) {
		            	// Keep the filenames as is; relative destinations use munged names.
		            	if (dst_filename.endsWith("/")) {
		            		// Example: destination "/" and entry "etc/a.conf" give "/etc/a.conf";
		            		// destination "/data" and entry "a/b" give "/data/a/b".
		            		outfile = dst_filename + zipentry.getName();
		            	} else {
		            		outfile = dst_filename + "/" + zipentry.getName();
		            	}
		            } else {
						outfile = PackageContainer.mungedName(PackageContainer.getContainer(dst_filename), zipentry.getName());		            	
		            }
	            } else {
	            	outfile = zipentry.getName();
	            }
				Log.i(LOG_ID, "subfile: " + outfile);		                	
				try {
					if (dst_filename != null && dst_filename.startsWith("/")) {						
						// Entries whose canonical path leaves the destination, for example through
						// "../", throw here; the catch below logs this and moves on to the next
						// entry.
						if (!isWithin(dst_filename, outfile)) {
							throw new SecurityException("Entry outside destination: " + zipentry.getName());
						}
						if (zipentry.isDirectory()) {
							mkDir(outfile);
						} else {
		            		writeFile(zis, outfile);
						}
					} else {
						copyFile(context, zis, outfile);
					}
				} catch (Exception e) {
					// A failed entry is logged and the remaining entries are still processed.
					e.printStackTrace();
				}
            }
		} finally {
			zis.close();
		}
	}
	
	/**
	 * Unlike expand, one entry that escapes unzipLocation aborts the whole archive by throwing to
	 * the caller.
	 */
	public static void expandZip(InputStream zippedFile, File unzipLocation) throws Exception {
	    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(zippedFile));
	    try {
	        while(true) {
	            ZipEntry zipentry = zis.getNextEntry();
	            if (zipentry == null) {
	                break;
	            }
	            String filename = zipentry.getName();
	            File dst_entryfile_dir = new File(unzipLocation.getAbsolutePath() + "/" + filename);
	            String dst_canonical_path = dst_entryfile_dir.getCanonicalPath();
	            // This path should be kept within the unzip location
	            if (!isWithin(unzipLocation.getPath(), dst_canonical_path)) {
	            	throw new SecurityException("Zipslip exploit detected.");
	            }
                if(zipentry.isDirectory()){
                    dst_entryfile_dir.mkdirs();
                } else {
                    // The parent is non-null because the path always contains the "/" joined in
                    // above.
                    dst_entryfile_dir.getParentFile().mkdirs();
                    Log.i(LOG_ID, "expandZip(): " + dst_entryfile_dir.getAbsolutePath() + " <- " + filename);
                    copyFile(zis, new BufferedOutputStream(new FileOutputStream(dst_entryfile_dir)));
                }
                // Make the entry and all of its parent directories world-accessible.
                dst_entryfile_dir.setReadable(true, false);
                // Walks every ancestor up to the filesystem root and makes each readable and
                // searchable by all users. A false return from a denied setReadable or
                // setExecutable is ignored.
                while(true) {
                	dst_entryfile_dir = dst_entryfile_dir.getParentFile();
                	if (dst_entryfile_dir == null) {
                		break;
                	}                	
                	dst_entryfile_dir.setReadable(true, false);
                	dst_entryfile_dir.setExecutable(true, false);
                }
	        }
	    } finally {
	        zis.close();
	    }
	}

	public static void copyFile(AssetManager assetManager, Context ctx, String filename) throws Exception {
		InputStream is = assetManager.open(filename);	
		try {
			copyFile(ctx, is, filename);
		} finally {
			is.close();
		}
	}

	/**
	 * Absolute names are written directly; relative names go to the app's files directory. The
	 * input is not closed: when it is a ZipInputStream, read returns -1 at the end of the current
	 * entry, so exactly one entry is copied.
	 */
	public static void copyFile(Context ctx, InputStream is, String filename) throws Exception {
		Log.i(LOG_ID, "copyFile: " + filename);
		FileOutputStream fos;
		if (filename.startsWith("/")) {
			fos = new FileOutputStream(filename);
		} else {
			fos = ctx.openFileOutput(filename, Context.MODE_WORLD_READABLE);
		}
		byte[] buffer = new byte[8192];
		int read = 0;
		// A read of 0 writes nothing and the loop continues; only -1 ends it.
		while((read = is.read(buffer, 0, 8192)) > -1) {
			fos.write(buffer, 0, read);
		}
		try {
			fos.close();
		}  catch (Exception e){}
	}

	/**
	 * Closes only the output. Passed a ZipInputStream, it consumes just the current entry and
	 * leaves the stream open for getNextEntry.
	 */
	public static void copyFile(InputStream is, OutputStream fos) throws Exception {
		byte[] buffer = new byte[8192];
		int read = 0;
		while((read = is.read(buffer, 0, 8192)) > -1) {
			fos.write(buffer, 0, read);
		}
		try {
			fos.close();
		}  catch (Exception e){}
	}
	
	public static void mkDir(String filename) {
		Log.i(LOG_ID, "mkDir: " + filename);
		ShellCommand sc = new ShellCommand();
		// The path is quoted so spaces and shell metacharacters in entry names reach mkdir
		// literally.
		sc.su.runWaitFor("mkdir -p " + shellQuote(filename));
	}
	
	public static void writeFile(InputStream is, String filename) throws Exception {
		Log.i(LOG_ID, "writeFile: " + filename);
		try {
			ShellCommand sc = new ShellCommand();
			// The entry's bytes become the command's input; errors are printed, not thrown, so
			// expand's per-entry catch never sees them.
			sc.su.runWaitFor("cat > " + shellQuote(filename), is);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Whether path resolves to base itself or to a location below it.
	private static boolean isWithin(String base, String path) throws IOException {
		// Canonical paths resolve ".." and symbolic links. Example: base "/data/x" and path
		// "/data/x/../y" give "/data/y", which is not within the base.
		String b = new File(base).getCanonicalPath();
		String p = new File(path).getCanonicalPath();
		// The trailing separator keeps "/data/xy" from counting as inside "/data/x".
		String prefix = b.endsWith(File.separator) ? b : b + File.separator;
		return p.equals(b) || p.startsWith(prefix);
	}

	// Wraps a path in single quotes so the shell takes it literally.
	private static String shellQuote(String s) {
		// Example: it's becomes 'it'\''s', which closes the quote, emits an escaped quote, then
		// reopens it.
		return "'" + s.replace("'", "'\\''") + "'";
	}

	// Zip.
	public static void createZip(String zip_filename, List<String> files) {
		File zip_out = new File(zip_filename);
		createZip(zip_out, files);
	}	

	/**
	 * Errors are printed rather than thrown, so the caller gets no sign of a failed or partial
	 * zip.
	 */
	public static void createZip(File zip_out, List<String> files) {
		ZipOutputStream zout = null;
		try {
			Log.i(LOG_ID, "createZip: " + zip_out.getPath() + " <-- " + files.toString());
			zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip_out)));
			for (String e: files) {		
				File entry = new File(e);
				addZipFile(zout, entry);
			}			
		} catch (Exception e) {			
			e.printStackTrace();
		} finally {
			try {
				zout.close();
			} catch (Exception e)  {				
				e.printStackTrace();
			}
		}
	}
	
	// Zip file will not include base path.
	public static void addZipFile(ZipOutputStream zos, File file) {
		// Example: for /sdcard/a/b, names are relative to /sdcard/a, so entries start with "b".
		ZipExpander.addZipFile(zos, file, file.getParentFile());	
	}
	
	public static void addZipFile(ZipOutputStream zos, File file, File base) {
		try {			
			if (file.isDirectory()) {
				// A null listing, as for an unreadable directory, skips that directory silently.
				File[] children = file.listFiles();
				if (children != null) {
					// Only empty directories get an entry of their own; non-empty ones appear only
					// through their files' paths.
					if (children.length == 0) {
						zos.putNextEntry(new ZipEntry(base.toURI().relativize(file.toURI()).getPath() + File.separator));						
					} else {
						for (File f: children) {
							ZipExpander.addZipFile(zos, f, base);
						}						
					}
				}
			} else {
				if (file.isFile()) {
					// Add it to the zip.
					BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file));
					try {
						// Example: base /sdcard/a and file /sdcard/a/b/c.txt give the entry
						// "b/c.txt"; putNextEntry closes any previous open entry.
						zos.putNextEntry(new ZipEntry(base.toURI().relativize(file.toURI()).getPath()));					
						byte[] buffer = new byte[8192];
						int read = 0;
						while ((read = fis.read(buffer, 0, 8192)) > -1) {
							zos.write(buffer, 0, read);
						}
					} finally {
						fis.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
