package tasks

import app.bridge.WebViewInterface

/**
 * Runs a fire-and-forget web command that carries no message on the main thread.
 *
 * [variant] is kept from the call's shape (the number R8 gave this lambda in its group); the
 * command does not depend on it.
 */
class DeferredWebCommand(
    private val bridge: WebViewInterface,
    private val action: String?,
    private val variant: Int
) : Runnable {
    override fun run() {
        bridge.executeCommand(action, null)
    }
}
