/*
 * Runs one focus step selected by kind. Kind 1 waits 5000 ms, then completes the surface manager
 * with FocusResult(20). Kind 0 and all other kinds suspend until the manager has a result.
 */
package unnamed

import android.util.Log
import kotlinx.coroutines.delay

/** Runs one of several suspended blocks on [surfaceManager]; [kind] selects which one. */
class FocusTimeoutTask(val surfaceManager: UseCaseSurfaceManager, val kind: Int) {
    suspend operator fun invoke(): Any? {
        return when (kind) {
            0 -> {
                surfaceManager.awaitResult()
                // Kind 0 discards the awaited value and returns Unit, while the else branch
                // returns that value.
                Unit
            }
            1 -> {
                delay(5000L)
                if (DebugLog.isDebugEnabled("CXCP")) {
                    Log.d("CXCP", "triggerFocusTimeout: completing with focus result unsuccessful after 5000 ms")
                }
                surfaceManager.completeWith(FocusResult(20))
                Unit
            }
            else -> surfaceManager.awaitResult()
        }
    }
}
