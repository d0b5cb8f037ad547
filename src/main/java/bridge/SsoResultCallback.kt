/*
 * Adapts an optional Kotlin function to WebView's ValueCallback, so a script result reaches it as
 * a non-null string.
 */
package bridge

import android.webkit.ValueCallback

/** Hands the result of an evaluated script to [callback] (nothing happens without one). */
class SsoResultCallback(private val callback: ((String) -> Unit)?) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        // A script without a result answers the JSON text "null".
        callback?.invoke(value ?: "null")
    }
}
