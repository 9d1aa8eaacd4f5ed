/*
 * Turns a fired watchdog alarm into a ringer restore by logging it and calling
 * SilentModeController.restoreRingerMode, so each of the three watchdog alarms triggers the same
 * restore.
 */
package com.evvalix.islamer_bani.geofence;

import silentmode.SilentModeController;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A watchdog alarm, scheduled on a mosque exit and cancelled on the next enter, restores the
 * ringer in case the exit's own restore was lost.
 */
public final class GeofenceWatchdogReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        android.util.Log.d("GeofenceWatchdog", "Watchdog fired. Restoring ringer mode.");
        // The restore never clears the saved mode, so every later firing sets the same value again
        // and changes nothing.
        SilentModeController.restoreRingerMode(context);
    }
}
