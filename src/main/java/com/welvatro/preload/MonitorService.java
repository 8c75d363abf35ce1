/*
 * Android entry point for the monitor: onCreate hands this service to a new MonitorServiceImpl and
 * starts it, start requests only answer START_STICKY, and binding is refused.
 */
package com.welvatro.preload;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welvatro.preload.lib.MonitorServiceImpl;

public class MonitorService extends Service {
   private MonitorServiceImpl mImpl;

   @Override
   public void onCreate() {
      super.onCreate();
      mImpl = new MonitorServiceImpl(this);
      mImpl.start();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      return START_STICKY;
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }
}
