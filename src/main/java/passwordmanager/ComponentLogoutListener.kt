/*
 * Resets the PIN screen's failure count before hiding it, so a later PIN prompt starts with none,
 * then switches the component to screen 2.
 */
package passwordmanager

import com.elrilio.android.sdk.PasswordManagerComponentWithPin

/**
 * The web client logged out (its caches and the PIN profile are already cleared): the PIN screen
 * goes away with a fresh failure count, and the web client shows its login.
 */
class ComponentLogoutListener(private val pinComponent: PasswordManagerComponentWithPin) : () -> Unit {
    override fun invoke() {
        pinComponent.viewBinding.pinScreen.resetAttemptCount()
        pinComponent.viewBinding.pinScreen.hide()
        pinComponent.showScreen(2)
    }
}
