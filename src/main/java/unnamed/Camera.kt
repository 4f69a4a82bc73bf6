/*
 * Holds the camera state, signals and shared resources that the shutdown tests drive. The camera
 * states are a sealed class, so each state has a fixed set of subclasses to match against.
 * UseCaseSurfaceManager wraps a deferred value: callers suspend in awaitResult until completeWith
 * supplies a value. CameraController is a coroutine context element, and its dispatcher context
 * carries the controller, so code running there can read the controller back from its context.
 * ExecutorHolder pairs an executor with a reference count whose release reports when the last
 * holder lets go.
 */
package unnamed

import android.util.Log
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

interface AwaitableJob {
    suspend fun awaitResult(): Any?
}

class UseCaseSurfaceManager : AwaitableJob {
    /**
     * A CompletableDeferred completes only once, so later completeWith calls are ignored and every
     * awaiter gets the first value.
     */
    private val result = CompletableDeferred<Any?>()

    override suspend fun awaitResult(): Any? = result.await()

    fun completeWith(value: Any?) {
        result.complete(value)
    }
}

/** [code] 20 is an unsuccessful focus. */
data class FocusResult(val code: Int)

object DebugLog {
    fun isDebugEnabled(tag: String) = Log.isLoggable(tag, Log.DEBUG)

    fun isWarnEnabled() = Log.isLoggable("CXCP", Log.WARN)
}

/** Its [dispatcher] carries the controller itself, for blocks that run there. */
class CameraController(dispatcher: CoroutineDispatcher, var state: CameraState) : AbstractCoroutineContextElement(Key) {
    /**
     * The companion object is the context key, so coroutineContext[CameraController] finds the
     * controller.
     */
    companion object Key : CoroutineContext.Key<CameraController>

    /**
     * Adding this element to the dispatcher lets blocks dispatched here fetch the controller from
     * their own context.
     */
    val dispatcher: CoroutineContext = dispatcher + this
    var disconnected = false

    fun disconnect() {
        disconnected = true
    }
}

sealed class CameraState
object OpenedState : CameraState()
object InitialState : CameraState()
/**
 * The errorCode is nullable, so a stop can be recorded with no error.
 */
class StoppingState(val errorCode: Int?) : CameraState()
class StoppedState(val errorCode: Int?) : CameraState()

class CameraOpenResult(val controller: CameraController? = null, val errorCode: Int? = null)

class DispatchedCloser(val controller: CameraController) {
    val completion = Job()
}

class CameraBackends(val backendMap: Map<String, Camera2Backend>)

class Camera2Backend(job: Job, scope: CoroutineScope) {
    val devices = Devices(job)
    val threads = Threads(scope)

    class Devices(val job: Job)
    class Threads(val scope: CoroutineScope)
}

class ClosingSession(val closedSignal: UseCaseSurfaceManager)

class CameraBackendHolder(val executorHolder: ExecutorHolder) {
    /**
     * The surface state is only built when value is first read, and every later read returns that
     * same instance.
     */
    val surfaceManager = lazy { UseCaseSurfaceState() }
}

class ExecutorHolder(private val executor: Executor, references: Int) {
    val refCount = RefCount(references)

    fun executor() = executor
}

class RefCount(references: Int) {
    /**
     * Starting at 2, the first release leaves 1 and returns false, and the second leaves 0 and
     * returns true. Further releases go negative and return false.
     */
    private val count = AtomicInteger(references)

    /** True when the last reference is released. */
    fun release() = count.decrementAndGet() == 0
}

class UseCaseSurfaceState {
    val lock = Any()
    var stoppingSignal: UseCaseSurfaceManager? = null
    var surfaceRequestJob: Job? = null
    val surfaceTracker = SurfaceTracker()
    var activeSurfaces: Set<Any>? = null

    fun updateState() {
        // Completes the stopping signal when activeSurfaces is null or empty. If no signal is set,
        // nothing happens.
        if (activeSurfaces.isNullOrEmpty()) stoppingSignal?.completeWith(Unit)
    }
}

class SurfaceTracker {
    val surfaces = HashSet<Any>()

    fun reset() = surfaces.clear()
}
