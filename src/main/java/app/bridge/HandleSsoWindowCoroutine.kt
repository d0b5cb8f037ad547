/*
 * Reads url and redirectUrlPrefix from the JSON args, has the listener handle the SSO window, and
 * resolves with {"url": result}. Null args, a missing key or a listener failure rejects the
 * promise with the message and logs the exception.
 */
package app.bridge

import org.json.JSONObject

suspend fun promiseHandleSSOWindow(args: String?, bridge: WebViewInterface, handle: String) {
    try {
        val json = JSONObject(args!!)
        val ssoLoginUrl = json.getString("url")
        val redirectUrl = json.getString("redirectUrlPrefix")
        val codeToken = bridge.listener.handleSsoWindow(ssoLoginUrl, redirectUrl)
        val rVal = JSONObject().apply { put("url", codeToken) }
        bridge.resolvePromise(handle, rVal.toString())
    } catch (exception: Exception) {
        bridge.rejectPromise(handle, exception.message.toString())
        bridge.errorReporter.errorHandler().logException(exception)
    }
}
