package app.passwordmanager

import app.core.AutofillOptions
import app.notifications.LocalNotification
import app.notifications.SessionManager

class AccountSaveCallback(
    private val accountStore: SessionManager,
    private val reporter: AutofillOptions,
) : (String, String, Long, String) -> Unit {
    /**
     * Errors while building or scheduling the notification go to the error handler and are not rethrown.
     */
    override operator fun invoke(title: String, content: String, at: Long, redirectTo: String) {
        try {
            val notification = LocalNotification(title, content, at, redirectTo)
            accountStore.schedule(notification, reporter.mainActivityClass())
        } catch (error: Exception) {
            reporter.errorHandler().logException(error)
        }
    }
}
