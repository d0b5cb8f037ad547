/*
 * Passes a biometry account ID to the component's enable-biometry listener, and does nothing when
 * that listener is null.
 */
package app.passwordmanager

import com.elrilio.android.sdk.PasswordManagerComponent

class BiometryListenerForwarder(private val component: PasswordManagerComponent) : (String) -> Unit {
    override operator fun invoke(biometryAccountID: String) {
        component.enableBiometryListener?.invoke(biometryAccountID);
    }
}
