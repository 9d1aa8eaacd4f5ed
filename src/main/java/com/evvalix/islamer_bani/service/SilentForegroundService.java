package com.evvalix.islamer_bani.service;

import channels.ServiceStarter;

import silentmode.SilentModeController;

import location.GeofenceEvent;

import logging.LogHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.evvalix.islamer_bani.geofence.GeofenceWatchdogReceiver;

import notification.NotificationBuilder;

import watchdog.WatchdogScheduler;

public final class SilentForegroundService extends Service {
    public final String channelId = "SilentModeServiceChannel";
    public final int notificationId = 1001;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationChannel channel;
        // Notification channels exist only from API 26, and the channel must exist before the
        // notification is posted.
        if (Build.VERSION.SDK_INT >= 26) {
            ServiceStarter.prepare();
            channel = ServiceStarter.createChannel(this.channelId);
            NotificationManager manager = this.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
        NotificationBuilder notificationBuilder = new NotificationBuilder(this, this.channelId);
        notificationBuilder.title = NotificationBuilder.limitText("Prayer Mode Active");
        notificationBuilder.text = NotificationBuilder.limitText("Automatic silent mode is active based on your location.");
        notificationBuilder.notification.icon = android.R.drawable.ic_lock_silent_mode;
        notificationBuilder.priority = -1;
        Notification n = notificationBuilder.build();
        // Runs on every start command before any branching, so the service is in the foreground
        // whatever the intent carries.
        this.startForeground(this.notificationId, n);
        // Returning 1 (START_STICKY) means the system may restart the service with a null intent.
        // That case falls through to silencing the phone.
        String string = intent != null ? intent.getAction() : null;
        if ("com.evvalix.islamer_bani.ACTION_GEOFENCE_EVENT".equals(string)) {
            GeofenceEvent geofencingEvent = GeofenceEvent.fromIntent(intent);
            if (geofencingEvent != null) {
                int n2 = geofencingEvent.errorCode;
                if (n2 != -1) {
                    LogHelper.logError(n2, "Geofence Error: ", "SilentForegroundService");
                    // A geofence error still keeps the service sticky without touching the ringer.
                    return 1;
                }
                // 1 = enter, 2 = exit
                n2 = geofencingEvent.transition;
                android.util.Log.d("SilentForegroundService", "Geofence transition detected: " + n2);
                if (n2 == 1) {
                    android.util.Log.d("SilentForegroundService", "ENTER transition. Silencing phone.");
                    SilentModeController.enableSilentMode(this);
                    // Reads GeofenceWatchdogReceiver's static state; the value is not used.
                    n2 = GeofenceWatchdogReceiver.$stable;
                    // Entering a mosque cancels the watchdog. Exiting schedules it again with
                    // three separate calls.
                    WatchdogScheduler.stopWatchdog(this);
                    return 1;
                }
                if (n2 == 2) {
                    android.util.Log.d("SilentForegroundService", "EXIT transition. Restoring sound and scheduling watchdog.");
                    SilentModeController.restoreRingerMode(this);
                    n2 = GeofenceWatchdogReceiver.$stable;
                    // The three schedules use arguments 1, 2 and 3. All three are made on every
                    // exit.
                    WatchdogScheduler.scheduleWatchdog(this, 1);
                    WatchdogScheduler.scheduleWatchdog(this, 2);
                    WatchdogScheduler.scheduleWatchdog(this, 3);
                }
            }
            return 1;
        }
        // Any start without the geofence action silences the phone, including a sticky restart.
        SilentModeController.enableSilentMode(this);
        return 1;
    }

    @Override
    public void onDestroy() {
        // Destroying the service always restores the ringer, wherever the device is.
        SilentModeController.restoreRingerMode(this);
        super.onDestroy();
    }
}
