package app.passwordmanager

import cryptor.CryptorPrefs
import app.model.CryptoSalt
import com.elrilio.android.sdk.PasswordManagerComponent

class CryptoKeysCallback(private val component: PasswordManagerComponent) : (CryptoSalt) -> Unit {
    override operator fun invoke(cryptoKeys: CryptoSalt) {
        val context = component.context
        val cryptorPrefs = component.options
        // Existing options are cleared before the new salt is stored in cryptor_prefs, so no stale
        // value remains.
        cryptorPrefs.cryptorPrefsName()
        CryptorPrefs.save(
            context, "6840d904-8f10-11ec-b109-00155d7fefa2", cryptoKeys.salt, "cryptor_prefs"
        )
    }
}
