/*
 * Function object that rejects the bridge promise for a handle with the given reason.
 */
package app.bridge

class ErrorForwarder(private val bridge: WebViewInterface) : Function2<String, String?, Unit> {
    override fun invoke(handle: String, reason: String?) {
        bridge.rejectPromise(handle, reason)
    }
}
