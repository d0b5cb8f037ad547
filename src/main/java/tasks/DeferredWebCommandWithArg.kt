/*
 * Queued work that calls WebViewInterface.executeCommand with the action and message exactly as
 * given, nulls included.
 */
package tasks

import app.bridge.WebViewInterface

/**
 * Runs a fire-and-forget web command with its message on the main thread, where
 * WebViewInterface posts it from the JavaScript bridge thread.
 *
 * [variant] is not read; the command does not depend on it.
 */
class DeferredWebCommandWithArg(
    private val bridge: WebViewInterface,
    private val action: String?,
    private val message: String?,
    private val variant: Int
) : Runnable {
    override fun run() {
        bridge.executeCommand(action, message)
    }
}
