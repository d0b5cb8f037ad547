/*
 * Function object that resolves the bridge promise for a handle with the data.
 */
package app.bridge

class ResultForwarder(private val bridge: WebViewInterface) : Function2<String, String?, Unit> {
    override fun invoke(handle: String, data: String?) {
        bridge.resolvePromise(handle, data)
    }
}
