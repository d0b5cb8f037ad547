/*
 * Stores strings in private, named preference files and runs the biometric unlock of a secret kept
 * in one of them. A single Android Keystore AES-GCM key, made on the first encrypt prompt, serves
 * both directions. The encrypt prompt hands back a cipher whose IV must be stored with the
 * ciphertext as the ct/iv JSON that readEncryptedValue parses. The decrypt prompt needs that
 * stored pair back. Each cipher becomes usable only after its prompt succeeds.
 */
package cryptor

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import biometry.BiometryCallback
import com.elrilio.android.R
import org.json.JSONObject
import java.security.KeyStore
import java.security.UnrecoverableKeyException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * String values kept in a named SharedPreferences file (the options' cryptorPrefsName()).
 */
object CryptorPrefs {
    /**
     * MODE_PRIVATE limits the file to this app, and the store name selects the file, so values in
     * different stores never mix.
     */
    @JvmStatic
    fun getPreferences(context: Context, store: String): SharedPreferences =
        context.getSharedPreferences(store, Context.MODE_PRIVATE)

    @JvmStatic
    fun getString(context: Context, key: String, store: String): String? =
        getPreferences(context, store).getString(key, null)

    @JvmStatic
    fun putString(context: Context, key: String, value: String, store: String) {
        // apply returns before the disk write, but getString sees the new value at once.
        getPreferences(context, store).edit().putString(key, value).apply()
    }

    /** The secret that biometric unlock decrypts: its ciphertext and the IV it was made with. */
    class EncryptedValue(val ciphertext: ByteArray, val iv: ByteArray)

    /** Where PasswordManagerComponentWithPin keeps {"ct","iv"} (Base64) of the secret. */
    private const val ENCRYPTED_VALUE_KEY = "7f8ba60e-45ab-11ee-baa6-00155d42ff8b"
    private const val KEY_STORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "BiometryKey"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"

    /** The stored secret of [store], or null when biometric unlock was never set up. */
    @JvmStatic
    fun readEncryptedValue(context: Context, store: String): EncryptedValue? {
        // A missing entry gives null, while a stored value that is not JSON or lacks ct or iv
        // throws JSONException.
        val json = JSONObject(getString(context, ENCRYPTED_VALUE_KEY, store) ?: return null)
        return EncryptedValue(
            Base64.decode(json.getString("ct"), Base64.NO_WRAP),
            Base64.decode(json.getString("iv"), Base64.NO_WRAP)
        )
    }

    /**
     * Asks for the user's biometrics to unlock an encrypt cipher of the key "BiometryKey", which is
     * made on first use; [callback] gets the cipher in the result's crypto object.
     */
    @JvmStatic
    fun showEncryptPrompt(activity: FragmentActivity, callback: BiometryCallback) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // For encryption the keystore picks a fresh random IV, so the IV to save is read from the
        // authenticated cipher afterwards. Errors from init, such as a key that can no longer be
        // used, are thrown here before any prompt shows.
        cipher.init(Cipher.ENCRYPT_MODE, loadKey() ?: createKey())
        showPrompt(activity, cipher, callback)
    }

    /**
     * Asks for the user's biometrics to unlock a decrypt cipher for [encrypted]. Throws
     * UnrecoverableKeyException when the key "BiometryKey" is gone or can't be read.
     */
    @JvmStatic
    fun showDecryptPrompt(activity: FragmentActivity, encrypted: EncryptedValue, callback: BiometryCallback) {
        val key = loadKey() ?: throw UnrecoverableKeyException("$KEY_ALIAS is missing")
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The 128-bit tag matches the default length GCM encryption produces; the IV must be the
        // one saved with the ciphertext, or decrypting fails the tag check.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, encrypted.iv))
        showPrompt(activity, cipher, callback)
    }

    private fun loadKey(): SecretKey? {
        // A KeyStore must be loaded before use; the Android Keystore takes no stream, hence
        // load(null).
        val keyStore = KeyStore.getInstance(KEY_STORE).apply { load(null) }
        return keyStore.getKey(KEY_ALIAS, null) as SecretKey?
    }

    /** An AES key that can only be used after a biometric authentication. */
    private fun createKey(): SecretKey {
        // Because user authentication is required and no validity timeout is set, every use of the
        // key needs its own biometric confirmation, which is why each cipher goes through a
        // prompt.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE)
            .apply { init(spec) }
            .generateKey()
    }

    private fun showPrompt(activity: FragmentActivity, cipher: Cipher, callback: BiometryCallback) {
        // Callbacks are posted to the main executor, so BiometryCallback runs on the UI thread.
        // Unrecognised attempts keep the prompt open and never reach the callback on their own.
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    callback.onSuccess(result)
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    callback.onError(errorCode, errString)
                }
            }
        )
        // A negative button is required when device credentials are not allowed, and a prompt
        // bound to a crypto object needs BIOMETRIC_STRONG.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(activity.getString(R.string.app_name))
            .setNegativeButtonText(activity.getString(android.R.string.cancel))
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .build()
        prompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
    }
}
