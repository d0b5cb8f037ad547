/*
 * Turns the web client's change-PIN call into the component's PIN-creation screen: the user name
 * comes from the component's cache and the password from the call, and the two go to the PIN
 * screen together as Credentials.
 */
package passwordmanager

import app.model.Credentials
import com.elrilio.android.sdk.PasswordManagerComponentWithPin
import com.elrilio.android.sdk.ui.views.PinScreen

/**
 * The web client's "change PIN", given the master password: the PIN screen asks for a new PIN for
 * the stored user, CreatePinStarter saves it with these credentials, and the app then returns to
 * the screen it was on.
 */
class PinRequestListener(private val pinComponent: PasswordManagerComponentWithPin) : (String) -> Unit {
    override fun invoke(masterPassword: String) {
        val username = pinComponent.viewBinding.passwordManagerComponent.getCachedUser()
        pinComponent.returnToPinScreen = true
        pinComponent.showScreen(3)
        pinComponent.viewBinding.pinScreen.show(PinScreen.ScreenType.CREATE, Credentials(username, masterPassword))
    }
}
