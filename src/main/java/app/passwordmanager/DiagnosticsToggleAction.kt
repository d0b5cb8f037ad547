/*
 * Saves the diagnostics flag in the default shared preferences, then calls onResume() on the
 * binding's component; commit() writes synchronously, so the flag is stored before that call.
 */
package app.passwordmanager

import androidx.preference.PreferenceManager
import com.elrilio.android.sdk.PasswordManagerComponentWithPin

class DiagnosticsToggleAction(private val pinComponent: PasswordManagerComponentWithPin) : (Boolean) -> Unit {
    override operator fun invoke(isDiagnosticsEnabled: Boolean) {
        val context = pinComponent.context
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putBoolean("isDiagnosticsEnabled", isDiagnosticsEnabled)
        editor.commit()
        pinComponent.viewBinding.component.onResume()
    }
}
