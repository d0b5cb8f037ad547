/*
 * Continuation that re-enters CryptoAdapter.decryptSJCL when resumed. It stores the resumed value,
 * sets the top bit of stateFlags, and calls decryptSJCL again with itself and null for both
 * strings. It then hands the outcome to the caller's continuation.
 */
package adapter

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class DecryptSJCLContinuation(
    private val cryptoAdapter: CryptoAdapter,
    private val completion: Continuation<Any?>
): Continuation<Any?> {

    var result: Any? = null
    var cipher: CryptoAdapter? = null
    var message: String? = null
    var stateFlags = 0

    override val context: CoroutineContext
        get() = completion.context

    // Calls the suspend function with this object as its continuation.
    @Suppress("UNCHECKED_CAST")
    private val decryptSJCL =
        CryptoAdapter::decryptSJCL as (CryptoAdapter, String?, String?, Continuation<Any?>) -> Any?

    override fun resumeWith(result: Result<Any?>) {
        val outcome = runCatching {
            this.result = result.getOrThrow()
            stateFlags = stateFlags or Int.MIN_VALUE
            decryptSJCL(cryptoAdapter, null, null, this)
        }
        // COROUTINE_SUSPENDED means decryptSJCL will resume this object later, so completion is
        // left alone. Failures, including a failed incoming result, reach completion as a failed
        // Result.
        if (outcome.getOrNull() !== COROUTINE_SUSPENDED) {
            completion.resumeWith(outcome)
        }
    }
}
