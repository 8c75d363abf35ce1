/*
 * A thread for one package variant that keeps it mirrored through PackageMirror. The constructor
 * starts the thread. run installs a Handler on the thread's own Looper, performs a forced sync and
 * then loops on messages: TICK syncs again without force, and CALL_FN evaluates the JSONArray in
 * msg.obj with an EvalHelper bound to the variant. The mirror listener shows download progress in
 * a notification. It forwards file and manifest completion to the MonitorWorker together with the
 * manifest, which is read from disk again on each call.
 */
package com.welvatro.preload.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welvatro.common.lib.eval.Eval;
import com.welvatro.preload.MonitorService;
import com.welvatro.util.Log;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps one package mirrored, on a thread of its own.
 */
public class PackageWorker extends Thread {
   private static final String LOG_ID = "PACKAGE_WORKER";
   private static final int DOWNLOAD_NOTIFICATION_ID = 1;

   public Handler mHandler;
   public final int TICK=100, CALL_FN=101;

   private MonitorService mCtx;
   private MonitorServiceImpl mImpl;
   private MonitorWorker mWorker;
   private String mVariant;
   private PackageMirror mMirror;

   PackageMirror.MirrorListener mListener = new PackageMirror.MirrorListener() {
      public void onProgress(String packageName, String fname, int index, int max, float progress) {
         // Every update uses DOWNLOAD_NOTIFICATION_ID, so each one replaces the last and all
         // variants share one notification, which removeDownloadProgressNotification cancels.
         Notification n = new Notification.Builder(mCtx)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Downloading " + packageName)
            .setContentText(fname)
            .setProgress(max, index, false)
            .build();
         notificationManager(mCtx).notify(DOWNLOAD_NOTIFICATION_ID, n);
      }
      public void onFileComplete(String packageName, JSONObject fileObj) {
         // An exception from the worker is printed here and does not reach the code that called
         // the listener.
         try {
            mWorker.handleFileComplete(packageName, manifest(), fileObj);
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }
      public void onComplete(String packageName, boolean allOk) {
         Log.i(LOG_ID, "onComplete: " + packageName + ", allOk = " + allOk);
         mWorker.handleManifestComplete(packageName, manifest());
      }
      public void onDownloadComplete(PackageMirror.Downloader downloader, String packageName, boolean allOk) {
      }
      public void onError(String packageName, int httpStatus) {
         Log.w(LOG_ID, "onError: " + packageName + ", HTTP " + httpStatus);
      }
   };

   PackageWorker(MonitorService ctx, MonitorServiceImpl impl, MonitorWorker worker, String variant) {
      mCtx = ctx;
      mImpl = impl;
      mWorker = worker;
      mVariant = variant;
      mMirror = new PackageMirror(mCtx);
      // mHandler stays null until run creates it, so messages can be sent only after the new
      // thread has got that far.
      start();
   }

   public void run() {
      Looper.prepare();
      // Created after Looper.prepare, so it is bound to this thread's looper; messages that arrive
      // during the first forced sync wait until Looper.loop starts.
      mHandler = new Handler() {
         public void handleMessage(Message msg) {
            try {
               Log.i(LOG_ID, mVariant + ": handleMessage: " + msg.toString());
               switch (msg.what) {
               case TICK:
                  sync(false);
                  break;
               case CALL_FN:
                  new Eval(new EvalHelper(mCtx, mVariant), mCtx).eval((JSONArray) msg.obj);
                  break;
               }
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }
      };
      sync(true);
      Looper.loop();
   }

   // force false: no new manifest, only the files that are missing
   public void sync(boolean force) {
      try {
         mMirror.sync(mVariant, true, force, mListener);
      } catch (Exception ex) {
         Log.e(LOG_ID, ex.toString());
         ex.printStackTrace();
      }
   }

   public void shutdown() {
      // Quitting the looper makes Looper.loop return and run end; mHandler must already be set.
      mHandler.getLooper().quit();
   }

   // the package's committed manifest
   private JSONObject manifest() {
      return JSONLoader.loadFromFile(new File(PackageContainer.resolveAssetPath(".mirror", mVariant + "_manifest.json", true)));
   }

   private static NotificationManager notificationManager(Context ctx) {
      return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
   }

   public static void removeDownloadProgressNotification(Context ctx) {
      notificationManager(ctx).cancel(DOWNLOAD_NOTIFICATION_ID);
   }
}
