/*
 * Starts checking an entered PIN: it builds a "please wait" progress dialog and launches verifyPin
 * in the component's coroutine scope.
 */
package app.passwordmanager

import app.model.Credentials
import com.elrilio.android.sdk.PasswordManagerComponentWithPin
import com.elrilio.android.sdk.R
import kotlinx.coroutines.launch

class LoadCredentialsAction(private val pinComponent: PasswordManagerComponentWithPin) :
    (String, Credentials?) -> Unit {
    override operator fun invoke(pinCode: String, credentials: Credentials?) {
        // A non-null progressDialog marks a check already under way, so repeated calls do nothing
        // until it is cleared.
        if (pinComponent.progressDialog == null) {
            val edited = pinComponent.progressDialogBuilder
            edited.content(R.string.please_wait)
            pinComponent.progressDialog = edited.build()
            pinComponent.coroutineScope.launch(
                block = { pinComponent.verifyPin(pinCode) }
            )
        }
    }
}
