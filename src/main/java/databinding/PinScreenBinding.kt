/*
 * Holds the PIN screen's views under fixed names, built once by PinScreen after it looks each one
 * up. keypad is the layouts.ComponentSettings holder of the included keypad, not the class of that
 * name in registry. The four trailing properties are getters that return the same views as their
 * constructor counterparts. Changing a view through either name changes that one view, and the
 * getters add no state.
 */
package databinding

import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.elrilio.android.sdk.ui.components.PinIndicator
import com.elrilio.android.sdk.ui.components.PinVerification
import com.google.android.material.button.MaterialButton
import layouts.ComponentSettings

/** The views of the PIN screen layout; PinScreen looks them up and builds this holder. */
class PinScreenBinding(
    val root: ConstraintLayout,
    val biometryButton: MaterialButton,
    val pinIndicator: PinIndicator,
    val backButton: Button,
    val keypad: ComponentSettings,
    val logoView: ImageView,
    val settingsButton: MaterialButton,
    val continuityVerification: PinVerification,
    val uniqueVerification: PinVerification,
    val pinLayout: LinearLayout,
    val logoutButton: Button,
    val statusText: AppCompatTextView,
    val accountText: AppCompatTextView
) {
    // The names PinEntryHandler reads: the sequence (continuity) row, the repeat (unique-digits)
    // row, the status text and the keypad.
    val sequenceCheck: PinVerification get() = continuityVerification
    val repeatCheck: PinVerification get() = uniqueVerification
    val messageText: AppCompatTextView get() = statusText
    val keyboardLayout: ComponentSettings get() = keypad
}
