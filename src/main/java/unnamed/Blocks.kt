package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/** Runs on the [CameraController] found in its context: kind 0 disconnects it, kind 2 returns its state. */
class DispatchedBlock(arity: Int, completion: Continuation<Any?>?, private val kind: Int) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val controller = scope.coroutineContext[CameraController]!!
        return when (kind) {
            0 -> controller.disconnect()
            else -> controller.state
        }
    }
}

/** Kind 0 waits for the [Camera2Backend]'s cancelled device job; kind 18 runs the [ScopedWork]'s tasks in the scope. */
class ScopedBlock(private val target: Any, completion: Continuation<Any?>?, private val kind: Int) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        0 -> (target as Camera2Backend).devices.job.join()
        else -> (target as ScopedWork).tasks.map { scope.launch { it() } }.joinAll()
    }
}

/** Stores each value as the observer's current state. */
class StateCollector(kind: Int, private val observer: StateObserver) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        observer.state = value
    }
}

object DiscardingCollector {
    val INSTANCE = FlowCollector<Any?> {}
}
