/*
 * Passes the url it receives unchanged to the pin component's openUrl, filling a (String) -> Unit
 * slot.
 */
package passwordmanager

import com.elrilio.android.sdk.PasswordManagerComponentWithPin

/** The autofill setup screen's info text: opens the localized help page it links to. */
class AutoFillCloseListener(private val pinComponent: PasswordManagerComponentWithPin) : (String) -> Unit {
    override fun invoke(url: String) {
        pinComponent.openUrl(url)
    }
}
