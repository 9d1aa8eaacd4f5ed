// Stand-ins for the support library's result-receiver binder (not served here): the interface
// that BinderHolder writes, and the local Binder that is one.
package binder

import android.os.Binder
import android.os.IInterface

interface IResultReceiver : IInterface {
    companion object {
        const val DESCRIPTOR = "binder.IResultReceiver"
    }
}

class BinderStub(val holder: BinderHolder) : Binder(), IResultReceiver {
    init {
        attachInterface(this, IResultReceiver.DESCRIPTOR)
    }

    override fun asBinder() = this
}
