/*
 * Resumes a suspended caller with the raw string a WebView evaluation returns.
 */
package app.bridge

import android.webkit.ValueCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class StringValueCallback(private val continuation: Continuation<String>) : ValueCallback<String> {
    override fun onReceiveValue(value: String) {
        continuation.resume(value)
    }
}
