/*
 * Empties the cryptor_prefs shared preferences and the auto-fill account cache, then calls the
 * logout listener if one is set.
 */
package app.passwordmanager

import android.content.Context
import com.elrilio.android.sdk.PasswordManagerComponent

class ClearCacheAction(private val component: PasswordManagerComponent) : () -> Unit {
    override operator fun invoke() {
        val context = component.context
        val cryptorPrefs = component.options
        cryptorPrefs.cryptorPrefsName()
        // commit() writes synchronously, so the preferences are already empty when the logout
        // listener runs.
        context.getSharedPreferences("cryptor_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        component.autoFillStorage.store.clear("auto-fill-account-cache")
        component.logoutListener?.invoke()

    }
}
