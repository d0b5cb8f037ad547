package app.bridge

import android.util.Log
import android.webkit.ValueCallback

/**
 * Receives the result of the script that rejected the page's promise [promiseId]; the script
 * returns nothing the bridge needs, so the result is only logged.
 */
class RejectPromiseCallback(private val promiseId: String) : ValueCallback<String?> {
    override fun onReceiveValue(value: String?) {
        Log.v("WebViewInterface", "rejected promise $promiseId")
    }
}
