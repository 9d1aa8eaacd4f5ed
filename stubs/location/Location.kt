// Stand-ins: GeofenceEvent for Google Play services' geofencing event (not served here), and
// ParcelCreator for the support library's result-receiver creator (not served here).
package location

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import binder.BinderHolder
import binder.IResultReceiver

/** A geofence transition as the geofencing service delivers it in its PendingIntent's extras. */
class GeofenceEvent(@JvmField val errorCode: Int, @JvmField val transition: Int) {
    /** Writes this event into the intent and returns it. */
    fun fillIn(intent: Intent): Intent =
        intent.putExtra(EXTRA_ERROR, errorCode).putExtra(EXTRA_TRANSITION, transition)

    companion object {
        private const val EXTRA_ERROR = "location.GeofenceEvent.errorCode"
        private const val EXTRA_TRANSITION = "location.GeofenceEvent.transition"

        /** Null unless the intent carries an event. */
        @JvmStatic
        fun fromIntent(intent: Intent?): GeofenceEvent? {
            // GeofencingEvent also carries the triggering geofences and location; this event has
            // only the error code and the transition.
            if (intent == null || !intent.hasExtra(EXTRA_TRANSITION)) return null
            return GeofenceEvent(intent.getIntExtra(EXTRA_ERROR, -1), intent.getIntExtra(EXTRA_TRANSITION, -1))
        }
    }
}

class ParcelCreator(val kind: Int) : Parcelable.Creator<BinderHolder> {
    override fun createFromParcel(parcel: Parcel): BinderHolder {
        val holder = BinderHolder()
        holder.binder = parcel.readStrongBinder()?.queryLocalInterface(IResultReceiver.DESCRIPTOR) as IResultReceiver?
        return holder
    }

    override fun newArray(size: Int): Array<BinderHolder?> = arrayOfNulls(size)
}
