/*
 * Lets native code await JavaScript promises: evaluatePromise files a callback under a random
 * handle and wraps the expression so the page reports back through window.NativePromiseResolver.
 * Its interface methods post to the main thread, where settlePromise removes the callback and
 * calls it once. webView must be set first.
 */
package app.bridge

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.UUID

class JsPromiseBridge : WebViewClient() {

    private val pendingPromises = ArrayList<Pair<String, (failed: Boolean, data: String?) -> Unit>>()
    lateinit var webView: WebView

    // Runs a JS promise expression and routes its outcome back through window.NativePromiseResolver.
    // The callback gets failed = false with the resolved value, or true with the rejection's error
    // code.
    fun evaluatePromise(functionToExecute: String, callback: (failed: Boolean, data: String?) -> Unit) {

        val promiseHandle = UUID.randomUUID().toString()

        pendingPromises.add(promiseHandle to callback)

        val expression = "$functionToExecute" +
            ".then((data) => window.NativePromiseResolver.resolveNativePromise('$promiseHandle',data))" +
            ".catch((err) => window.NativePromiseResolver.rejectNativePromise('$promiseHandle',err.code))"

        // The evaluation's own result is discarded; the outcome arrives later through the
        // interface methods.
        webView.evaluateJavascript(expression, NoOpValueCallback.DEFAULT)
    }

    fun settlePromise(promiseHandle: String, success: Boolean, payload: String?) {
        pendingPromises
            .firstOrNull { it.first == promiseHandle }
            ?.let {
                // Removing before calling means a repeated or unknown handle does nothing.
                pendingPromises.remove(it)
                it.second(!success, payload)
            }
    }

    @JavascriptInterface
    fun rejectNativePromise(promiseHandle: String, error: String?) {
        // Interface calls arrive off the main thread, so settling is posted to the main looper.
        Handler(Looper.getMainLooper()).post { settlePromise(promiseHandle, false, error) }
    }

    @JavascriptInterface
    fun resolveNativePromise(promiseHandle: String, payload: String?) {
        Handler(Looper.getMainLooper()).post { settlePromise(promiseHandle, true, payload) }
    }
}
