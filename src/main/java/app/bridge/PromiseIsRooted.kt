/*
 * Answers a web-side root check by settling the callbackId promise with the listener's boolean as
 * text.
 */
package app.bridge

internal class PromiseIsRooted(
    private val bridge: WebViewInterface,
    private val callbackId: String,
) {

    suspend operator fun invoke(): Unit = try {
        val listener = bridge.listener

        val isRooted = listener.isRooted()

        bridge.resolvePromise(callbackId, isRooted.toString())
    } catch (e: Exception) {
        // A null message becomes the text "null".
        bridge.rejectPromise(callbackId, e.message.toString())
    }
}
