// Extends the standard library's internal continuation base class
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl

/**
 * Restricted continuation that runs a suspending [block] on [receiver] when it is first resumed
 */
@Suppress("EXPOSED_SUPER_CLASS")
class SuspendLambdaContinuation(
    completion: Continuation<*>,
    val block: suspend Any?.() -> Any?,
    val receiver: Any?
) : RestrictedContinuationImpl(completion as Continuation<Any?>) {
    /**
     * The label is 0 before the first resume, 1 while block runs and 2 once it has finished.
     */
    var label = 0

    /**
     * The first resume starts block with this continuation. The second resume delivers block's
     * result, and any later resume throws.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            0 -> {
                label = 1
                // Rethrows a failure passed in before block starts.
                result.getOrThrow()
                (block as Function2<Any?, Continuation<Any?>, Any?>).invoke(receiver, this)
            }
            1 -> {
                label = 2
                result.getOrThrow()
            }
            else -> throw IllegalStateException("This coroutine had already completed")
        }
}
