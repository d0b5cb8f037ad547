package app.bridge

/**
 * Not suspending and has no catch, so listener exceptions reach the caller.
 */
fun promiseGetLocale(bridge: WebViewInterface, handle: String) {
    val locale = bridge.listener.getLocale()
    bridge.resolvePromise(handle, locale)
}
