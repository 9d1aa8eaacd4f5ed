/*
 * After the device boots, rebuilds the mosque geofences from saved data. It reads the mosque list
 * as JSON from the Flutter shared preferences and reads the enable flag and radius from a second
 * preferences file. It turns each entry into a MosqueGeofence with that one radius and passes the
 * whole list to a GeofenceManager. Nothing is registered if the feature is off, the list was never
 * saved or is empty, or any entry fails to parse.
 */
package com.evvalix.islamer_bani.geofence;

import silentmode.GeofenceManager;

import geofencing.MosqueGeofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BootReceiver extends BroadcastReceiver {

    public final String logTag;

    public BootReceiver() {
        logTag = "APP_DEBUG_BOOT";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both the standard boot action and the QUICKBOOT_POWERON action are accepted; every other
        // action does nothing.
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction()) || "android.intent.action.QUICKBOOT_POWERON".equals(intent.getAction())) {
            Log.d(logTag, "\ud83d\udd04 SYSTEM REBOOT DETECTED. Waking up to restore Geofences...");
            SharedPreferences flutterPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            // Flutter's shared_preferences plugin stores keys with a "flutter." prefix, so this is
            // the value the Dart side saved as geofence_mosques; it is null if never saved.
            String savedMosques = flutterPrefs.getString("flutter.geofence_mosques", null);
            SharedPreferences prefs = context.getSharedPreferences("MosqueSilentPrefs", Context.MODE_PRIVATE);
            boolean isSilentEnabled = prefs.getBoolean("is_mosque_silent_enabled", false);
            // One radius applies to every restored geofence, and it is 100 when unset.
            int radius = prefs.getInt("mosque_radius", 100);
            if (!isSilentEnabled || savedMosques == null) {
                Log.d(logTag, "\ud83d\uded1 Mosque Silent is disabled or no mosques saved. Going back to sleep.");
                return;
            }
            try {
                JSONArray jsonArray = new JSONArray(savedMosques);
                ArrayList geofences = new ArrayList();
                int n = jsonArray.length();
                // Each element needs a string id and numeric lat and lng. A missing key throws
                // JSONException, which is caught below, so one bad entry stops the whole restore
                // before anything is registered.
                for (int i = 0; i < n; ++i) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String id = obj.getString("id");
                    double lat = obj.getDouble("lat");
                    double lng = obj.getDouble("lng");
                    geofences.add(new MosqueGeofence(id, lat, lng, radius));
                }
                // An empty array "[]" parses fine but leaves the list empty, so no manager is
                // created.
                if (!geofences.isEmpty()) {
                    GeofenceManager geofenceManager = new GeofenceManager(context, 4);
                    geofenceManager.addGeofences(geofences);
                    Log.d(logTag, "\u2705 SUCCESS: Restored " + geofences.size() + " Geofences after reboot.");
                }
            }
            catch (Exception e) {
                Log.e(logTag, "\u274c Error parsing saved mosques after reboot: " + e.getMessage());
            }
        }
    }
}
