/*
 * Enters 2 through the keyboard for kind 0 and 7 for any other kind, so one class serves two keys.
 */
package keyboard

import android.view.View
import com.elrilio.android.sdk.ui.components.ElriLioKeyboard

/** Keypad keys key2 and key7 (kind 0, 1): each enters its digit, 2 or 7. */
class ActionKeyListener(private val keyboard: ElriLioKeyboard, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        keyboard.appendNumber(if (kind == 0) 2 else 7)
    }
}
