package com.example.phone_silent_native;

import teltero.RingerMode;

import location.GeofenceEvent;

import logging.LogHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns geofence events directly into ringer changes through RingerMode. Enter or dwell sets
 * silent mode, exit restores the saved mode, and errors are logged. It writes no inside-mosque
 * flag, so alarm handling elsewhere does not see its changes.
 */
public final class MosqueGeofenceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofenceEvent geofencingEvent = GeofenceEvent.fromIntent(intent);
        if (geofencingEvent != null) {
            int errorCode = geofencingEvent.errorCode;
            if (errorCode != -1) {
                LogHelper.logError(errorCode, "Event error: ", "MosqueGeofence");
                return;
            }
            // 1 = enter, 2 = exit, 4 = dwell
            int transition = geofencingEvent.transition;
            android.util.Log.d("MosqueGeofence", "Transition detected: " + transition);
            // Dwell (4) counts as entering, so a geofence that reports only dwell still silences
            // the phone. Any value other than 1, 2 or 4 returns with no change, as does a null
            // event.
            if (transition != 1 && transition != 4) {
                if (transition != 2) {
                    return;
                }
                android.util.Log.d("MosqueGeofence", "Exiting mosque - restoring sound");
                android.util.Log.d("[SILENT_MODE_BG]", "Manager: restoreNormalMode called");
                RingerMode.restoreMode(context);
                return;
            }
            android.util.Log.d("MosqueGeofence", "Entering/Dwelling in mosque - setting silent");
            RingerMode.setSilentMode(context);
        }
    }
}
