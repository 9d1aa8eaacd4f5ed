package binder;

import location.ParcelCreator;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class BinderHolder implements Parcelable {

    // This "static final" field is absolutely essential!
    // Android uses this CREATOR to recreate the object when it arrives in another process.
    public static final Parcelable.Creator<BinderHolder> CREATOR = new ParcelCreator(25);

    public IResultReceiver binder;

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Created lazily under the lock, so repeated or concurrent writes all send this same
        // binder object rather than separate stubs.
        synchronized (this) {
            if (binder == null) {
                binder = new BinderStub(this);
            }
            parcel.writeStrongBinder(binder.asBinder());
        }
    }

    public void onResult(int resultCode, Bundle resultData) {
        // No-op by default.
    }
}
