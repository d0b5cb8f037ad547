// Extends the standard library's internal continuation base class
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation with its own [CoroutineContext] that runs a suspending [block] on [receiver]
 * when it is first resumed
 */
@Suppress("EXPOSED_SUPER_CLASS")
class SuspendContextContinuation(
    completion: Continuation<*>,
    context: CoroutineContext,
    val block: suspend Any?.() -> Any?,
    val receiver: Any?
) : ContinuationImpl(completion as Continuation<Any?>, context) {
    /**
     * The label follows the same states: 0 before the first resume, 1 while block runs and 2 when
     * done.
     */
    var label = 0

    /**
     * This has the same state machine as SuspendLambdaContinuation, but it carries the supplied
     * context instead of being restricted.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            0 -> {
                label = 1
                result.getOrThrow()
                (block as Function2<Any?, Continuation<Any?>, Any?>).invoke(receiver, this)
            }
            1 -> {
                label = 2
                // Returns block's result after it suspended and resumed. A failure is rethrown.
                result.getOrThrow()
            }
            else -> throw IllegalStateException("This coroutine had already completed")
        }
}
