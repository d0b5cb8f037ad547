/*
 * No-argument callback that starts the component's biometry unlock when invoked.
 */
package app.passwordmanager

import com.elrilio.android.sdk.PasswordManagerComponentWithPin

class PinLockAction(private val pinComponent: PasswordManagerComponentWithPin) : () -> Unit {
    override operator fun invoke() {
        pinComponent.unlockWithBiometry();
    }
}
