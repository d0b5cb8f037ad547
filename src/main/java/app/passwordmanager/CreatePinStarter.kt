/*
 * Acts as the PIN-confirmed callback. It builds a progress dialog and launches createPin in the
 * component's coroutine scope.
 */
package app.passwordmanager

import app.model.Credentials
import com.elrilio.android.sdk.PasswordManagerComponentWithPin
import kotlinx.coroutines.launch
import com.elrilio.android.sdk.R

/**
 * Shows the progress dialog and starts the PIN creation when a PIN is confirmed.
 */
class CreatePinStarter(
    private val pin: PasswordManagerComponentWithPin
) : (String?, Credentials) -> Unit {

    override fun invoke(pinCode: String?, credentials: Credentials) {
        // A null PIN, or a progress dialog that is still set, starts nothing, so repeated confirms
        // launch no second createPin.
        if (pinCode != null && pin.progressDialog == null) {
            val builder = pin.progressDialogBuilder
            builder.content(R.string.logging_in)
            pin.progressDialog = builder.build()
            pin.coroutineScope.launch {
                pin.createPin(pinCode, credentials)
            }
        }
    }
}
