package app.pin

import android.content.Context
import app.core.AutofillOptions
import app.model.Credentials
import app.storage.PinRepository

/**
 * The app's PIN module: [repository] keeps the PIN profile in the options' cryptor prefs store,
 * and the credentials of the last PIN that verified are held here.
 */
class PinModule(context: Context, options: AutofillOptions) {
    val repository: PinRepository = PinRepository(context, options.cryptorPrefsName())

    @Volatile
    private var unlockedCredentials: Credentials? = null

    /** The username of the stored PIN profile; null when no PIN was saved. */
    fun username(): String? = repository.username()

    /** Checks [pin] by decrypting the profile; on success credentials() returns its credentials. */
    fun verify(pin: String): Boolean {
        unlockedCredentials = repository.load(pin)
        return unlockedCredentials != null
    }

    /** The credentials unlocked by the last successful verify(), or null. */
    fun credentials(): Credentials? = unlockedCredentials
}
