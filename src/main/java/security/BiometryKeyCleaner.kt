/*
 * Removes the biometric key alias from the AndroidKeyStore once the stored secret is gone. Any key
 * store failure is swallowed, so the call never throws.
 */
package security

import android.content.Context
import java.security.KeyStore

/** Turns biometric unlock off once its stored secret is gone: the keystore key goes as well. */
object BiometryKeyCleaner {
    private const val KEY_ALIAS = "BiometryKey"

    /** Deletes the AndroidKeyStore key "BiometryKey" if it is still there; errors are ignored. */
    @JvmStatic
    fun onKeyRemoved(context: Context) {
        try {
            // The AndroidKeyStore must be loaded, with a null parameter, before its entries can be
            // read.
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS)
        } catch (e: Exception) {
            // Without a key store there is no key to remove.
        }
    }
}
