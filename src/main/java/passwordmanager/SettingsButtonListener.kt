/*
 * Opens the PIN settings dialog and wires it to the app's default shared preferences: the stored
 * diagnostics flag seeds the checkbox, a toggle goes to DiagnosticsToggleAction, and cancel hides
 * the dialog.
 */
package passwordmanager

import androidx.preference.PreferenceManager
import app.passwordmanager.CheckboxUpdater
import app.passwordmanager.DiagnosticsToggleAction
import app.passwordmanager.HideDialogAction
import app.pin.PinSettingsFragment
import com.elrilio.android.sdk.PasswordManagerComponentWithPin

/**
 * The PIN screen's settings button: shows the PIN settings dialog, whose checkbox starts at the
 * stored diagnostics setting and switches it.
 */
class SettingsButtonListener(private val pinComponent: PasswordManagerComponentWithPin) : () -> Unit {
    override fun invoke() {
        // A flag that was never stored reads as false, so on a fresh install the checkbox starts
        // unchecked.
        val diagnosticsEnabled = PreferenceManager.getDefaultSharedPreferences(pinComponent.context)
            .getBoolean("isDiagnosticsEnabled", false)
        val fragment = PinSettingsFragment()
        // All three callbacks are set before show, so the fragment has them from the moment it is
        // displayed.
        fragment.onReadyCallback = CheckboxUpdater(fragment, diagnosticsEnabled)
        fragment.onCheckedCallback = DiagnosticsToggleAction(pinComponent)
        fragment.onCancelCallback = HideDialogAction(fragment)
        fragment.show(pinComponent.mainActivity.supportFragmentManager, "PinSettings")
    }
}
