package app.passwordmanager

import cryptor.CryptorPrefs
import app.model.CryptoSalt
import com.elrilio.android.sdk.PasswordManagerComponent

class CryptoKeysCallback(private val component: PasswordManagerComponent) : (CryptoSalt) -> Unit {
    override operator fun invoke(cryptoKeys: CryptoSalt) {
        val context = component.context
        val cryptorPrefs = component.options
        // The options (and their prefs name) must be set before the new salt is stored in
        // cryptor_prefs; nothing else stored there is removed.
        cryptorPrefs.cryptorPrefsName()
        CryptorPrefs.save(
            context, "6840d904-8f10-11ec-b109-00155d7fefa2", cryptoKeys.salt, "cryptor_prefs"
        )
    }
}
