/*
 * A no-argument function for the PIN screen's logout; invoking it only calls resetScreens on the
 * component it was built with.
 */
package passwordmanager

import com.elrilio.android.sdk.PasswordManagerComponentWithPin

/**
 * The PIN screen's logout (its back button on VERIFY, and the third wrong PIN): the failure count
 * is reset, the web client logs out (which drops the PIN profile) and the login page shows.
 */
class PinLogoutListener(private val pinComponent: PasswordManagerComponentWithPin) : () -> Unit {
    override fun invoke() {
        pinComponent.resetScreens()
    }
}
