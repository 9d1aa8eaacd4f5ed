/*
 * Handles geofence transitions that arrive by intent. Errors are logged and dropped. An enter
 * records that the device is inside a mosque and silences the ringer, and an exit clears that
 * record and restores the ringer. The is_inside_mosque flag in SilentModePrefs is what
 * SilentAlarmReceiver checks before it acts on its alarms.
 */
package com.evvalix.islamer_bani.geofence;

import silentmode.SilentModeController;

import location.GeofenceEvent;

import logging.LogHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class GeofenceBroadcastReceiver extends BroadcastReceiver {

    public final String logTag;

    public GeofenceBroadcastReceiver() {
        logTag = "GeofenceReceiver";
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        GeofenceEvent geofencingEvent = GeofenceEvent.fromIntent(intent);

        if (geofencingEvent != null) {
           int errorCode = geofencingEvent.errorCode;
            // The code treats -1 as no error; any other code is logged through LogHelper and the
            // event is not processed further.
            if (errorCode != -1) {
               LogHelper.logError(
                       errorCode,
                       "Geofence Error: ",
                       logTag
               );
                return;
            }


                // 1 = enter, 2 = exit
                int transition = geofencingEvent.transition;

                // Transitions other than 1 and 2 match neither branch and are ignored.
                if (transition == 1) {

                    android.util.Log.d(logTag, "Entered Mosque Geofence. Applying silent mode.");


                    // apply() writes to disk in the background but updates the in-memory copy at
                    // once, so a later read in this process sees the new flag.
                    context.getSharedPreferences("SilentModePrefs", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("is_inside_mosque", true)
                            .apply();


                    SilentModeController.enableSilentMode(context);

                } else if (transition == 2) {

                    android.util.Log.d(logTag, "Exited Mosque Geofence. Restoring ringer mode.");


                    context.getSharedPreferences("SilentModePrefs", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("is_inside_mosque", false)
                            .apply();


                    SilentModeController.restoreRingerMode(context);
                }
            }
        }


}
