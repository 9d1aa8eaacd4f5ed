// Stand-ins for the support library's result-receiver binder (not served here): the interface
// that BinderHolder writes, and the local Binder that is one.
package binder

import android.os.Binder
import android.os.IInterface

interface PigeonUtils : IInterface {
    companion object {
        const val DESCRIPTOR = "binder.PigeonUtils"
    }
}

class BinderStub(val holder: BinderHolder) : Binder(), PigeonUtils {
    init {
        attachInterface(this, PigeonUtils.DESCRIPTOR)
    }

    override fun asBinder() = this
}
