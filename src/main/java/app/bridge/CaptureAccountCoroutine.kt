/*
 * Runs the listener's account capture, then resolves the page's promise with an empty string, or
 * rejects it with the exception's message.
 */
package app.bridge

import kotlinx.coroutines.CoroutineScope

suspend fun promiseCaptureAccountFinished(bridge: WebViewInterface, handle: String) {
    try {
        bridge.listener.captureAccount()
        bridge.resolvePromise(handle, "")
    } catch (exception: Exception) {
        // A null message is sent as the text "null".
        bridge.rejectPromise(handle, exception.message.toString())
    }
}

/** The block dispatchAsyncCommand runs for "captureAccountFinished". */
internal fun CaptureAccountCoroutine(bridge: WebViewInterface, handle: String): suspend CoroutineScope.() -> Unit =
    { promiseCaptureAccountFinished(bridge, handle) }
