/*
 * Switches the pin component straight to screen 2 without touching any autofill setting.
 */
package passwordmanager

import com.elrilio.android.sdk.PasswordManagerComponentWithPin

/** The autofill setup screen's "later" button: goes on to the password manager. */
class AutoFillSkipListener(private val pinComponent: PasswordManagerComponentWithPin) : () -> Unit {
    override fun invoke() {
        pinComponent.showScreen(2)
    }
}
