package app.passwordmanager

import app.pin.PinSettingsFragment

class HideDialogAction(private val fragment: PinSettingsFragment) : () -> Unit {
    override operator fun invoke() {
        // Closes the fragment's dialog with both options off.
        fragment.dismiss()
    }
}
