/*
 * Resolves the page's promise with the listener's locale. An exception from the listener
 * propagates out instead of rejecting the promise.
 */
package app.bridge

import kotlinx.coroutines.CoroutineScope

fun promiseGetLocale(bridge: WebViewInterface, handle: String) {
    val locale = bridge.listener.getLocale()
    bridge.resolvePromise(handle, locale)
}

/** The block dispatchAsyncCommand runs for "getLocale". */
internal fun GetLocaleCoroutine(bridge: WebViewInterface, handle: String): suspend CoroutineScope.() -> Unit =
    { promiseGetLocale(bridge, handle) }
