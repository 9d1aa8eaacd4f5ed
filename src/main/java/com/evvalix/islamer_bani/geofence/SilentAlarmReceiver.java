/*
 * Handles the start-silent and stop-silent alarm actions, acting only while SilentModePrefs
 * records the device as inside a mosque.
 */
package com.evvalix.islamer_bani.geofence;

import silentmode.SilentModeController;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public final class SilentAlarmReceiver extends BroadcastReceiver {
    public final String logTag = "SilentAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        SharedPreferences prefs = context.getSharedPreferences("SilentModePrefs", Context.MODE_PRIVATE);
        boolean isInsideMosque = prefs.getBoolean("is_inside_mosque", false);

        Log.d(logTag, "Alarm fired: " + action + ". isInsideMosque: " + isInsideMosque);

        // When the flag is false or was never set, both actions are ignored, including stop, so
        // the ringer stays as it is. An unknown action is also ignored.
        if (isInsideMosque) {
            if ("com.evvalix.islamer_bani.ACTION_START_SILENT".equals(action)) {
                SilentModeController.enableSilentMode(context);
            } else if ("com.evvalix.islamer_bani.ACTION_STOP_SILENT".equals(action)) {
                SilentModeController.restoreRingerMode(context);
            }
        }
    }
}
