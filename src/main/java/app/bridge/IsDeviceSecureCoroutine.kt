package app.bridge

fun promiseIsDeviceSecure(bridge: WebViewInterface, handle: String) {
    try {
        val secure = bridge.listener.isDeviceSecure()
        // Resolves with the result as text; exceptions reject with their message.
        bridge.resolvePromise(handle, secure.toString())
    } catch (exception: Exception) {
        bridge.rejectPromise(handle, exception.message.toString())
    }
}
