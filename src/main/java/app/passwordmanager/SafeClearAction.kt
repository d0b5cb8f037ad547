package app.passwordmanager

import app.options.AutofillOptions

/**
 * Calls SessionManager.clear() and reports any exception.
 */
class SafeClearAction(
    private val sessionManager: app.session.SessionManager,
    private val errorReporter: AutofillOptions
) : () -> Unit {

    override fun invoke() {
        try {
            // Only Exception is caught. Errors still reach the caller.
            sessionManager.clear()
        } catch (e: Exception) {
            errorReporter.reporter().report(e)
        }
    }
}
