package datacollection;

import eventdata.DataCollectionChange;

import events.EventPublisher;
import events.PublishedEvent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Holds the data-collection flag for one persistence key. The constructor takes the saved
 * preference if one exists, otherwise the app manifest's metadata, and otherwise treats collection
 * as enabled. A change through the setter publishes a DataCollectionChange event.
 */
public final class DataCollectionSettings {
  private static final String DATA_COLLECTION_DEFAULT_ENABLED = "firebase_data_collection_default_enabled";

  public final Context context;
  public final SharedPreferences prefs;
  public final EventPublisher dispatcher;
  public boolean enabled;

  public DataCollectionSettings(Context context, String persistenceKey, EventPublisher dispatcher) {
    // Device-protected storage can be read before the user first unlocks the device after boot.
    this.context = context.createDeviceProtectedStorageContext();

    prefs =
        this.context.getSharedPreferences(
            "com.google.firebase.common.prefs:" + persistenceKey, Context.MODE_PRIVATE);
    this.dispatcher = dispatcher;
    // A saved preference wins over the manifest. The fallback of true in getBoolean is never used,
    // because contains was checked first.
    enabled = prefs.contains(DATA_COLLECTION_DEFAULT_ENABLED)
          ? prefs.getBoolean(DATA_COLLECTION_DEFAULT_ENABLED, true)
          : readManifestDefault();
  }

  public final boolean readManifestDefault() {
    try {
      PackageManager pm = context.getPackageManager();
      if (pm != null) {
        ApplicationInfo appInfo =
            pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        if (appInfo != null
            && appInfo.metaData != null
            && appInfo.metaData.containsKey(DATA_COLLECTION_DEFAULT_ENABLED)) {
          return appInfo.metaData.getBoolean(DATA_COLLECTION_DEFAULT_ENABLED);
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      // This shouldn't happen since it's this app's package, but fall through.
    }
    // A missing package manager, metadata or key, or a NameNotFoundException, all end here, so
    // collection is enabled by default.
    return true;
  }

  public final synchronized void setDataCollectionEnabled(boolean enabledFlag) {
    // Only a real change publishes, so calling again with the same value fires no event;
    // synchronized keeps the compare, the set and the publish together.
    if (this.enabled != enabledFlag) {
      this.enabled = enabledFlag;
      dispatcher.publish(new PublishedEvent(new DataCollectionChange(0)));
    }
  }
}
