/*
 * Dispatches on kind to one of sixteen suspended shutdown, collection or wait blocks, casting
 * target to the type each branch needs. A wrong pairing of target and kind fails with
 * ClassCastException at the cast. The camera branches tear down backends, executors and the
 * surface manager. Each teardown waits for its work to finish before returning. Other branches
 * collect flows, refresh, drain or await given objects. The last branch reports idleness after a
 * delay.
 */
package unnamed

import android.util.Log
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.toList
import androidx.work.impl.workers.ConstraintTrackingWorker
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

/** Runs one of several suspended blocks on [target]; [kind] selects which one. */
class ShutdownTask(val target: Any?, val kind: Int) {
    /**
     * Fixes kind to 14, so a task built from a holder always runs the holder-closing branch.
     */
    constructor(backendHolder: CameraBackendHolder) : this(backendHolder, 14)

    suspend operator fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val closer = target as DispatchedCloser
                // Completion is signalled only after the dispatched block returns, so anything
                // waiting on it sees that work done.
                withContext(closer.controller.dispatcher, DispatchedBlock(2, null, 0))
                closer.completion.complete()
                Unit
            }
            1 -> {
                val observer = target as StateObserver
                observer.stateFlow.collectInto(StateCollector(1, observer))
                Unit
            }
            2 -> {
                val backends = target as CameraBackends
                Log.d("CXCP", "CameraBackends#shutdown")
                val list = ArrayList<Deferred<Any?>>(backends.backendMap.size)
                for (entry in backends.backendMap.entries) {
                    val value = entry.value as Camera2Backend
                    Log.d("CXCP", "Camera2Backend#shutdownAsync")
                    // Each backend's device job is cancelled before its async shutdown starts.
                    // awaitAll then waits for every backend and rethrows the first failure.
                    value.devices.job.cancel()
                    list.add(value.threads.scope.async(block = ScopedBlock(value, null, 0)))
                }
                list.awaitAll()
                Unit
            }
            3 -> {
                val session = target as ClosingSession
                (session.closedSignal as UseCaseSurfaceManager).awaitResult()
                // The extra 2000 ms pause starts only once the closed signal has resolved.
                delay(2000L)
                Unit
            }
            4 -> {
                val controller = target as CameraController
                // The state is read on the controller's dispatcher. An opened state returns a
                // result holding the controller. Stopping or stopped states disconnect and return
                // their error code. An initial state disconnects and then throws
                // IllegalStateException.
                val state = withContext(controller.dispatcher, DispatchedBlock(2, null, 2)) as CameraState
                when (state) {
                    is OpenedState -> CameraOpenResult(controller)
                    is StoppingState -> {
                        controller.disconnect()
                        CameraOpenResult(errorCode = state.errorCode)
                    }
                    is StoppedState -> {
                        controller.disconnect()
                        CameraOpenResult(errorCode = state.errorCode)
                    }
                    is InitialState -> {
                        controller.disconnect()
                        error("Unexpected CameraState: $state")
                        null
                    }
                    else -> {
                        failUnexpected()
                        null
                    }
                }
            }
            5 -> ConstraintTrackingWorker.g(target as ConstraintTrackingWorker)
            6 -> {
                (target as ValueFlow).collectInto(DiscardingCollector.INSTANCE)
                Unit
            }
            7 -> {
                val pair = target as ShutdownPair
                // A null member is skipped, so a pair holding one executor shuts down only that
                // one.
                pair.first?.shutdown()
                pair.second?.shutdown()
                Unit
            }
            8 -> {
                val reader = target as StoreReader
                val flow = (reader.store.delegate as DataSource).dataFlow()
                // An empty flow gives null here, and the task then returns EmptyValues.INSTANCE
                // instead of values.
                val snapshot = flow.firstOrNull()
                if (snapshot != null) snapshot.toValues() else EmptyValues.INSTANCE
            }
            9 -> {
                PendingWork.drain(target as PendingWork)
                Unit
            }
            10 -> {
                val block = ScopedBlock(target as ScopedWork, null, 18)
                // Runs the block in a child scope started in the caller's context.
                coroutineScope(block)
                Unit
            }
            11 -> (target as LazyResult).compute()
            12 -> (target as AwaitableJob).awaitResult()
            13 -> {
                (target as RefreshTask).refresh()
                Unit
            }
            14 -> {
                val backendHolder = target as CameraBackendHolder
                if (DebugLog.isDebugEnabled("CXCP")) {
                    Log.d("CXCP", "Closing $backendHolder")
                }

                val executorHolder: ExecutorHolder = backendHolder.executorHolder
                // Executor teardown happens only when release() returns true. Otherwise the task
                // goes straight to stopping the surface manager.
                if (executorHolder.refCount.release()) {
                    val obj = executorHolder.executor()
                    // AutoCloseable is tested first, so an executor that is both closes through
                    // close().
                    if (obj is AutoCloseable) {
                        obj.close()
                    } else if (obj is ExecutorService) {
                        val executorService = obj
                        // The common ForkJoinPool is never shut down, and an executor that has
                        // already terminated is left as it is.
                        if (executorService != ForkJoinPool.commonPool() && !executorService.isTerminated) {
                            executorService.shutdown()
                            var interrupted = false
                            // The loop waits in one-day slices until termination. The first
                            // interrupt escalates to shutdownNow, and later interrupts are
                            // ignored. The interrupt flag is restored at the end.
                            while (!executorService.isTerminated) {
                                try {
                                    executorService.awaitTermination(1L, TimeUnit.DAYS)
                                } catch (e: InterruptedException) {
                                    if (!interrupted) {
                                        executorService.shutdownNow()
                                        interrupted = true
                                    }
                                }
                            }

                            if (interrupted) {
                                Thread.currentThread().interrupt()
                            }
                        }
                    } else {
                        // An executor of any other type ends the task with null, and the surface
                        // manager is not stopped.
                        ErrorLog.failUnmatchedBranch()
                        return null
                    }
                }

                val useCaseSurfaceState = backendHolder.surfaceManager.value
                // Under the lock, a second close reuses the existing stopping signal, so every
                // caller awaits the same one. Otherwise all resets and the new signal are
                // published before the lock is released.
                val stopSignal = synchronized(useCaseSurfaceState.lock) {
                    val current = useCaseSurfaceState.stoppingSignal
                    if (current != null) {
                        if (DebugLog.isWarnEnabled()) {
                            Log.w("CXCP", "UseCaseSurfaceManager is already stopping!")
                        }
                        current
                    } else {
                        useCaseSurfaceState.surfaceRequestJob?.cancel()

                        useCaseSurfaceState.surfaceTracker.reset()
                        useCaseSurfaceState.activeSurfaces = null
                        val created = UseCaseSurfaceManager()
                        useCaseSurfaceState.stoppingSignal = created
                        useCaseSurfaceState.updateState()
                        created
                    }
                }

                // The wait happens outside the lock, so other threads can still take the lock
                // while stopping completes.
                stopSignal.awaitResult()
                Unit
            }
            15 -> {
                val holders = target as List<*>
                val list = ArrayList<Flow<Any?>>(holders.size)
                for (holder in holders) {
                    // Every request() runs eagerly while the list is built, before any collection.
                    // The returned list follows merge's emission order.
                    list.add(flowOf((holder as RequestHolder).request()))
                }
                val merged = list.merge()
                merged.toList()
            }
            else -> {
                // After 1000 ms, onIdle fires only if the watcher is still open and has no active
                // work. Closing it under the lock makes the callback fire at most once. The
                // listener is called outside the lock.
                delay(1000L)
                val watcher = target as IdleWatcher
                synchronized(watcher.lock) {
                    if (watcher.closed || watcher.activeCount != 0) {
                        return Unit
                    }
                    watcher.pendingCallback = null
                    watcher.closed = true
                }
                (watcher.listener as IdleListener).onIdle()
                Unit
            }
        }
    }
}
