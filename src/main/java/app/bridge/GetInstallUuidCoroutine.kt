/*
 * Resolves the page's promise with the listener's install identifier. If the call throws, it
 * rejects with the exception's message, which becomes the text "null" when the exception has none.
 */
package app.bridge

import kotlinx.coroutines.CoroutineScope

suspend fun promiseGetInstallUUID(bridge: WebViewInterface, handle: String) {
    try {
        val identifier = bridge.listener.getInstallUuid()
        bridge.resolvePromise(handle, identifier)
    } catch (exception: Exception) {
        bridge.rejectPromise(handle, exception.message.toString())
    }
}

/** The block dispatchAsyncCommand runs for "getInstallUUID". */
internal fun GetInstallUuidCoroutine(bridge: WebViewInterface, handle: String): suspend CoroutineScope.() -> Unit =
    { promiseGetInstallUUID(bridge, handle) }
