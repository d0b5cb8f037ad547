/*
 * Suspend block that reads the login state and launches openUrlFromNotification in the component's
 * scope. It then dismisses the progress dialog if logged in, or shows the PIN or login screen.
 */
package app.passwordmanager

import com.elrilio.android.sdk.PasswordManagerComponentWithPin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class VerifyPinScreenCoroutine(private val pinComponent: PasswordManagerComponentWithPin) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val viewBinding = pinComponent.viewBinding
        val isLoggedIn = viewBinding.component.isLoggedIn()
        val coroutineScope = pinComponent.coroutineScope
        val block: suspend CoroutineScope.() -> Unit = { pinComponent.openUrlFromNotification() }
        // The launched block is not awaited, so the branch below runs without waiting for it.
        coroutineScope.launch(block = block)
        if (isLoggedIn) {
            pinComponent.dismissProgressDialog()
        } else {
            pinComponent.showPinOrLogin()
        }
    }
}
