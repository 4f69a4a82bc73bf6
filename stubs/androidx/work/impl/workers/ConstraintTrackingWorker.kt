// Stand-in for the work library's ConstraintTrackingWorker, which is not used here: it only runs its
// delegated work and returns the result.
package androidx.work.impl.workers

class ConstraintTrackingWorker(private val delegate: suspend () -> Any?) {
    companion object {
        @JvmStatic
        suspend fun g(worker: ConstraintTrackingWorker): Any? = worker.delegate()
    }
}
