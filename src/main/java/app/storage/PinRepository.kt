package app.storage

import android.content.Context
import android.util.Base64
import app.model.Credentials
import cryptor.CryptorPrefs
import org.json.JSONObject
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * The PIN profile in the prefs store [store]: the username under the key CredentialSaver writes
 * and the autofill side reads, and the credentials encrypted (AES-GCM) under a key derived from
 * the PIN (PBKDF2-HMAC-SHA256 with a random salt). A PIN is checked by decrypting, so neither the
 * PIN nor the password is kept in plain text.
 */
class PinRepository(private val context: Context, private val store: String) {

    /** Stores [credentials] encrypted under [pin], replacing any profile; false when that fails. */
    fun save(pin: String, credentials: Credentials): Boolean = try {
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(pin, salt))
        val plain = JSONObject()
            .put("username", credentials.username)
            .put("password", credentials.password)
            .toString()
        val profile = JSONObject()
            .put("salt", encode(salt))
            .put("iv", encode(cipher.iv))
            .put("ct", encode(cipher.doFinal(plain.toByteArray(Charsets.UTF_8))))
        CryptorPrefs.getPreferences(context, store).edit()
            .putString(USERNAME_KEY, credentials.username)
            .putString(PROFILE_KEY, profile.toString())
            .commit()
    } catch (e: Exception) {
        false
    }

    /** The username of the stored profile, or null when no PIN was saved. */
    fun username(): String? {
        if (CryptorPrefs.getString(context, PROFILE_KEY, store) == null) return null
        return CryptorPrefs.getString(context, USERNAME_KEY, store)
    }

    /** The credentials saved under [pin]; null when there is no profile or the PIN is wrong. */
    fun load(pin: String): Credentials? {
        val profile = JSONObject(CryptorPrefs.getString(context, PROFILE_KEY, store) ?: return null)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            deriveKey(pin, decode(profile.getString("salt"))),
            GCMParameterSpec(TAG_BITS, decode(profile.getString("iv")))
        )
        val plain = try {
            cipher.doFinal(decode(profile.getString("ct")))
        } catch (e: AEADBadTagException) {
            // Another PIN gives another key, and the tag check fails.
            return null
        }
        val json = JSONObject(String(plain, Charsets.UTF_8))
        return Credentials(json.getString("username"), json.getString("password"))
    }

    private fun deriveKey(pin: String, salt: ByteArray): SecretKey {
        val spec = PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, KEY_BITS)
        val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        spec.clearPassword()
        return SecretKeySpec(bytes, "AES")
    }

    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun decode(text: String) = Base64.decode(text, Base64.NO_WRAP)

    companion object {
        /** The username key, shared with CredentialSaver and the autofill component. */
        const val USERNAME_KEY = "fb2ef3e0-8f15-11ec-9e4f-00155d7fefa2"
        const val PROFILE_KEY = "PREFERENCES_PIN_PROFILE_KEY"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val SALT_BYTES = 16
        private const val ITERATIONS = 100_000
        private const val KEY_BITS = 256
        private const val TAG_BITS = 128
    }
}
