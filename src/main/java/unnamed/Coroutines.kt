package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull

suspend fun firstValueOrNull(flow: Flow<Any?>): Any? = flow.firstOrNull()

/** Returns the block's result, or COROUTINE_SUSPENDED when it suspends. */
fun runUndispatched(
    scope: Continuation<Any?>,
    alwaysRethrow: Boolean,
    receiver: CoroutineScope,
    block: suspend CoroutineScope.() -> Any?,
): Any? = block.startCoroutineUninterceptedOrReturn(receiver, scope)

fun failUnexpected(): Nothing = throw NoWhenBranchMatchedException()

object ErrorLog {
    fun failUnmatchedBranch(): Nothing = failUnexpected()
}

fun Job.cancelWith(cause: CancellationException?) = cancel(cause)
