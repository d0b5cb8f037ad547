package app.bridge

suspend fun promiseGetInstallUUID(bridge: WebViewInterface, handle: String) {
    // Any exception from the listener rejects the promise with its message.
    try {
        val identifier = bridge.listener.getInstallUuid()
        bridge.resolvePromise(handle, identifier)
    } catch (exception: Exception) {
        bridge.rejectPromise(handle, exception.message.toString())
    }
}
