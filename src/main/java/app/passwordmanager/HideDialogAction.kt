/*
 * No-argument callback that dismisses the given PIN settings fragment.
 */
package app.passwordmanager

import app.pin.PinSettingsFragment

class HideDialogAction(private val fragment: PinSettingsFragment) : () -> Unit {
    override operator fun invoke() {
        // Closes the fragment's dialog.
        fragment.dismiss()
    }
}
