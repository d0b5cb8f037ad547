/*
 * Queued work that forwards one page promise to WebViewInterface.dispatchAsyncCommand. A null
 * command or id becomes an empty string, while data is passed on as it is, null included.
 */
package tasks

import app.bridge.WebViewInterface

/**
 * Runs a promise command with its data on the main thread; the answer goes back to the page
 * under [promiseId]. A missing command or id is passed on as "" (the bridge answers an empty
 * command with "Not found").
 *
 * [variant] is not read; the command does not depend on it.
 */
class DeferredPromiseCommand(
    private val bridge: WebViewInterface,
    private val command: String?,
    private val promiseId: String?,
    private val data: String?,
    private val variant: Int
) : Runnable {
    override fun run() {
        bridge.dispatchAsyncCommand(command.orEmpty(), promiseId.orEmpty(), data)
    }
}
