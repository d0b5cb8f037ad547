package app.passwordmanager

import kotlin.coroutines.Continuation

/** Resumes with an exception when [failed] is set, otherwise with the parsed boolean value. */
class BooleanResultCallback(
    private val continuation: Continuation<Boolean>
) : (Boolean, String?) -> Unit {

    override fun invoke(failed: Boolean, error: String?) {
        if (failed) {
            continuation.resumeWith(Result.failure(Exception(error)))
        } else {
            // On success the string carries the value. Only "true", in any case, gives true. Null
            // gives false.
            continuation.resumeWith(Result.success(java.lang.Boolean.parseBoolean(error)))
        }
    }
}
