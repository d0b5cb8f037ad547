/*
 * Fetches the captured credential from the listener and resolves the page's promise with JSON
 * holding username, password and url. It resolves with an empty string when there is none, and
 * rejects with the message on any exception.
 */
package app.bridge

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun promiseGetCapturedAccount(bridge: WebViewInterface, handle: String) {
    try {
        val credential = bridge.listener.getCapturedAccount()
        if (credential != null) {
            val json = JSONObject()
            json.put("username", credential.username)
            json.put("password", credential.password)
            json.put("url", credential.url)
            bridge.resolvePromise(handle, json.toString())
        } else {
            // An empty string, not JSON null, signals that no account was captured.
            bridge.resolvePromise(handle, "")
        }
    } catch (exception: Exception) {
        bridge.rejectPromise(handle, exception.message.toString())
    }
}

/** The block dispatchAsyncCommand runs for "getCapturedAccount". */
internal fun GetCapturedAccountCoroutine(bridge: WebViewInterface, handle: String): suspend CoroutineScope.() -> Unit =
    { promiseGetCapturedAccount(bridge, handle) }
