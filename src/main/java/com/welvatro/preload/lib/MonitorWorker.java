/*
 * Runs a looper thread that keeps one PackageWorker per package variant the configuration
 * requires, and shows the demo boot and loading dialogs. Each TICK message re-evaluates the
 * required set: existing workers are reused and asked to sync, new variants get new workers,
 * dropped variants are shut down, and then each worker is sent its own TICK. Config updates reach
 * it through a listener, the CONFIG_CHANGED message or the one-minute refresh, and they force
 * every worker to resync. Dialog state is shared between the mDialog fields and the "vars" shared
 * preferences, where content_ready and the last boot-dialog timestamp are stored. run() must start
 * on its own thread before mHandler exists, and the delayed posts, ticks and observer callbacks
 * all depend on it.
 */
package com.welvatro.preload.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;

import com.welvatro.common.lib.SystemConfig;
import com.welvatro.preload.MonitorService;
import com.welvatro.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Logger's action handler so that action lists logged for a target can be routed to the
 * matching package workers.
 */
public class MonitorWorker extends Thread implements Logger.ActionHandler {
   public final static String SLEEP_CMD = "sleep 1";
   
   
   /**
    * Created inside run() on this thread's looper and null until then, which is why the delayed
    * refresh and the dialog auto-dismiss check it before posting.
    */
   public Handler mHandler;
   /**
    * Keyed by package variant; evaluateConfig replaces the whole map on each pass rather than
    * editing it.
    */
   private HashMap<String, PackageWorker> mPackageWorkers;
   private MonitorService mCtx;
   private MonitorServiceImpl mImpl;
   private JSONObject _manifest;
   private String _packageName;
   private Intent _lastIntent;
   Thread mThread;   
   private boolean configReady;
   
   /**
    * The handler's switch acts on TICK and CONFIG_CHANGED, and the same TICK code is sent on to
    * each package worker's handler.
    */
   public final int TICK=100, CALL_FN=101, CALL_AT_FN=102, CALL_AFTER_FN=103, CONFIG_CHANGED=104, INTENT_RECEIVED=105, 
         PACKAGE_INSTALLED=106, PACKAGE_UNINSTALLED=107;
  
   private static final String LOG_ID = "MONITOR_WORKER"; 
  
   private HashMap<String, Object> _localVars;
   private HashMap<String, Object> _globalVars;
   /**
    * 1000 × 60 × 5 = 300000 ms, which is five minutes.
    */
   private static final long BOOT_DIALOG_RECENT_THRESHOLD = 1000 * 60 * 5;
   private AlertDialog mBootDialog;
   private boolean mDialogDisplayed = false;
   
   private AlertDialog mLoadingDialog;
   
   public static boolean firstLaunch = true;
   
   /**
    * Reloads the config and then reposts itself, so it repeats every 60 seconds after the first
    * run, which run() schedules 15 seconds after start.
    */
   Runnable refreshConfig = new Runnable() {
      public void run() {
         Log.i(LOG_ID, "refreshConfig()");
         Config.reloadConfig();
         if (mHandler != null)
            mHandler.postDelayed(refreshConfig, 1000 * 60);
      }
   };
   
   /**
    * Guards Config.init so this worker's listener is registered only once.
    */
   private boolean _configInitialized;
   
   /**
    * Calls configChanged directly on the caller's thread instead of posting CONFIG_CHANGED, so a
    * forced evaluation can run outside the looper thread.
    */
   Config.ConfigListener configListener = new Config.ConfigListener() {
      @Override
      public void onUpdate() {
         Log.i(LOG_ID, "********** config updated (listener) ****** " + Config.getInt("version"));
         configChanged();
      }
      // Errors are dropped here; refreshConfig still tries another reload a minute later.
      @Override
      public void onError() {
      }
   };
   
   /**
    * Runs on the creating thread, not the worker thread: it sets up the shared helpers with the
    * service context, registers this object with Logger and loads the verifier keys before any
    * message can arrive.
    */
   MonitorWorker(MonitorService ctx, MonitorServiceImpl impl) {
      mCtx = ctx;
      mImpl = impl;
      mPackageWorkers = new HashMap<String, PackageWorker>();

      Persistence.init(mCtx);
      RemoteFile.init(mCtx);
      Logger.inst.init(mCtx, this);

      _localVars = new HashMap<String, Object>();
      _globalVars = new HashMap<String, Object>();

      loadKeys();
      
      try {
         new RemoteCache().ingestDir(new File("/mnt/sdcard/.demo_cache"));
      } catch (Exception ex) {
         // assume no sdcard cache present
      }
   }
   
   /**
    * Delivery is asynchronous through CALL_FN on each worker's own handler; a named target with no
    * worker, or with a worker whose handler is still null, is silently ignored.
    */
   @Override
   public void doActions(String target, JSONArray actions) {
      if (target.equals("*")) { // all packages
         for (PackageWorker worker : mPackageWorkers.values()) {
            // Each send has its own try so that one failing worker does not stop the action list
            // from reaching the rest.
            try {
               if (worker.mHandler != null)
                  worker.mHandler.sendMessage(worker.mHandler.obtainMessage(worker.CALL_FN, actions));
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }
      } else {
         PackageWorker worker = mPackageWorkers.get(target);
         
         if (worker != null && worker.mHandler != null)
            worker.mHandler.sendMessage(worker.mHandler.obtainMessage(worker.CALL_FN, actions));
      }
   }
      
   /**
    * Prepares the looper, builds the handler, initializes the config once, tries the boot dialog
    * and schedules the first refresh, then blocks in Looper.loop() for the life of the thread.
    */
   public void run() {
      Log.i(LOG_ID, "run()");
      Looper.prepare();

      mHandler = new Handler() {
         public void handleMessage(Message msg) {
            try {
               Log.i(LOG_ID, "handleMessage: " + msg.toString());

               _localVars.remove("_end_thread");
               
               switch (msg.what) {
               case TICK:
                  evaluateConfig(false /* don't force package workers to reexamine remotes */);

                  // A worker that already has a TICK queued is skipped, so ticks do not pile up
                  // when a worker falls behind.
                  for (PackageWorker worker : mPackageWorkers.values()) {
                     try {
                        if (worker.mHandler == null || worker.mHandler.hasMessages(TICK))
                           continue;

                        worker.mHandler.sendMessage(Message.obtain(worker.mHandler, TICK));
                     } catch (Exception ex) {
                        Log.e(LOG_ID, ex.toString());
                        ex.printStackTrace();
                     }
                  }
                  break;
                  
                  case CONFIG_CHANGED:
                     configChanged();
                  break;
               }
               
            } catch (Exception ex) {
               // Caught here so that a failure while handling one message does not escape
               // handleMessage and end the looper thread.
               ex.printStackTrace();
            }
         }
      };
      
      if (!_configInitialized) {         
         _configInitialized = true;          
         Config.init(mCtx, configListener); 
      }
         
      // show the boot dialog
      try {
         // A failure to show the dialog is only logged, so the refresh is still scheduled and the
         // loop still starts.
         showBootDialog();
      } catch (Exception e) {
         e.printStackTrace();
      }
      
      mHandler.postDelayed(refreshConfig, 15 * 1000);
  
      Looper.loop();
   }   
    
   /**
    * Every call overwrites the stored timestamp, so the result compares against the previous call,
    * not the previous display. On a first call nothing is stored, t1 is 0, and the delta equals
    * the current epoch time, far above the threshold, so it returns false. Failures to save the
    * timestamp are ignored.
    */
   public boolean getBootDialogRecent() {
      SharedPreferences vars = mCtx.getSharedPreferences("vars", Context.MODE_PRIVATE);
      long t1 = vars.getLong("boot_dialog_last_timestamp", 0);
      long t2 = System.currentTimeMillis();
      try {
         SharedPreferences.Editor editor = vars.edit();
         editor.putLong("boot_dialog_last_timestamp", t2);
         editor.commit();
      } catch (Exception ex) {         
      }
      Log.i(LOG_ID, "Boot Dialog t1:" + t1 + " t2:" + t2);
      long t = t2-t1;
      Log.i(LOG_ID, "delta t = " + t + "thrshold = " + BOOT_DIALOG_RECENT_THRESHOLD );
      // True only when fewer than 300000 ms have passed since the previous call. For example, calls
      // 200000 ms apart return true and calls 400000 ms apart return false.
      if(t < BOOT_DIALOG_RECENT_THRESHOLD)
         return true;
      return false;
   }
   
   public boolean getContentReady() {
      SharedPreferences vars = mCtx.getSharedPreferences("vars", Context.MODE_PRIVATE);
      // Returns false until setContentReady has stored the flag.
      return vars.getBoolean("content_ready", false);
   }
      
   /**
    * Persists content_ready as true and closes any open loading dialog, so the waiting message
    * goes away as soon as content is marked ready.
    */
   public void setContentReady(boolean ign) {
      SharedPreferences vars = mCtx.getSharedPreferences("vars", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = vars.edit();
      editor.putBoolean("content_ready", true);
      editor.commit();
      
      if(mLoadingDialog!= null){
         // Dismiss Loading Dialog
         try{
            mLoadingDialog.dismiss();   
         }catch(Exception ex){
         }
         mLoadingDialog = null;
      }
   }
   
   /**
    * Package version code 9 takes the older flow. Otherwise the dialog is shown at most once per
    * worker, because of mDialogDisplayed, and only when none is showing. Because
    * getBootDialogRecent runs before any display, the timestamp is refreshed even when the dialog
    * is skipped, and repeated restarts under five minutes apart keep suppressing it.
    */
   public void showBootDialog() {
      
      if(SystemConfig.packageVersionCode == 9){
         showBootDialogOld();
         return;
      }
            
      AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
      if (mDialogDisplayed)
         return;
      
      // if we have not already displayed the boot dialog
      if(mBootDialog == null){
         Log.i(LOG_ID, "mBootDialog is null - moving forward with showing the boot dialog");
         // skip this dialog when getBootDialogRecent() reports true
         boolean dialogRecent = getBootDialogRecent();
         if(dialogRecent){
            Log.i(LOG_ID, "getBootDialogRecent returned true - show loading dialog.");
            return;
         }
      }else{
         return;
      }
      
      mBootDialog = builder.create();
      mBootDialog.setTitle("Example Store Demo");
      mBootDialog.setCanceledOnTouchOutside(false);
      mBootDialog.setMessage("Device is currently in Example store demo mode.");
      // A dialog built from a service context has no activity window, so its window is given the
      // system alert type to be shown over other apps.
      mBootDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
      DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            // Clearing the field lets the timed dismiss runnable see null and do nothing.
            mBootDialog.dismiss();
            mBootDialog = null;
         }
      };
      mBootDialog.setButton(Dialog.BUTTON_POSITIVE, "OK", onClick);
      
      Log.i(LOG_ID, "Showing the boot dialog.");
      mBootDialog.show();
      mDialogDisplayed = true;
      // make the boot dialog disappear after 3 seconds
      if(mHandler != null){
         // The null check covers the case where OK already dismissed and cleared the dialog before
         // the three seconds passed.
         mHandler.postDelayed(new Runnable()  {
            public void run() {
               if(mBootDialog != null) {
                  mBootDialog.dismiss();
                  mBootDialog = null;
               }
            }
         }, 3 * 1000);
      }
   }
   
   /**
    * Opens only when the service is not resident, content is not ready and no loading dialog is
    * open. It also sets mDialogDisplayed, which blocks any later boot dialog from this worker.
    */
   public void showLoadingDialog(){
      if(!mImpl.isResident() && !getContentReady()){
         
         AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
         if(mLoadingDialog == null){
            mLoadingDialog = builder.create();
            mLoadingDialog.setTitle("Example Store Demo");
            mLoadingDialog.setCanceledOnTouchOutside(false);
            mLoadingDialog.setMessage("Please wait while Example store demo content is being prepared.");
            mLoadingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  mLoadingDialog.dismiss();
                  mLoadingDialog = null;
               }
            };
            mLoadingDialog.setButton(Dialog.BUTTON_POSITIVE, "OK", onClick);
            mLoadingDialog.show();
            mDialogDisplayed = true;
         }
      }
   }
   
   // boot dialog used for package version code 9
   public void showBootDialogOld() {
      // With content ready, it shows the boot dialog, and its OK button hands off to
      // showLoadingDialog, which re-checks residency and readiness itself. With content not ready,
      // it opens the loading dialog directly. Because the two branches test opposite contentReady
      // values, at most one dialog opens per call.
      AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
      if (mDialogDisplayed)
         return;
      
      boolean contentReady = getContentReady();
      
      if (contentReady && mBootDialog==null) {
         mBootDialog = builder.create();
         mBootDialog.setTitle("Example Store Demo");
         mBootDialog.setCanceledOnTouchOutside(false);
         mBootDialog.setMessage("Device is currently in Example store demo mode.");
         mBootDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
         DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which)
            {
               mBootDialog.dismiss();
               mBootDialog = null;
               showLoadingDialog();
            }
         };
         mBootDialog.setButton(Dialog.BUTTON_POSITIVE, "OK", onClick);
         
         mBootDialog.show();
         mDialogDisplayed = true;
         // make the boot dialog disappear after 3 seconds
         if(mHandler != null){
            mHandler.postDelayed(new Runnable()  {
               public void run() {
               if(mBootDialog != null) {
                  mBootDialog.dismiss();
                  mBootDialog = null;
               }
               }
            }, 3 * 1000);
         }
      }
      
      if(!contentReady && mLoadingDialog==null){
         mLoadingDialog = builder.create();
         mLoadingDialog.setTitle("Example Store Demo");
         mLoadingDialog.setCanceledOnTouchOutside(false);
         mLoadingDialog.setMessage("Please wait while Example store demo content is being prepared.");
         mLoadingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
         DialogInterface.OnClickListener onClick1 = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which)
            {
               mLoadingDialog.dismiss();
               mLoadingDialog = null;
            }
         };
         mLoadingDialog.setButton(Dialog.BUTTON_POSITIVE, "OK", onClick1);
         mLoadingDialog.show();
         mDialogDisplayed = true;
      }
   }
   
   /**
    * A missing or unreadable asset is skipped without error, so any subset of the four keys may
    * end up registered with the verifier.
    */
   void loadKey(String resName, String keyType) {
      try {
         AssetManager am = mCtx.getAssets();
      
         Verifier.inst.addSigner(Verifier.publicKeyFromFile(am.open(resName), keyType));
      } catch (Exception ex) {
      }
   }
   
   void loadKeys() {
      loadKey("root.der", "RSA");
      loadKey("root0.der", "RSA");
      loadKey("root1.der", "RSA");
      loadKey("root2.der", "RSA");
   }
   
   /**
    * Runs mount as root to make /system writable; mount_ro runs sync first so that pending writes
    * reach the partition before it is remounted read-only.
    */
   void mount_rw() {
      new ShellCommand().su.runWaitFor("/system/bin/mount -o remount,rw /system");
   }
   
   void mount_ro() {
      new ShellCommand().su.runWaitFor("sync");
      new ShellCommand().su.runWaitFor("/system/bin/mount -o remount,ro /system");
   }
   
   void handleFileComplete(String packageName, JSONObject manifest, JSONObject file) throws Exception {
      // Marks in the local variables that at least one file finished installing.
      _localVars.put("_files_installed", new Boolean(true));
   }

   /**
    * Clears the remembered manifest so that the next handleManifestReady call is the one that gets
    * recorded.
    */
   void handleManifestBegin(String packageName, JSONObject manifest) {
      _manifest = null;
      _packageName = null;
   }
   
   void handleManifestReady(String packageName, JSONObject manifest) {
      // Only the first manifest reported after a begin is kept, and later ones are ignored until
      // the next handleManifestBegin.
      if (_manifest == null) {
         _manifest = manifest;
         _packageName = packageName;
      }
   }
   
   // create package workers for all the packages required by the configuration
   // if a package already has a worker (the last pass evaluated the package) we reuse it and ask it to sync
   // any package worker not able to be reused gets shut down
   void evaluateConfig(boolean forceSync) {
      Set<String> requiredPackages = PackageContainer.getRequiredPackages(mCtx);   
      HashMap<String, PackageWorker> workers = new HashMap<String, PackageWorker>(); // new set of package workers
      
      for (String variant : requiredPackages) {
         // Removing a reused worker from the old map means the old map ends up holding only
         // workers for variants that are no longer required.
         PackageWorker worker = mPackageWorkers.remove(variant); // remove a package worker if we aready have one for this variant,
                                                                 // we will be reusing that worker
         try {
            if (worker != null) {
               // we're reusing this worker, ask it to resync its package
               worker.sync(forceSync);
            } else {
               // we want to use a new package worker
               worker = new PackageWorker(mCtx, mImpl, this, variant);
            }
            workers.put(variant, worker);
         } catch (Exception ex) {
            // When sync or construction throws, the variant is left out of the new map, so the
            // next evaluation creates a new worker for it.
            ex.printStackTrace();
         }
      }
        
      // Every worker still here belongs to a variant that is no longer required.
      for (PackageWorker worker : mPackageWorkers.values()) {
         try {
            worker.shutdown();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

      mPackageWorkers.clear();
      mPackageWorkers = workers; 
      
      checkPackagesComplete();
   }
   
   // once all required packages are ready we clear the download notification
   void checkPackagesComplete() {
      Set<String> requiredPackages = PackageContainer.getRequiredPackages(mCtx);   
      // Variants with no container are skipped rather than counted as not ready, and an empty
      // required set leaves ok true, so the notification is removed.
      boolean ok = true;
      
      for (String variant : requiredPackages) {
         PackageContainer pc = PackageContainer.getContainer(variant);
         
         if (pc != null) {
            boolean ready = pc.ready();
            ok &= ready;
         
            Log.i(LOG_ID, "Package '" + variant + "' is " + (ready ? "ready" : "not ready"));
         }
      }
      
      if (ok) {
         Log.i(LOG_ID, "Removing download notification, all " + requiredPackages.size() + " packages are ready");
         
         PackageWorker.removeDownloadProgressNotification(mCtx);

      }
   }

   // called once, on the first config change
   void doConfigReadyActions(){      
   }
   
   /**
    * configReady is set only after doConfigReadyActions returns, so if it throws, the catch skips
    * the evaluation and the ready actions are tried again on the next change.
    */
   void configChanged() {
      try {
         if(!configReady){
            doConfigReadyActions();
            configReady = true;
         }
         evaluateConfig(true /* force sync */);
      
      } catch (Exception ex) {
         Log.e(LOG_ID, ex.toString());
         ex.printStackTrace();
      } 
   }

   void handleManifestComplete(String packageName, JSONObject manifest) {
   }
      
   /**
    * Package manager callbacks arrive on a binder thread, so the result code and package name are
    * passed to mHandler to be handled on the worker thread. mHandler must already exist when the
    * callback fires.
    */
   class PackageInstallObserver extends IPackageInstallObserver.Stub {
      public void packageInstalled(String pkgName, int returnCode) {
         Log.i(LOG_ID, "**** packageInstalled: " + pkgName);
   
         Message msg = mHandler.obtainMessage(PACKAGE_INSTALLED);
         msg.arg1 = returnCode;
         msg.obj = pkgName;
         mHandler.sendMessage(msg);
      }
   }   
   
   /**
    * Works like the install observer but posts PACKAGE_UNINSTALLED, with the delete result code in
    * arg1 and the package name in obj.
    */
   class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
      @Override
      public void packageDeleted(String pkgName, int returnCode) {
         Log.i(LOG_ID, "**** packageDeleted: " + pkgName);
                  
         Message msg = mHandler.obtainMessage(PACKAGE_UNINSTALLED);
         msg.arg1 = returnCode;
         msg.obj = pkgName;
         mHandler.sendMessage(msg);
      }
   }   
}
