/*
 * Runs the service's start sequence. It records package name, ANDROID_ID and version code in
 * SystemConfig and points PackageContainer and JSONLoader at the files directory, all before
 * building and starting the MonitorWorker. A Handler on the thread that created this object then
 * runs tick once a minute, 1000 * 60 = 60000 ms, and each tick sends TICK to the worker's handler.
 */
package com.welvatro.preload.lib;

import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.provider.Settings;

import com.welvatro.common.lib.SystemConfig;
import com.welvatro.preload.MonitorService;
import com.welvatro.util.Log;

/**
 * The service's work: fills in the device, starts the MonitorWorker and ticks it.
 */
public class MonitorServiceImpl {
   private static final String LOG_ID = "MONITOR_SERVICE";
   private static final long TICK_PERIOD = 1000 * 60;

   private MonitorService mService;
   private MonitorWorker mWorker;
   private Handler mHandler = new Handler();

   Runnable tick = new Runnable() {
      public void run() {
         // The worker's handler is null until its thread has set it up; ticks before then are
         // skipped, but the Runnable reposts itself either way.
         if (mWorker.mHandler != null)
            mWorker.mHandler.sendEmptyMessage(mWorker.TICK);
         mHandler.postDelayed(tick, TICK_PERIOD);
      }
   };

   public MonitorServiceImpl(MonitorService service) {
      mService = service;
   }

   public void start() {
      SystemConfig.packageId = mService.getPackageName();
      SystemConfig.deviceId = Settings.Secure.getString(mService.getContentResolver(), Settings.Secure.ANDROID_ID);
      try {
         // On failure the error is only logged and packageVersionCode keeps its previous value, 0
         // on a first start.
         SystemConfig.packageVersionCode = mService.getPackageManager().getPackageInfo(SystemConfig.packageId, 0).versionCode;
      } catch (Exception ex) {
         Log.e(LOG_ID, ex.toString());
      }
      PackageContainer.setFilesDir(mService.getFilesDir());
      JSONLoader.setFilesDir(mService.getFilesDir());

      mWorker = new MonitorWorker(mService, this);
      mWorker.start();
      mHandler.postDelayed(tick, TICK_PERIOD);
   }

   // installed in the system image
   public boolean isResident() {
      return (mService.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
   }
}
