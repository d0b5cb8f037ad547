package app.passwordmanager

import kotlin.coroutines.Continuation

/** Resumes with an exception when [failed] is set, otherwise with Unit. */
class UnitResultCallback(
    private val continuation: Continuation<Unit>
) : (Boolean, String?) -> Unit {

    override fun invoke(failed: Boolean, error: String?) {
        if (failed) {
            // A null error gives an exception without a message.
            continuation.resumeWith(Result.failure(Exception(error)))
        } else {
            // The string argument is ignored on success.
            continuation.resumeWith(Result.success(Unit))
        }
    }
}
