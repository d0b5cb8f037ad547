package app.passwordmanager

import app.options.AutofillOptions

/**
 * Calls SessionManager.setTimeout(Int) and reports any exception.
 */
class SafeIntAction(
    private val sessionManager: app.session.SessionManager,
    private val errorReporter: AutofillOptions
) : (Int) -> Unit {

    override fun invoke(intValue: Int) {
        try {
            // Exceptions are reported and swallowed, so callers never see a failed setTimeout.
            sessionManager.setTimeout(intValue)
        } catch (e: Exception) {
            errorReporter.reporter().report(e)
        }
    }
}
