package layouts

import android.view.View
import android.widget.LinearLayout
import com.elrilio.android.sdk.ui.components.ElriLioKeyboard

/** The views of the keypad included in the PIN screen; keyboard_container is optional. */
class ComponentSettings(
    val root: View,
    val keyboardContainer: LinearLayout?,
    val keyboard: ElriLioKeyboard
)
