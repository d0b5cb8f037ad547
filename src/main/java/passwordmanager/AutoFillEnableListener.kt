/*
 * Only delegates: opening the settings and acting on their return belong to the component's
 * activityResultHandlers.
 */
package passwordmanager

import com.elrilio.android.sdk.PasswordManagerComponentWithPin

/**
 * The autofill setup screen's enable button: opens the system's autofill service choice; when it
 * returns, the password manager shows.
 */
class AutoFillEnableListener(private val pinComponent: PasswordManagerComponentWithPin) : () -> Unit {
    override fun invoke() {
        pinComponent.activityResultHandlers.openAutofillSettings()
    }
}
