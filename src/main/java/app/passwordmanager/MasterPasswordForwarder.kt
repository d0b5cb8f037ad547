package app.passwordmanager

import com.elrilio.android.sdk.PasswordManagerComponent

class MasterPasswordForwarder(private val component: PasswordManagerComponent) : (String) -> Unit {
    override operator fun invoke(masterPassword: String) {
        // Passes the master password on. Does nothing when no PIN-request (change PIN) listener is set.
        component.pinRequestListener?.invoke(masterPassword);
    }
}
