package app.passwordmanager

import app.core.AutofillOptions
import app.notifications.LocalNotification
import app.notifications.SessionManager

class AccountSaveCallback(
    private val accountStore: SessionManager,
    private val reporter: AutofillOptions,
) : (String, String, Long, String) -> Unit {
    /**
     * Errors while building or saving the entry go to the error handler and are not rethrown.
     */
    override operator fun invoke(entryName: String, url: String, timestamp: Long, password: String) {
        try {
            val accountEntry = LocalNotification(entryName, url, timestamp, password)
            accountStore.save(accountEntry, reporter.mainActivityClass())
        } catch (error: Exception) {
            reporter.errorHandler().logException(error)
        }
    }
}
