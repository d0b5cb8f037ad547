/*
 * Queued work that calls WebViewInterface.executeCommand with the action, passed on even when
 * null, and always a null message.
 */
package tasks

import app.bridge.WebViewInterface

/**
 * Runs a fire-and-forget web command that carries no message on the main thread.
 *
 * [variant] is not read; the command does not depend on it.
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
