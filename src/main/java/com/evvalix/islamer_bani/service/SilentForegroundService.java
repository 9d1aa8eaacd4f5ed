package com.evvalix.islamer_bani.service;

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

import notification.NotificationBuilder;

import watchdog.WatchdogScheduler;

/**
 * Runs as a foreground service that posts a low-priority notification on every start and then
 * drives silent mode. A start with the geofence event action is decoded as an enter or an exit. An
 * enter silences the phone and calls stopWatchdog, and an exit restores the ringer and schedules
 * three watchdog entries. Any other start silences the phone directly, and destroying the service
 * restores the ringer.
 */
public final class SilentForegroundService extends Service {
    public final String channelId = "SilentModeServiceChannel";
    public final int notificationId = 1001;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from Android O onward. Creating a channel again with
        // the same id leaves it unchanged, so repeating this on each start does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(this.channelId, "Silent Mode Service", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = this.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
        NotificationBuilder notificationBuilder = new NotificationBuilder(this, this.channelId);
        notificationBuilder.title = NotificationBuilder.limitText("Prayer Mode Active");
        notificationBuilder.text = NotificationBuilder.limitText("Automatic silent mode is active based on your location.");
        notificationBuilder.notification.icon = android.R.drawable.ic_lock_silent_mode;
        notificationBuilder.priority = Notification.PRIORITY_LOW;
        Notification notification = notificationBuilder.build();
        // This runs before any return, so every start path, including the error path, shows
        // notification 1001 and is promoted to the foreground.
        this.startForeground(this.notificationId, notification);
        // A null intent, which the system sends when it restarts a sticky service, takes the
        // fallback path below and silences the phone.
        String action = intent != null ? intent.getAction() : null;
        if ("com.evvalix.islamer_bani.ACTION_GEOFENCE_EVENT".equals(action)) {
            GeofenceEvent geofencingEvent = GeofenceEvent.fromIntent(intent);
            if (geofencingEvent != null) {
                int errorCode = geofencingEvent.errorCode;
                if (errorCode != -1) {
                    LogHelper.logError(errorCode, "Geofence Error: ", "SilentForegroundService");
                    // The value 1 is Service.START_STICKY. Every path returns it, so the system
                    // may restart the service after killing it.
                    return 1;
                }
                // 1 = enter, 2 = exit
                int transition = geofencingEvent.transition;
                android.util.Log.d("SilentForegroundService", "Geofence transition detected: " + transition);
                if (transition == 1) {
                    android.util.Log.d("SilentForegroundService", "ENTER transition. Silencing phone.");
                    SilentModeController.enableSilentMode(this);
                    WatchdogScheduler.stopWatchdog(this);
                    return 1;
                }
                if (transition == 2) {
                    android.util.Log.d("SilentForegroundService", "EXIT transition. Restoring sound and scheduling watchdog.");
                    SilentModeController.restoreRingerMode(this);
                    // After an exit, watchdogs are scheduled with arguments 1, 2 and 3; an enter
                    // calls stopWatchdog instead.
                    WatchdogScheduler.scheduleWatchdog(this, 1);
                    WatchdogScheduler.scheduleWatchdog(this, 2);
                    WatchdogScheduler.scheduleWatchdog(this, 3);
                }
            }
            return 1;
        }
        // Any start without the geofence action silences the phone with no location check.
        SilentModeController.enableSilentMode(this);
        return 1;
    }

    @Override
    public void onDestroy() {
        // Stopping the service always restores the ringer, even if this service never silenced it.
        SilentModeController.restoreRingerMode(this);
        super.onDestroy();
    }
}
