package app.passwordmanager

import android.content.Context
import app.model.Credentials
import cryptor.CryptorPrefs
import org.libsodium.jni.encoders.Encoder
import com.elrilio.android.sdk.PasswordManagerComponent
import org.libsodium.jni.SodiumJNI

/**
 * Callback that persists the username and a hash of the password after a login.
 */
class CredentialSaver(
    private val component: PasswordManagerComponent
) : (Credentials) -> Unit {

    /**
     * Options are validated before each of the two writes below, not once for the whole save.
     */
    override fun invoke(credentials: Credentials) {
        // Store the username
        component.options.cryptorPrefsName()
        CryptorPrefs.save(
            component.context,
            "fb2ef3e0-8f15-11ec-9e4f-00155d7fefa2",
            credentials.username,
            "cryptor_prefs"
        )

        // Hash the password with libsodium's crypto_pwhash_str and store the encoded hash
        val hash = ByteArray(SodiumJNI.crypto_pwhash_strbytes())
        // Kotlin encodes as UTF-8, so the length passed below is the byte count, not the character
        // count.
        val passwordBytes = credentials.password.toByteArray()
        // crypto_pwhash_str adds a random salt and the limits to the output string, so the same
        // password yields a different hash on each save.
        SodiumJNI.crypto_pwhash_str(
            hash,
            passwordBytes,
            passwordBytes.size,
            SodiumJNI.crypto_pwhash_opslimit_interactive(),
            SodiumJNI.crypto_pwhash_memlimit_interactive()
        )
        val encoded = Encoder.HEX.encode(hash)
        // Checked again so the second write is also preceded by validation.
        component.options.cryptorPrefsName()
        CryptorPrefs.save(
            component.context,
            "08556033-7ed5-4af8-88c3-3eb2d32ac375",
            encoded,
            "cryptor_prefs"
        )
    }
}

/** Stores [value] under [key] in the SharedPreferences file [store]. */
internal fun CryptorPrefs.save(context: Context, key: String, value: String, store: String) =
    putString(context, key, value, store)
