/*
 * Resumes a suspended caller with a Boolean parsed from a WebView string result.
 */
package app.bridge

import android.webkit.ValueCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class BooleanValueCallback(private val continuation: Continuation<Boolean>) : ValueCallback<String> {
    override fun onReceiveValue(value: String) {
        // Only "true", in any letter case, gives true.
        val booleanResponse = java.lang.Boolean.parseBoolean(value)
        continuation.resume(booleanResponse)
    }
}
