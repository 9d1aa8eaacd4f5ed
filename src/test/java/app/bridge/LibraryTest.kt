/*
 * Robolectric tests that fix how ChannelDispatcher routes each kind number to its target's
 * callback, plus checks on BinderHolder parceling and DataCollectionSettings. Each test builds a
 * dispatcher with a kind and a target and drives one callback: create, onSuccess, onComplete,
 * onFailure, onMessage or reply. It then reads the effect back through the events list or the
 * captured log. JUnit makes a fresh instance for each test, so events never carry over between
 * tests.
 */
package app.bridge

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.os.Parcel
import binder.BinderHolder
import components.CallContext
import datacollection.DataCollectionSettings
import eventdata.DataCollectionChange
import events.PublishedEvent
import geo.LocationResponder
import holders.ResultHolder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import pigeon.InstanceHolder
import pigeon.InstanceManager
import pigeon.InstanceWrapper
import pigeon.PigeonApi
import pigeon.PigeonException
import pigeon.PigeonInstanceRequest
import pigeon.PigeonStringApi
import pigeon.ProxyRequest
import registry.ProxyRegistryCallback
import registry.ProxyRegistryHandler
import results.GeofenceResultWrapper
import settings.LocationResult
import support.Reply
import support.app
import tasks.TaskResult
import view.WebViewHandler

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * Each fake target appends a line here, so the order of calls can be asserted.
     */
    private val events = ArrayList<String>()

    /**
     * A shared fake that records the provider of each location and each error code.
     */
    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location?) { events += "location ${location?.provider}" }
        override fun onError(code: Int) { events += "error $code" }
    }

    /**
     * Returns only the message text logged under one tag, in logging order.
     */
    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun createReturnsTheTarget() {
        val target = Any()
        // Kind 5 returns its target itself, whatever call context is passed in.
        assertSame(target, ChannelDispatcher(5, target).create(CallContext()))
    }

    @Test
    fun onSuccessDeliversHandsOnOrResponds() {
        val holder = object : ResultHolder {
            override val value = "pending"
            override fun deliver(value: Any?) { events += "delivered $value" }
        }
        // Kind 2 passes the holder's own value to deliver, not the success result: null goes in
        // and "delivered pending" comes out.
        ChannelDispatcher(2, holder).onSuccess(null)
        // Kind 3 forwards the location to the listener, which records its provider.
        ChannelDispatcher(3, listener).onSuccess(Location("gps"))
        // Kinds 10 and 11 both reach LocationResponder.respond. It adds nothing to events, which
        // gives the two identical log lines.
        ChannelDispatcher(10, LocationResponder(1, Any())).onSuccess(null)
        ChannelDispatcher(11, LocationResponder(1, Any())).onSuccess(null)
        assertEquals(listOf("delivered pending", "location gps"), events)
        assertEquals(listOf("Geofences removed", "Geofences removed"), logged("GeofenceManager"))
    }

    /**
     * Runs a kind 1 completion into a Reply and returns the text it received, such as "success
     * true".
     */
    private fun locationEnabled(task: TaskResult): String {
        val reply = Reply()
        ChannelDispatcher(1, GeofenceResultWrapper(reply)).onComplete(task)
        return reply.text
    }

    /**
     * Builds a successful task whose result wraps the given status, so null can exercise the
     * missing-status path.
     */
    private fun settings(status: LocationResult.Status?) = TaskResult(true, LocationResult(LocationResult.Info(status)), null)

    @Test
    fun onCompleteKindOneAnswersWhetherLocationIsOn() {
        // When a status is present, the answer follows its second argument. A null status answers
        // false rather than an error.
        assertEquals("success true", locationEnabled(settings(LocationResult.Status(false, true))))
        assertEquals("success false", locationEnabled(settings(LocationResult.Status(false, false))))
        assertEquals("success false", locationEnabled(settings(null)))
        // A success with no result and a failed task both give the same error, built from the code
        // and message PigeonUtils gives for 3.
        val error = "error ${PigeonUtils.getErrorCode(3)}: ${PigeonUtils.getErrorMessage(3)}"
        assertEquals(error, locationEnabled(TaskResult(true, null, null)))
        assertEquals(error, locationEnabled(TaskResult(false, null, IllegalStateException())))
    }

    @Test
    fun onCompleteReportsSuccessOrFailureToTheRegistry() {
        val callback = object : ProxyRegistryCallback {
            override fun onSuccess() { events += "callback ok" }
            override fun onFailure(e: Exception?) { events += "callback ${e?.message}" }
        }
        val handler = object : ProxyRegistryHandler {
            override fun onSuccess(result: Any?) { events += "handler $result" }
            override fun onFailure(e: Exception?) { events += "handler ${e?.message}" }
        }
        // Kind 7 calls the no-argument onSuccess and passes the exception to onFailure. Kind 8
        // passes the task's result on success instead.
        ChannelDispatcher(7, callback).onComplete(TaskResult(true, "x", null))
        ChannelDispatcher(7, callback).onComplete(TaskResult(false, null, Exception("down")))
        ChannelDispatcher(8, handler).onComplete(TaskResult(true, "x", null))
        ChannelDispatcher(8, handler).onComplete(TaskResult(false, null, Exception("down")))
        assertEquals(listOf("callback ok", "callback down", "handler x", "handler down"), events)
    }

    @Test
    fun onFailureGivesTheListenerErrorTwo() {
        // The exception's message is dropped, and the listener only ever sees error code 2.
        ChannelDispatcher(9, listener).onFailure(Exception("ignored"))
        assertEquals(listOf("error 2"), events)
    }

    /**
     * Builds an InstanceManager whose release throws the given outcome, if any, then sends the
     * message through onMessage and returns the single reply. Kind 19 wraps the api in
     * PigeonInstanceRequest, and other kinds wrap it in PigeonStringApi.
     */
    private fun release(kind: Int, message: List<Any>, outcome: Throwable?): List<*> {
        val api = InstanceManager(object : PigeonApi {
            override fun release(identifier: Long, callback: Any) { outcome?.let { throw it } }
        })
        val target = if (kind == 19) PigeonInstanceRequest(api) else PigeonStringApi(api)
        var reply: Any? = null
        ChannelDispatcher(kind, target).onMessage(message) { reply = it }
        return reply as List<*>
    }

    @Test
    fun onMessageRepliesOnceWithNullOrTheErrorTriple() {
        assertEquals(listOf(null), release(19, listOf(7L), null))
        assertEquals(listOf(null), release(20, listOf(7L, "text"), null))
        // A PigeonException is reported as its code, message and details, in that order.
        assertEquals(listOf("code", "message", "details"), release(19, listOf(7L), PigeonException("code", "message", "details")))
        val other = release(20, listOf(7L, "text"), OutOfMemoryError("full"))
        // Any other Throwable, even an Error, becomes its simple class name, its toString, and a
        // details string that opens with its cause and stack trace.
        assertEquals(listOf("OutOfMemoryError", "java.lang.OutOfMemoryError: full"), other.take(2))
        assertTrue((other[2] as String).startsWith("Cause: null, Stacktrace: "))
    }

    private fun keyEvent(message: Any?): Boolean {
        // Kind 0 wraps a WebViewHandler. The helper pops the last event to return the handled flag
        // the handler received.
        ChannelDispatcher(0, ProxyRequest(object : WebViewHandler {
            override fun handleKeyEvent(handled: Boolean) { events += "$handled" }
        })).reply(message)
        return events.removeLast().toBoolean()
    }

    @Test
    fun replyKindZeroPassesHandledOnAndFalseWhenAbsentOrMalformed() {
        assertEquals(true, keyEvent(JSONObject("""{"handled":true}""")))
        assertEquals(false, keyEvent(null))
        assertEquals(false, keyEvent(JSONObject("{}")))
        // A non-boolean value counts as not handled, the same as a missing key or a null message.
        assertEquals(false, keyEvent(JSONObject("""{"handled":"maybe"}""")))
    }

    @Test
    fun replyReportsErrorsWithTheirOwnTypeNames() {
        // Kind 12 logs a failure for a null reply and for an error list, but not for a list
        // holding one null, so only identifiers 4 and 5 appear.
        ChannelDispatcher(12, InstanceHolder(4)).reply(null)
        ChannelDispatcher(12, InstanceHolder(5)).reply(listOf("code", "bad", null))
        ChannelDispatcher(12, InstanceHolder(6)).reply(listOf(null))
        assertEquals(listOf(4, 5).map { "Failed to remove Dart strong reference with identifier: $it" }, logged("PigeonProxyApiRegistrar"))
        // Maps each kind in this table to the type name its error messages must carry.
        val names = mapOf(
            13 to "AndroidMessage", 14 to "Certificate", 15 to "ClientCertRequest", 16 to "ConsoleMessage",
            17 to "CookieManager", 18 to "CustomViewCallback", 20 to "FileChooserParams", 21 to "FlutterAssetManager",
            22 to "GeolocationPermissionsCallback", 23 to "HttpAuthHandler", 25 to "PermissionRequest", 26 to "PrivateKey",
            27 to "SslCertificate", 28 to "SslCertificateDName", 29 to "SslError",
        )
        for (kind in names.keys) {
            // Clearing the log for each kind keeps earlier kinds out of the count.
            ShadowLog.reset()
            ChannelDispatcher(kind, InstanceWrapper(kind.toLong())).reply(listOf("code", "bad", "details"))
            // An error list and a value of unexpected shape each log one registrar error naming
            // the type. The channel log then ends with that type's pigeon_newInstance channel.
            ChannelDispatcher(kind, InstanceWrapper(kind.toLong())).reply("unreachable")
            val name = names.getValue(kind)
            assertEquals(2, logged("PigeonProxyApiRegistrar").count { it.contains(" $name ") })
            assertTrue(logged("PigeonChannelDispatch").last().contains(".$name.pigeon_newInstance'"))
        }
    }

    @Test
    fun binderHolderWritesOneBinderThatItsCreatorReadsBack() {
        val holder = BinderHolder()
        val parcel = Parcel.obtain()
        // Writing a second time must reuse the binder made on the first write.
        holder.writeToParcel(parcel, 0)
        val first = holder.binder
        holder.writeToParcel(parcel, 0)
        assertSame(first, holder.binder)
        // Rewinding lets both reads see the same data, and each read returns the original binder.
        parcel.setDataPosition(0)
        assertSame(first, BinderHolder.CREATOR.createFromParcel(parcel).binder)
        assertSame(first, BinderHolder.CREATOR.createFromParcel(parcel).binder)
    }

    @Test
    fun aSavedValueWinsOverTheManifestAndARealChangePublishesOnce() {
        // Manifest metadata turns data collection off, and with nothing saved that default is what
        // enabled reports.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putBoolean("firebase_data_collection_default_enabled", false) }
        val published = ArrayList<PublishedEvent>()
        assertEquals(false, DataCollectionSettings(app, "key", published::add).enabled)
        // A value saved in the device-protected store, in the per-key file, overrides the
        // manifest.
        app.createDeviceProtectedStorageContext().getSharedPreferences("com.google.firebase.common.prefs:key", Context.MODE_PRIVATE)
            .edit().putBoolean("firebase_data_collection_default_enabled", true).commit()
        val settings = DataCollectionSettings(app, "key", published::add)
        assertEquals(true, settings.enabled)
        // Setting true while already true publishes nothing. The change to false publishes once,
        // and repeating false publishes nothing, so one event is published in all.
        settings.setDataCollectionEnabled(true)
        settings.setDataCollectionEnabled(false)
        settings.setDataCollectionEnabled(false)
        assertEquals(1, published.size)
        assertNotNull(published[0].payload as DataCollectionChange)
    }
}
