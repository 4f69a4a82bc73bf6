/*
 * Drives ShutdownTask and FocusTimeoutTask with each kind of target and checks what each call
 * returns and what it changes. runTest skips delays in virtual time, so currentTime shows how long
 * a call waited without real waiting. Robolectric hosts android.util.Log, and ShadowLog controls
 * which tags are loggable and records the entries written.
 */
package unnamed

import android.util.Log
import androidx.work.impl.workers.ConstraintTrackingWorker
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @Test
    fun focusTimeoutCompletesAwaitingCallersAfter5000ms() = runTest {
        // Enables debug logging for this tag, so DebugLog.isDebugEnabled returns true and the
        // single log entry checked below is written.
        ShadowLog.setLoggable("CXCP", Log.DEBUG)
        val manager = UseCaseSurfaceManager()
        val result = async { FocusTimeoutTask(manager, 2)() }
        val unit = async { FocusTimeoutTask(manager, 0)() }
        // Expects the kind 1 call to take 5000 ms of virtual time and then release both callers
        // that were waiting. The kind 2 caller receives FocusResult(20), an unsuccessful focus,
        // and the kind 0 caller receives Unit.
        FocusTimeoutTask(manager, 1)()
        assertEquals(5000L, currentTime)
        assertEquals(FocusResult(20), result.await())
        assertEquals(Unit, unit.await())
        assertEquals(1, ShadowLog.getLogsForTag("CXCP").size)
    }

    @Test
    fun closerDisconnectsBeforeSignalling() = runTest {
        val closer = DispatchedCloser(CameraController(Dispatchers.Default, OpenedState))
        ShutdownTask(closer, 0)()
        // Expects both changes: the controller is disconnected and the closer's completion job has
        // completed.
        assertTrue(closer.controller.disconnected && closer.completion.isCompleted)
    }

    @Test
    fun observerFollowsFlow() = runTest {
        val observer = StateObserver(ValueFlow(flowOf(1, 2, 3)))
        ShutdownTask(observer, 1)()
        // Expects the state to hold the last value, 3, after each value was stored in turn.
        assertEquals(3, observer.state)
    }

    @Test
    fun backendsReturnAfterCancelledDeviceJobsFinish() = runTest {
        var finished = 0
        val backends = CameraBackends((1..2).associate { id ->
            val device = launch(start = CoroutineStart.UNDISPATCHED) {
                // UNDISPATCHED runs the coroutine up to awaitCancellation right away.
                // NonCancellable lets the delay in the finally block still run after cancellation.
                // A count of 2 therefore shows that the call waited for both device jobs to finish
                // their cleanup.
                try { awaitCancellation() } finally { withContext(NonCancellable) { delay(100); finished++ } }
            }
            "$id" to Camera2Backend(device, this)
        })
        ShutdownTask(backends, 2)()
        assertEquals(2, finished)
    }

    @Test
    fun closingSessionWaits2000msAfterSignal() = runTest {
        val signal = UseCaseSurfaceManager()
        launch { delay(500); signal.completeWith(Unit) }
        ShutdownTask(ClosingSession(signal), 3)()
        // Expects 500 ms until the signal arrives plus a further 2000 ms wait.
        assertEquals(2500L, currentTime)
    }

    @Test
    fun openResultFollowsState() = runTest {
        val (opened, stopping, initial) = listOf(OpenedState, StoppingState(3), InitialState).map { CameraController(Dispatchers.Default, it) }
        assertSame(opened, (ShutdownTask(opened, 4)() as CameraOpenResult).controller)
        assertEquals(3, (ShutdownTask(stopping, 4)() as CameraOpenResult).errorCode)
        // An InitialState controller makes the call throw IllegalStateException.
        assertTrue(runCatching { ShutdownTask(initial, 4)() }.exceptionOrNull() is IllegalStateException)
        // Expects every controller except the opened one to end up disconnected.
        assertTrue(!opened.disconnected && stopping.disconnected && initial.disconnected)
    }

    @Test
    fun workerReturnsDelegatedResult() = runTest {
        assertEquals(7, ShutdownTask(ConstraintTrackingWorker { 7 }, 5)())
    }

    @Test
    fun drainRunsFlowToItsEnd() = runTest {
        var emitted = 0
        ShutdownTask(ValueFlow(flow { repeat(3) { emit(++emitted) } }), 6)()
        assertEquals(3, emitted)
    }

    @Test
    fun pairShutsDownSecondWhenFirstIsNull() = runTest {
        val second = Executors.newSingleThreadExecutor()
        ShutdownTask(ShutdownPair(null, second), 7)()
        assertTrue(second.isShutdown)
    }

    @Test
    fun storeReadsFirstSnapshotOrEmpty() = runTest {
        val values = mapOf("a" to 1)
        val store = StoreReader(DataSource(flowOf(DataSnapshot(values), DataSnapshot(mapOf()))))
        assertEquals(values, ShutdownTask(store, 8)())
        // Expects an empty flow to give back the shared EmptyValues instance itself.
        assertSame(EmptyValues.INSTANCE, ShutdownTask(StoreReader(DataSource(emptyFlow())), 8)())
    }

    @Test
    fun drainRunsWorkQueuedByWork() = runTest {
        val work = PendingWork()
        var runs = 0
        // The first runnable queues a second one while the drain is running, and both are expected
        // to run.
        work.queue.add { runs++; work.queue.add { runs++ } }
        ShutdownTask(work, 9)()
        assertEquals(2, runs)
    }

    @Test
    fun scopedWorkReturnsAfterSuspendingTasks() = runTest {
        var done = 0
        // The first task suspends for 10 ms, so a count of 2 shows the call waited for both tasks.
        ShutdownTask(ScopedWork(listOf<suspend () -> Unit>({ delay(10); done++ }, { done++ })), 10)()
        assertEquals(2, done)
    }

    @Test
    fun lazyResultComputesOnce() = runTest {
        var calls = 0
        val result = LazyResult { ++calls }
        ShutdownTask(result, 11)()
        // The second call also returns 1, which shows the source ran only once.
        assertEquals(1, ShutdownTask(result, 11)())
    }

    @Test
    fun awaitReturnsJobResult() = runTest {
        val job = UseCaseSurfaceManager().apply { completeWith("done") }
        assertEquals("done", ShutdownTask(job, 12)())
    }

    @Test
    fun refreshLoadsAgain() = runTest {
        var loads = 0
        val task = RefreshTask { ++loads }
        ShutdownTask(task, 13)()
        ShutdownTask(task, 13)()
        assertEquals(2, task.value)
    }

    @Test
    fun holderShutsExecutorOnLastReleaseAndStopsOnce() = runTest {
        val executor = Executors.newSingleThreadExecutor()
        val holder = CameraBackendHolder(ExecutorHolder(executor, 2))
        // The holder starts with 2 references, so the first call leaves the executor running.
        ShutdownTask(holder)()
        assertFalse(executor.isShutdown)
        val signal = holder.surfaceManager.value.stoppingSignal
        ShutdownTask(holder)()
        assertTrue(executor.isTerminated)
        // The second call terminates the executor, and the stopping signal is the same instance as
        // after the first call.
        assertSame(signal, holder.surfaceManager.value.stoppingSignal)
    }

    @Test
    fun mergedRequestsHoldEachRequest() = runTest {
        val merged = ShutdownTask(listOf(RequestHolder("a"), RequestHolder("b")), 15)() as List<*>
        assertEquals(setOf("a", "b"), merged.toSet())
    }

    @Test
    fun idleWatcherClosesOnceUnlessActive() = runTest {
        var idles = 0
        val listener = object : IdleListener { override fun onIdle() { idles++ } }
        val busy = IdleWatcher(listener).apply { activeCount = 1 }
        val idle = IdleWatcher(listener)
        // The busy watcher has activeCount 1, so it stays open and onIdle is not called for it.
        ShutdownTask(busy, 16)()
        ShutdownTask(idle, 16)()
        // A second call on the already closed watcher does not call onIdle again, so the total
        // stays at 1.
        ShutdownTask(idle, 16)()
        assertEquals(1, idles)
        assertTrue(idle.closed && !busy.closed)
    }
}
