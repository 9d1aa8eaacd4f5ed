package com.example.phone_silent_native;

import teltero.RingerMode;

import android.content.Context;

import androidx.work.CoroutineWorker;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import kotlin.coroutines.Continuation;

/**
 * A WorkManager task that registers geofences again and reschedules alarms through RingerMode each
 * time it runs, then reports the outcome to WorkManager.
 */
public final class SilentWorker extends CoroutineWorker {
    public SilentWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Object doWork(Continuation<? super ListenableWorker.Result> completion) {
        Context context = this.getApplicationContext();
        android.util.Log.d("[SILENT_MODE_BG]", "SilentWorker: Periodic refresh triggered");
        try {
            // Geofences are refreshed before alarms. If either call throws, the rest is skipped
            // and failure() is returned rather than retry(), so this run is not retried.
            RingerMode.refreshGeofences(context);
            RingerMode.scheduleAlarms(context);
            return ListenableWorker.Result.success();
        }
        catch (Exception e) {
            android.util.Log.e("[SILENT_MODE_BG]", "SilentWorker Error: " + e.getMessage());
            return ListenableWorker.Result.failure();
        }
    }
}
