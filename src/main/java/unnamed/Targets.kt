/*
 * Gives the shutdown work its inputs: flows to collect, executors to shut down, queues to drain,
 * lazy and refreshable values, and an idle watcher. A caller reads or changes each one, and most
 * of them only hold state for that caller.
 */
package unnamed

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ValueFlow(private val values: Flow<Any?>) {
    /**
     * Suspends until the flow completes, passing each value to the collector in order.
     */
    suspend fun collectInto(collector: FlowCollector<Any?>) = values.collect(collector)
}

class StateObserver(val stateFlow: ValueFlow) {
    var state: Any? = null
}

class ShutdownPair(val first: ExecutorService?, val second: ExecutorService?)

class StoreReader(delegate: DataSource) {
    val store = Store(delegate)

    class Store(val delegate: DataSource)
}

class DataSource(private val snapshots: Flow<DataSnapshot>) {
    fun dataFlow(): Flow<DataSnapshot> = snapshots
}

class DataSnapshot(private val values: Map<String, Any?>) {
    fun toValues() = values
}

object EmptyValues {
    val INSTANCE = emptyMap<String, Any?>()
}

class PendingWork {
    val queue = ConcurrentLinkedQueue<Runnable>()

    companion object {
        fun drain(work: PendingWork) {
            // Polls until the queue is empty, so runnables that are queued during the drain also
            // run. A null from poll ends the loop.
            while (true) (work.queue.poll() ?: return).run()
        }
    }
}

class ScopedWork(val tasks: List<suspend () -> Unit>)

class LazyResult(source: () -> Any?) {
    /**
     * The lazy delegate is synchronized by default and runs the source only once. Every later
     * compute returns the cached value.
     */
    private val value by lazy(source)

    fun compute() = value
}

class RefreshTask(private val source: () -> Any?) {
    var value: Any? = null

    fun refresh() {
        // Calls the source again on every refresh and overwrites the earlier value.
        value = source()
    }
}

class RequestHolder(private val request: Any?) {
    fun request() = request
}

interface IdleListener {
    fun onIdle()
}

class IdleWatcher(val listener: IdleListener) {
    val lock = Any()
    var closed = false
    /**
     * activeCount above zero marks the watcher as busy.
     */
    var activeCount = 0
    var pendingCallback: Job? = null
}
