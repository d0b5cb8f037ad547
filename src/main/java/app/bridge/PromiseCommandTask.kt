package app.bridge

/**
 * Runs a promise command that the page sent without data on the main thread. Such commands
 * (getLocale, isRooted, ...) read no data, so they get "" rather than the null that
 * dispatchAsyncCommand rejects.
 *
 * [variant] is not read; the command does not depend on it.
 */
class PromiseCommandTask(
    private val bridge: WebViewInterface,
    private val action: String?,
    private val promiseId: String?,
    private val variant: Int
) : Runnable {
    override fun run() {
        bridge.dispatchAsyncCommand(action.orEmpty(), promiseId.orEmpty(), "")
    }
}
