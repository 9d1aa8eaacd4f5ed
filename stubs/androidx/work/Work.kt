// Stand-in for WorkManager (androidx.work, not served here): unique periodic work kept per
// process, and runNow(), which plays the system by running a unique work at once.
package androidx.work

import android.content.Context
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

class WorkerParameters

abstract class ListenableWorker(context: Context, val params: WorkerParameters) {
    val applicationContext: Context = context.applicationContext

    sealed class Result {
        class Success : Result()

        class Failure : Result()

        companion object {
            @JvmStatic
            fun success(): Result = Success()

            @JvmStatic
            fun failure(): Result = Failure()
        }
    }
}

abstract class CoroutineWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    abstract suspend fun doWork(): Result
}

enum class NetworkType { CONNECTED }

class Constraints(val requiredNetworkType: NetworkType?) {
    class Builder {
        private var networkType: NetworkType? = null

        fun setRequiredNetworkType(networkType: NetworkType) = apply { this.networkType = networkType }

        fun build() = Constraints(networkType)
    }
}

class PeriodicWorkRequest(
    val workerClass: Class<out CoroutineWorker>,
    val repeatInterval: Long,
    val repeatIntervalUnit: TimeUnit,
    val constraints: Constraints?,
    val tags: Set<String>,
) {
    class Builder(private val workerClass: Class<out CoroutineWorker>, private val interval: Long, private val unit: TimeUnit) {
        private var constraints: Constraints? = null
        private val tags = LinkedHashSet<String>()

        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }

        fun addTag(tag: String) = apply { tags.add(tag) }

        fun build() = PeriodicWorkRequest(workerClass, interval, unit, constraints, tags)
    }
}

inline fun <reified W : CoroutineWorker> PeriodicWorkRequestBuilder(repeatInterval: Long, repeatIntervalUnit: TimeUnit) =
    PeriodicWorkRequest.Builder(W::class.java, repeatInterval, repeatIntervalUnit)

enum class ExistingPeriodicWorkPolicy { KEEP }

class WorkManager private constructor(private val context: Context) {
    private val works = LinkedHashMap<String, PeriodicWorkRequest>()

    fun enqueuedWork(uniqueWorkName: String): PeriodicWorkRequest? = works[uniqueWorkName]

    fun enqueueUniquePeriodicWork(uniqueWorkName: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) {
        // Enqueued work only waits here and runs only through runNow, whereas WorkManager runs
        // periodic work itself on a background thread.
        if (policy != ExistingPeriodicWorkPolicy.KEEP || uniqueWorkName !in works) works[uniqueWorkName] = request
    }

    fun cancelUniqueWork(uniqueWorkName: String) {
        works.remove(uniqueWorkName)
    }

    /** Runs the enqueued work now and returns its result, or null when none is enqueued. */
    fun runNow(uniqueWorkName: String): ListenableWorker.Result? {
        val request = works[uniqueWorkName] ?: return null
        val worker = request.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, WorkerParameters())
        var result: ListenableWorker.Result? = null
        // doWork starts on this thread with no dispatcher, unlike CoroutineWorker, which by
        // default runs it on Dispatchers.Default; a doWork that suspends leaves result null.
        suspend { worker.doWork() }.startCoroutine(Continuation(EmptyCoroutineContext) { result = it.getOrThrow() })
        return result
    }

    companion object {
        private val instances = WeakHashMap<Context, WorkManager>()

        @JvmStatic
        fun getInstance(context: Context): WorkManager =
            instances.getOrPut(context.applicationContext) { WorkManager(context.applicationContext) }
    }
}
