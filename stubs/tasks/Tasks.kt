// Stand-ins for Google Play services' tasks (not served here): a completed task whose listeners
// run on the main thread.
package tasks

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

fun interface OnSuccessListener {
    fun onSuccess(result: Any?)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

fun interface OnCompleteListener {
    fun onComplete(task: TaskResult)
}

object TaskExecutors {
    @JvmField
    val mainThread: Executor = Executor { Handler(Looper.getMainLooper()).post(it) }
}

/**
 * Always already complete, so listeners are posted at once, unlike a Play services Task, which may
 * still be pending.
 */
class TaskResult(val isSuccessful: Boolean, val result: Any?, val exception: Exception?) {
    fun addSuccessListener(executor: Executor, listener: OnSuccessListener): TaskResult {
        if (isSuccessful) executor.execute { listener.onSuccess(result) }
        return this
    }

    fun addFailureListener(executor: Executor, listener: OnFailureListener): TaskResult {
        if (!isSuccessful) executor.execute { listener.onFailure(exception!!) }
        return this
    }

    fun addOnSuccessListener(listener: OnSuccessListener) = addSuccessListener(TaskExecutors.mainThread, listener)

    fun addOnFailureListener(listener: OnFailureListener) = addFailureListener(TaskExecutors.mainThread, listener)
}
