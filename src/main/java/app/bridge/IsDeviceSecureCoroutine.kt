/*
 * Resolves the page's promise with the listener's isDeviceSecure result as text. If the call
 * throws, it rejects with the exception's message.
 */
package app.bridge

import kotlinx.coroutines.CoroutineScope

fun promiseIsDeviceSecure(bridge: WebViewInterface, handle: String) {
    try {
        val secure = bridge.listener.isDeviceSecure()
        bridge.resolvePromise(handle, secure.toString())
    } catch (exception: Exception) {
        bridge.rejectPromise(handle, exception.message.toString())
    }
}

/** The block dispatchAsyncCommand runs for "isDeviceSecure". */
internal fun IsDeviceSecureCoroutine(bridge: WebViewInterface, handle: String): suspend CoroutineScope.() -> Unit =
    { promiseIsDeviceSecure(bridge, handle) }
