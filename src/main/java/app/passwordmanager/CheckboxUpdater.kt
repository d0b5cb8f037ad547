/*
 * Sets the fragment's checkbox to the fixed checked value; the fragment's binding must be non-null
 * when invoked.
 */
package app.passwordmanager

import app.pin.PinSettingsFragment

class CheckboxUpdater(
    private val fragment: PinSettingsFragment,
    private val checked: Boolean
) : () -> Unit {
    override operator fun invoke() {
        fragment.binding!!.checkBox.isChecked = checked
    }
}
