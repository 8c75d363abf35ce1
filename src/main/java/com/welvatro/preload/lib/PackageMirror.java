/*
 * Keeps local copies of a package's files in step with a remote manifest. It picks the package's
 * source, fetches the manifest, works out which listed files are stale or missing, and downloads
 * them on a background task, with retries, alternate sources, signature checks and unzipping. A
 * static map of live Session objects keyed by package name allows one sync per package at a time.
 * Each Session fetches the manifest, stages it as a ".new" file, hands the stale files to a
 * Downloader, and renames the manifest into place only once every file succeeds. Progress and
 * results reach the caller through MirrorListener.
 */
package com.welvatro.preload.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.welvatro.common.lib.eval.Eval;
import com.welvatro.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackageMirror
{
    protected final static String LOG_ID = "PackageMirror";

    /**
     * Shared by every PackageMirror instance, so a second sync for the same package name is
     * refused even when it comes from another mirror object; an entry lives from sync() until its
     * Session calls endSession().
     */
    private static ConcurrentHashMap<String, Session> _sessions = new ConcurrentHashMap<String, Session>();

    /**
     * Time in milliseconds of the last sync per package that found nothing to download; sync()
     * uses it to throttle manifest checks.
     */
    private HashMap<String, Long> _lastRefresh = new HashMap<String, Long>();
    private Context mContext;
    /**
     * Set by sync() on a manifest check and read by isNeedingDownload() through fileUrl(), so it
     * holds whatever package was checked last.
     */
    private String baseUrl = null;
    /**
     * Evaluates the "filter" expressions of sources and files and decides whether they apply.
     */
    private Eval mEval;

    public PackageMirror(Context ctx)
    {
        mContext = ctx;
        mEval = new Eval(new EvalHelper(mContext));
    }

    /**
     * An explicit "url" attribute wins; otherwise the name is appended to the base, so base "b"
     * with name "a.zip" gives "b/a.zip", and a missing name gives "b/".
     */
    private static String fileUrl(String baseUrl, JSONObject attrs)
    {
        return attrs.optString("url", baseUrl + "/" + attrs.optString("name", ""));
    }

    /**
     * Returns false when the stored ETag matches, when any alternate needs no download, or when
     * the filter evaluates false; otherwise returns true. Errors in the ETag and alternate checks
     * are swallowed and fall through to the filter check.
     */
    private boolean isNeedingDownload(JSONObject attrs)
    {
        try {
            String url = fileUrl(baseUrl, attrs);
            String expectEtag = attrs.optString("etag", null);
            // Without an "etag" attribute there is nothing to compare, so the file is never
            // skipped on ETag grounds.
            if (expectEtag != null) {
                String lastEtag = Persistence.getETag(url);
                Log.i(LOG_ID, "  last_etag: " + lastEtag + ",  cur_etag: " + expectEtag + ", url: " + url);
                if (lastEtag != null && lastEtag.equals(expectEtag)) {
                    // if etag is populated, then don't sync if the etag exists and matches
                    Log.i(LOG_ID, " etag match: " + url);
                    return false;
                }
            }
            // Each alternate is checked recursively with its own etag, alts and filter, so an
            // up-to-date alternate, or one whose filter evaluates false, makes the whole entry
            // count as not needed.
            JSONArray alts = attrs.optJSONArray("alts");
            if (alts != null) {
                for (int i=0; i<alts.length(); i++) {
                    JSONObject alt = alts.getJSONObject(i);
                    if (!isNeedingDownload(alt)) return false;
                }
            }
        } catch (Exception e) { }
        // filter: see if attributes indicate we should include this file
        try {
            // The filter is only reached when the ETag and alternate checks did not already return
            // false; a filter that throws is ignored and the file is included.
            JSONArray filter = attrs.optJSONArray("filter");
            if (filter != null) {
                Object evalResult = mEval.eval(filter);
                return mEval.boolValue(evalResult);
            }
        } catch (Exception e2) { }
        return true;
    }

    /**
     * Does nothing unless the context is an Activity, because the dialog needs a window to attach
     * to.
     */
    public static void showWifiAlert(Context context)
    {
        if (context instanceof Activity) {
            final Activity activity = (Activity)context;
            final AlertDialog dlg = new AlertDialog.Builder(activity).create();
            dlg.setTitle("Error");
            dlg.setMessage(context.getString(R.string.network_error_message));
            dlg.setButton(AlertDialog.BUTTON1, "Try Again", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    // Restart is requested with a 3000 value before System.exit(0) ends the
                    // process, so the app relaunches instead of staying closed.
                    MiscHelper.restartSoon(activity, 3000);
                    System.exit(0);
                }});
            dlg.show();
        }
    }

    /**
     * Returns the first source, in list order, that has no filter or whose filter evaluates true;
     * returns null when there is no package map or no source matches. Throws if the package or its
     * "sources" array is missing, and callers catch that and fall back to the default URL.
     */
    public JSONObject selectPackage(String packageName) throws Exception {
        JSONObject pmap = Config.getPackageMap();
        if (pmap != null) {
            JSONObject pobj = pmap.getJSONObject(packageName);
            JSONArray sources = pobj.getJSONArray("sources");
            for (int i=0; i<sources.length(); i++) {
                JSONObject source = sources.getJSONObject(i);
                JSONArray filter = source.optJSONArray("filter");
                if (filter == null) return source;
                Object evalResult = mEval.eval(filter);
                if (mEval.boolValue(evalResult)) return source;
            }
        }
        return null;
    }

    /**
     * Appends each entry that needs a download to retfiles, in order; a null array adds nothing.
     * An error stops the scan, but the entries added before it stay.
     */
    public void addFilesIfNeeded(JSONArray files, ArrayList<JSONObject> retfiles)
    {
        if (files != null) {
            try {
                for (int i=0; i<files.length(); i++) {
                    JSONObject attrs = files.getJSONObject(i);
                    if (isNeedingDownload(attrs)) { 
                        retfiles.add(attrs);
                    }
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /*
     * Retrieve the package manifest & files from a remote source
     */
    public void sync(Context ctx, String packageName, boolean showDialog, MirrorListener listener) throws Exception {
        // Replaces the mirror's context, so later sessions and the Eval helper's uses of mContext
        // see this caller's context.
        mContext = ctx;
        sync(packageName, showDialog, listener);
    }

    /**
     * Always asks for a fresh manifest check.
     */
    public void sync(String packageName, boolean showDialog, MirrorListener listener) throws Exception {
        sync(packageName, showDialog, true, listener);
    }

    /**
     * Reports onError with status -1 when a session for the package is already running or the last
     * empty sync is too recent; otherwise the outcome arrives later through the listener.
     */
    public void sync(String packageName, boolean showDialog, boolean updateManifest, MirrorListener listener) throws Exception {
        String manifestUrl = null;
        if (_sessions.containsKey(packageName)) {
            Log.i(LOG_ID, "=== sync(): " + packageName + " -- already running, ignoring extra request");
            if (listener != null) listener.onError(packageName, -1);
            return;
        }
        if (updateManifest) {
            Long lastUpdate = _lastRefresh.get(packageName);
            if (lastUpdate != null) {
                // Seconds since the last sync that found nothing to do; with the default period of
                // 30, a check 12 seconds after the last one is skipped.
                long tdiff = (System.currentTimeMillis() - lastUpdate) / 1000;
                if (tdiff < Config.getInt("package_reload_min_period", 30)) {
                    Log.i(LOG_ID, "=== sync(): " + packageName + " -- skipping check, too recent: " + tdiff);
                    if (listener != null) listener.onError(packageName, -1);
                    return;
                }
            }
        }
        Log.i(LOG_ID, "=== sync(): " + packageName + ", showDialog = " + showDialog + ", updateManifest = " + updateManifest);
        if (updateManifest) {
            // Reset so that a source without a "url" falls back to packagesUrl + "/" + packageName
            // instead of keeping the previous package's base.
            baseUrl = null;
            try {
                JSONObject selPackage = selectPackage(packageName);
                baseUrl = selPackage.optString("url", null);
                manifestUrl = selPackage.optString("manifestUrl", null);
            } catch (Exception ame) { }
            if (baseUrl == null) {
                String packagesUrl = Config.getString("packagesUrl");
                baseUrl = packagesUrl + "/" + packageName;
            }
            if (manifestUrl == null) {
                manifestUrl = baseUrl + "/manifest.json";
            }
            // A selected source may give an empty manifestUrl, which skips both the session and
            // the fetch and reports success straight away.
            if (manifestUrl.length() > 0) {
                Log.i(LOG_ID, "=== sync(): manifest = " + manifestUrl);
                Session s = new Session(this, mContext, packageName, showDialog, listener);
                // The session is registered before the fetch starts, so a sync request that
                // arrives while the fetch is in flight is refused.
                _sessions.put(packageName, s);
                JSONLoader.loadFromUrl("manifest_" + packageName, manifestUrl, s);
            }
            else {
                // no manifest, currently treat it as ok
                Log.i(LOG_ID, "=== sync(): null manifest: " + packageName);
                if (listener != null) listener.onComplete(packageName, true);
            }
        }
        else {
            // skip manifest download, go straight to downloader with previous file if it exists
            Session s = new Session(this, mContext, packageName, showDialog, listener);
            _sessions.put(packageName, s);
            s.processManifest();
        }
    }


    /**
     * Each instance starts its background task as soon as it is built, so the constructor is the
     * only call needed; the results come back through the listener's onDownloadComplete().
     */
    public class Downloader
    {
        /**
         * Set once any file was actually changed and its post-install steps succeeded; Session
         * uses it to decide whether to run the manifest's "onchanged" actions.
         */
        public boolean mModified = false;
        public JSONObject mManifest;

        private Context _ctx;
        private String _baseUrl;
        private String _packageName;
        private ArrayList<JSONObject> _files;
        /**
         * Filled from the background thread as files finish and drained by the listener on the UI
         * thread, hence a concurrent queue.
         */
        private ConcurrentLinkedQueue<JSONObject> _downloadedFiles;
        private MirrorListener _listener;
        private DownloadFilesTask _dltask;

        public Downloader(Context ctx, String baseUrl, String packageName, ArrayList<JSONObject> files,
                            ConcurrentLinkedQueue<JSONObject> downloadedFiles, JSONObject manifest, MirrorListener listener)
        {
            this._ctx = ctx;
            this._baseUrl = baseUrl;
            this._packageName = packageName;
            this._files = files;
            this._downloadedFiles = downloadedFiles;
            this._listener = listener;
            this.mManifest = manifest;
            _dltask = new DownloadFilesTask(this);
            _dltask.execute(files);
        }

        /**
         * Runs the list of file entries on a worker thread and reports each file's progress and
         * the overall result back on the UI thread.
         */
        private class DownloadFilesTask extends AsyncTask<ArrayList<JSONObject>, Object, Boolean>
        {
            Downloader dt;
            /**
             * Set by downloadFile() for the file in hand and read by doFileUnzip(), so
             * post-install steps must run straight after the download that set them.
             */
            File mTargetFile;
            String mPackage;
            boolean mAbort = false;

            public DownloadFilesTask(Downloader d) {
                this.dt = d;
            }

            /**
             * Expands the just-downloaded archive into the "dest" path resolved for the same
             * package as the file; returns false on any error.
             */
            private boolean doFileUnzip(JSONObject attrs) {
                try {
                    JSONObject task = attrs.getJSONObject("unzip");
                    String destDirS = PackageContainer.resolveAssetPath(mPackage, task.getString("dest"), true);
                    // A trailing slash makes the destination read as a directory.
                    if (!destDirS.endsWith("/")) destDirS += "/";
                    File destDir = new File(destDirS);
                    Log.i(LOG_ID, "doFileUnzip(): " + destDir.getAbsolutePath() + " <-- " + mTargetFile.getAbsolutePath());
                    ZipExpander.expandZip(new BufferedInputStream(new FileInputStream(mTargetFile)), destDir);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // the zip is fetched and unzipped again on the next sync
                    mTargetFile.delete();
                }
                return false;
            }

            /**
             * Runs only for files that actually changed. Unzip failure makes the file count as
             * failed, while "halt_on_modified" lets this file succeed but stops the remaining
             * files.
             */
            private boolean doFilePostInstallActions(final JSONObject fileObj) {
                boolean ok = true;
                if (fileObj.has("unzip")) {
                    ok = doFileUnzip(fileObj);
                }
                if (fileObj.optBoolean("halt_on_modified")) {
                    mAbort = true;
                }
                return ok;
            }

            /**
             * Returns true when the local file is current, whether or not it changed; changed
             * files also need their post-install steps to succeed. Any exception counts as
             * failure.
             */
            protected boolean downloadFile(final JSONObject fileObj, final int index, final int max)
            {
                try {
                    // "force_package" stores the file under another package's asset path instead
                    // of this one's.
                    mPackage = fileObj.optString("force_package", _packageName);
                    final String fname = fileObj.getString("name");
                    mTargetFile = new File(PackageContainer.resolveAssetPath(mPackage, fname, true));
                    RemoteFile dlFile = new RemoteFile(mTargetFile);
                    dlFile.setAttrs(fileObj);
                    dlFile.setSources(mManifest.optJSONObject("source"));
                    dlFile.setDefaultUrl(new URL(fileUrl(_baseUrl, fileObj)));
                    // Percent is cur * 100 / total in floating point: 512 of 2048 bytes gives
                    // 25.0, and a zero total gives infinity or NaN instead of an exception.
                    dlFile.setProgressListener(new RemoteFile.ProgressListener() { public void onProgress(long cur, long total) {
                        publishProgress(fname, index, max, (float)(cur * 100.0 / total)); } });
                    dlFile.setVerifier(new RemoteFile.Verifier() { public boolean verify(File f) {
                        try {
                            // With enforcement off every file passes; with it on, a missing "sigs"
                            // array throws and the file is rejected.
                            if (!Config.getBoolean("enforce_signatures")) return true;
                            JSONArray sigs = fileObj.getJSONArray("sigs");
                            return Verifier.inst.verify(f, sigs);
                        } catch (Exception e) { e.printStackTrace(); return false; }
                    }});
                    boolean ok = dlFile.sync();
                    // The file is made readable by all users, not just the owner, even when the
                    // sync failed.
                    mTargetFile.setReadable(true, false);
                    // Only changed files are queued for onFileComplete and mark the download as
                    // modified.
                    if (ok && dlFile.getModified()) {
                        ok = doFilePostInstallActions(fileObj);
                        if (ok) {
                            _downloadedFiles.add(fileObj);
                            mModified = true;
                        }
                    }
                    return ok;
                } catch (Exception ie) { ie.printStackTrace(); }
                return false;
            }

            @Override
            protected Boolean doInBackground(ArrayList<JSONObject>... param)
            {
                Log.i(LOG_ID, "doInBackground(): " + _packageName);
                // Index is 1-based and counts files, not attempts, so progress for the third of
                // five files reads 3 of 5.
                ArrayList<JSONObject> files = param[0];
                final int fcnt = files.size();
                boolean result = true;
                int index = 1;
                Log.i(LOG_ID, "downloading " + files.size() + " files for package " + _packageName);
                for (JSONObject fileObj : files) {
                    boolean ok = false;
                    int retries = Config.getInt("download_attempts", 1);
                    // Each round tries the main entry and then its alternates in order, stopping
                    // at the first success. With download_attempts 2 and every source failing, the
                    // entry and all its alternates are tried twice.
                    while (!mAbort && retries-- > 0 && !ok) {
                        ok = downloadFile(fileObj, index, fcnt);
                        if (!ok) {
                            try {
                                if (fileObj.has("alts")) {
                                    JSONArray alts = fileObj.getJSONArray("alts");
                                    Log.i(LOG_ID, "--- download failed, trying alts: " + fileObj.toString());
                                    for (int i=0; i<alts.length() && !ok; i++) {
                                        JSONObject alt = alts.getJSONObject(i);
                                        ok = downloadFile(alt, index, fcnt);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(LOG_ID, e.toString());
                                e.printStackTrace();
                                ok = false;
                            }
                        }
                    }
                    // One failed file makes the whole result false, but the remaining files are
                    // still tried.
                    result &= ok;
                    ++index;
                }
                // After a halt the later files skip their download loop, and the result is forced
                // false so the manifest stays uncommitted and the next sync tries again.
                if (mAbort) {
                    Log.i(LOG_ID, "doInBackground(): halted due to file request, result = " + result + " --> false (try later)");
                    result = false;
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(Object... progress) {
                // The values arrive in the order publishProgress() sent them: name, index, count,
                // percent.
                if (_listener != null) _listener.onProgress(_packageName, (String)progress[0], (Integer)progress[1], (Integer)progress[2], (Float)progress[3]);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Log.i(LOG_ID, "-------- downloading finished, package: " + _packageName + ", result = " + result);
                // Runs on the UI thread and hands back the Downloader itself so the listener can
                // read mModified.
                if (_listener != null) _listener.onDownloadComplete(dt, _packageName, result);
            }

        } // private class DownloadFilesTask
    }


    /**
     * Manage the lifetime of a package download.
     */
    private class Session implements JSONLoader.Callback
    {
        protected final String LOG_ID = "PackageMirror.Session";

        /**
         * The mirror that started this session; its selectPackage(), addFilesIfNeeded() and
         * refresh times are used while the session runs.
         */
        PackageMirror mPackageMirror;
        Context mCtx;
        String mPackageName;
        boolean mShowDialog;
        MirrorListener mListener;
        /**
         * Both are set only when a fresh manifest was saved, and finalizeManifest() needs both to
         * record the manifest's ETag.
         */
        String mManifestUrl;
        JSONLoader.Response mJsonResp;

        Session(PackageMirror pm, Context ctx, String packageName, boolean showDialog, MirrorListener listener) {
            mPackageMirror = pm;
            mCtx = ctx;
            mPackageName = packageName;
            mShowDialog = showDialog;
            mListener = listener;
        }

        /**
         * Removing the entry is what lets the next sync for this package proceed; every path
         * through a session must reach it.
         */
        private void endSession() {
            Log.i(LOG_ID, "endSession(): " + mPackageName);
            _sessions.remove(mPackageName);
        }

        /**
         * Renames a staged "manifest.json.new" over the committed manifest and records the ETag of
         * the response it came from; a committed file passed in is left untouched.
         */
        private void finalizeManifest(File manifestFile)
        {
            try {
                if (manifestFile.exists() && manifestFile.getName().endsWith("manifest.json.new")) {
                    // manifest just downloaded, 'commit' it to conventional name
                    File newFile = new File(manifestFile.getParentFile(), manifestFile.getName().replace(".new", ""));
                    Log.i(LOG_ID, "finalizeManifest: committing " + manifestFile.toString() + " --> " + newFile.toString());
                    // The old file is deleted first so the rename has no existing target in its
                    // way.
                    newFile.delete();
                    manifestFile.renameTo(newFile);
                    if (mManifestUrl != null && mJsonResp != null) {
                        Persistence.putETag(mManifestUrl, "manifest.json", mJsonResp.mtime, mJsonResp.etag);
                    }
                }
            } catch (Exception ie) {
                ie.printStackTrace();
            }
        }

        @Override
        public void onJSONLoaderFetchComplete(String manifestUrl, JSONLoader.Response resp) {
            // A null response is treated as status -1 and so takes the error branch.
            int status = (resp != null) ? resp.statusCode : -1;
            Log.i(LOG_ID, "=== sync(): " + mPackageName + ": manifest -> HTTP " + status);
            JSONObject o = null;
            JSONObject pobj = null;
            String baseUrl = null;
            try {
                pobj = mPackageMirror.selectPackage(mPackageName);
                baseUrl = pobj.optString("url", null);
            } catch (Exception ame) { } finally {
                // Runs even when selectPackage() throws, so baseUrl always ends up set.
                if (baseUrl == null) {
                    baseUrl = Config.getString("packagesUrl") + "/" + mPackageName;
                }
            }
            try {
                if (status == 200) {
                    JSONArray sigs = (pobj != null) ? pobj.optJSONArray("manifest.sigs") : null;
                    // On a signature mismatch o stays null, nothing is written, and processing
                    // goes on with whatever manifest is already on disk.
                    if (Config.getBoolean("enforce_signatures") && ! resp.verify(sigs)) {
                        Log.w(LOG_ID, "=== sync(): " + mPackageName + ": manifest --> SIGNATURE MISMATCH, will try again later");
                    }
                    else o = resp.getJSONObject();
                    if (o != null) {
                        File newFile = new File(PackageContainer.resolveAssetPath(".mirror", mPackageName + "_manifest.json.new", true));
                        FileWriter fw = new FileWriter(newFile);
                        try {
                            fw.write(o.toString());
                        } finally {
                            fw.close();
                        }
                        // Kept for finalizeManifest(), which commits the file only after all its
                        // files download.
                        mManifestUrl = manifestUrl;
                        mJsonResp = resp;
                    }
                }
                else if (status == 304) {
                    // manifest not modified
                }
                else {
                    // The stored manifest ETag is reset and the config ETag cleared after any
                    // status other than 200 or 304.
                    Persistence.putETag(manifestUrl, "manifest.json", 0, "");
                    Config.clearETag();
                    if (mListener != null) mListener.onError(mPackageName, status);
                }
            } catch (Exception e) { Log.e(LOG_ID, e.toString()); e.printStackTrace(); }
            // Runs for every status, so a failed or unchanged fetch still checks files against the
            // manifest on disk.
            processManifest();
        }

        /**
         * Decides whether the package is already current or starts a Downloader for its stale
         * files, ending the session on every path except the one where the Downloader's listener
         * ends it.
         */
        public void processManifest()
        {
            Log.i(LOG_ID, "processManifest()");
            // A staged ".new" manifest is preferred, so a manifest whose files failed last time is
            // used again on the next attempt.
            File candidate = new File(PackageContainer.resolveAssetPath(".mirror", mPackageName + "_manifest.json.new", true));
            if (!candidate.exists()) {
                candidate = new File(PackageContainer.resolveAssetPath(".mirror", mPackageName + "_manifest.json", true));
            }
            final File manifestFile = candidate;
            if (!manifestFile.exists()) {
                Log.w(LOG_ID, "processManifest(): NO MANIFESTS EXIST, ending");
                endSession();
                return;
            }
            // see if a new or updated manifest file exist.
            // if yes, download files as specified. otherwise, just check for missing files.
            final JSONObject manifest = JSONLoader.loadFromFile(manifestFile);
            ArrayList<JSONObject> files = new ArrayList<JSONObject>();
            if (manifest != null) {
                mPackageMirror.addFilesIfNeeded(manifest.optJSONArray("files"), files);
                mPackageMirror.addFilesIfNeeded(manifest.optJSONArray("files_extra"), files);
            }
            // Nothing to fetch: the staged manifest is committed, the throttle time is set, and
            // success is reported at once.
            if (files.size() == 0) {
                finalizeManifest(manifestFile);
                // Only this path sets the refresh time, so syncs that downloaded files are not
                // throttled afterwards.
                mPackageMirror._lastRefresh.put(mPackageName, new Long(System.currentTimeMillis()));
                if (mListener != null) {
                    mListener.onComplete(mPackageName, true);
                }
                endSession();
            }
            else {
                // do as little ui as possible for ready & quiet containers
                if (PackageContainer.getContainer(mPackageName).ready() && manifest.optBoolean("quietUpdates")) {
                    Log.i(LOG_ID, "manifest quiet update, no dialog");
                    mShowDialog = false;
                }
                // show progress, download the files
                final ConcurrentLinkedQueue<JSONObject> downloadedFiles = new ConcurrentLinkedQueue<JSONObject>();
                // The monitor exists only when a dialog is wanted; a quiet update on a ready
                // container clears mShowDialog first.
                final ProgressMonitor pm = mShowDialog ? ProgressMonitor.getProgressMonitor(mCtx) : null;
                // the base URL of this session's package: the mirror's field is unset when no
                // manifest was requested, and may be another package's
                String baseUrl = Config.getString("packagesUrl") + "/" + mPackageName;
                try { baseUrl = mPackageMirror.selectPackage(mPackageName).optString("url", baseUrl); } catch (Exception ame) { }
                // This adapter turns the Downloader's callbacks into the caller's: progress,
                // per-file completion, and a single onComplete or onError.
                mPackageMirror.new Downloader(mCtx, baseUrl, mPackageName, files, downloadedFiles, manifest, new MirrorListener() {
                    public void onProgress(String packageName, String fname, int index, int max, float progress) {
                        if (mListener != null) mListener.onProgress(packageName, fname, index, max, progress);
                        if (pm != null) pm.trackProgress(mPackageName, index, max);
                        // Files that finished since the last update are forwarded here, so the
                        // caller hears of each one during the download and not only at the end.
                        if (downloadedFiles != null) {
                            JSONObject fobj = null;
                            while ((fobj = downloadedFiles.poll()) != null) {
                                if (mListener != null) mListener.onFileComplete(packageName, fobj);
                            }
                        }
                    }
                    public void onFileComplete(String packageName, JSONObject fileObj) { }
                    public void onComplete(String packageName, boolean allOk) { }
                    public void onDownloadComplete(Downloader downloader, String packageName, boolean allOk) {
                        // The manifest is committed only when every file succeeded; otherwise the
                        // ".new" copy stays and drives the next attempt.
                        if (allOk) finalizeManifest(manifestFile);
                        endSession();
                        // The container is flushed after any download, successful or not.
                        PackageContainer.flushContainer(packageName);
                        try {
                            // The "onchanged" actions run only when at least one file changed,
                            // using a new Eval built on the session's context.
                            if (downloader.mModified) {
                                JSONArray onChanged = manifest.optJSONArray("onchanged");
                                if (onChanged != null) {
                                    Log.i(LOG_ID, "onChanged: " + onChanged.toString());
                                    new Eval(new EvalHelper(mCtx)).eval(onChanged);
                                }
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                        Log.i(LOG_ID, "onComplete(): " + packageName + " , allOk = " + allOk + ", modified = false");
                        // Any files that finished after the last progress update are forwarded
                        // before onComplete.
                        if (downloadedFiles != null) {
                            JSONObject fobj = null;
                            while ((fobj = downloadedFiles.poll()) != null) {
                                if (mListener != null) mListener.onFileComplete(packageName, fobj);
                            }
                        }
                        if (pm != null) pm.complete(mPackageName);
                        if (mListener != null) {
                            mListener.onComplete(packageName, allOk);
                        }
                    }
                    // Ends the session before telling the caller, so the caller may start a new
                    // sync from inside onError.
                    public void onError(String packageName, int status) {
                        endSession();
                        if (mListener != null) mListener.onError(packageName, status);
                        if (pm != null) pm.complete(mPackageName);
                    }
                });
            }
        }
    }

    /*
     * Download listener
     */
    public interface MirrorListener {
        public void onProgress(String packageName, String fname, int index, int max, float progress);
        public void onFileComplete(String packageName, JSONObject fileObj);
        public void onComplete(String packageName, boolean allOk);
        /**
         * Called by a Downloader when its task finishes; Session turns it into onComplete for the
         * original caller, who receives the Downloader only through this call.
         */
        public void onDownloadComplete(PackageMirror.Downloader mDownloader, String packageName, boolean allOk);
        public void onError(String packageName, int httpStatus);
    }
}
