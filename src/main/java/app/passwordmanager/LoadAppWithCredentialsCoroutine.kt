package app.passwordmanager

import app.model.Credentials
import com.elrilio.android.sdk.PasswordManagerComponentWithPin
import com.elrilio.android.sdk.R
import kotlinx.coroutines.CoroutineScope
import sdkbinding.ComponentWithPinBinding

class LoadAppWithCredentialsCoroutine(
    private val pinComponent: PasswordManagerComponentWithPin,
    private val credentials: Credentials
) : suspend (CoroutineScope) -> Unit {
    /**
     * Shows the app directly when an active time is recorded and the user is still logged in, or
     * when the PIN prompt is skipped. Otherwise it logs in with the given credentials.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val isLoggedIn = pinComponent.viewBinding.component.isLoggedIn()
        val lastActiveTimestamp = pinComponent.lastActiveTimestamp
        // The PIN (or biometry) was right, so the failure count starts again.
        pinComponent.viewBinding.pinScreen.resetAttemptCount()

        // Show the app directly or start the login process
        if ((lastActiveTimestamp != 0L && isLoggedIn) || pinComponent.skipPinPrompt) {
            // Resetting to 0 means the next run goes to login unless skipPinPrompt is set.
            pinComponent.lastActiveTimestamp = 0L
            showAppWithCredentials()
        } else {
            showLoginProcess()
        }
    }

    private fun showLoginProcess() {
        // The current dialog is dismissed before the new one replaces it.
        pinComponent.dismissProgressDialog()
        val editDialog = pinComponent.progressDialogBuilder
        editDialog.content(R.string.logging_in)
        pinComponent.progressDialog = editDialog.build()
        pinComponent.viewBinding.component.login(credentials)
    }

    private fun showAppWithCredentials() {
        pinComponent.dismissProgressDialog()
        pinComponent.showScreen(2)
        pinComponent.viewBinding.pinScreen.hide()
    }
}

/** The component binding's password manager, under the name this package's PIN code uses. */
internal val ComponentWithPinBinding.component get() = passwordManagerComponent
