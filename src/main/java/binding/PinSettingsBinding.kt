package binding

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox

/** The views of layout fragment_pin_settings: the close button, the checkbox and its label. */
class PinSettingsBinding(
    val root: ConstraintLayout,
    val button: MaterialButton,
    val checkBox: MaterialCheckBox,
    val label: TextView
)
