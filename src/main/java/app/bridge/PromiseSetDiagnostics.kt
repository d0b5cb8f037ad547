/*
 * Passes enabledValue, read as a boolean, to the listener's diagnostics switch, then resolves the
 * callbackId promise with an empty string.
 */
package app.bridge

internal class PromiseSetDiagnostics(
    private val enabledValue: String,
    private val bridge: WebViewInterface,
    private val callbackId: String,
) {

    suspend operator fun invoke(): Unit = try {
        // Only "true", in any case, enables; anything else disables.
        val enabled = enabledValue.toBoolean()
        val listener = bridge.listener

        listener.setDiagnosticsEnabled(enabled)

        bridge.resolvePromise(callbackId, "")
    } catch (e: Exception) {
        bridge.rejectPromise(callbackId, e.message.toString())
    }
}
