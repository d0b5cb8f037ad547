/*
 * Runs the listener's QR scan and resolves the callbackId promise with the result's string form.
 */
package app.bridge

internal class PromiseScanQrCode(
    private val bridge: WebViewInterface,
    private val callbackId: String,
) {

    suspend operator fun invoke(): Unit = try {
        val listener = bridge.listener

        val scanned = listener.scanQrCode()

        bridge.resolvePromise(callbackId, scanned.toString())
    } catch (e: Exception) {
        // Any exception rejects instead, and a null message becomes "null".
        bridge.rejectPromise(callbackId, e.message.toString())
    }
}
