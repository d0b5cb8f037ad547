package app.passwordmanager

import app.bridge.report
import app.bridge.reporter
import app.core.AutofillOptions

/**
 * Calls SessionManager.cancel(Int) and reports any exception.
 */
class SafeIntAction(
    private val sessionManager: app.notifications.SessionManager,
    private val errorReporter: AutofillOptions
) : (Int) -> Unit {

    override fun invoke(intValue: Int) {
        try {
            // Exceptions are reported and swallowed, so callers never see a failed cancel.
            sessionManager.cancel(intValue)
        } catch (e: Exception) {
            errorReporter.reporter().report(e)
        }
    }
}
