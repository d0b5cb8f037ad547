/*
 * Wraps SessionManager.clear() as a no-argument function, so any Exception goes to the options'
 * reporter instead of the caller.
 */
package app.passwordmanager

import app.bridge.report
import app.bridge.reporter
import app.core.AutofillOptions

/**
 * Calls SessionManager.clear() and reports any exception.
 */
class SafeClearAction(
    private val sessionManager: app.notifications.SessionManager,
    private val errorReporter: AutofillOptions
) : () -> Unit {

    override fun invoke() {
        try {
            sessionManager.clear()
        } catch (e: Exception) {
            errorReporter.reporter().report(e)
        }
    }
}
