package androidx.appcompat.widget

import android.content.Context
import app.core.AutofillOptions
import app.model.Credentials
import app.storage.PinRepository

/**
 * The app's PIN module (the shrinker moved it into this package): [h] keeps the PIN profile in the
 * options' cryptor prefs store, and the credentials of the last PIN that verified are held here.
 */
class l_2(context: Context, options: AutofillOptions) {
    val h: PinRepository = PinRepository(context, options.cryptorPrefsName())

    @Volatile
    private var credentials: Credentials? = null

    /** The username of the stored PIN profile; null when no PIN was saved. */
    fun d(): String? = h.username()

    /** Checks [pin] by decrypting the profile; on success b() returns its credentials. */
    fun e(pin: String): Boolean {
        credentials = h.load(pin)
        return credentials != null
    }

    /** The credentials unlocked by the last successful e(), or null. */
    fun b(): Credentials? = credentials
}
