/*
 * Enters 3 through the keyboard for kind 0 and 8 for any other kind, so one class serves two keys.
 */
package keyboard

import android.view.View
import com.elrilio.android.sdk.ui.components.ElriLioKeyboard

/** Keypad keys key3 and key8 (kind 0, 1): each enters its digit, 3 or 8. */
class BackspaceKeyListener(private val keyboard: ElriLioKeyboard, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        keyboard.appendNumber(if (kind == 0) 3 else 8)
    }
}
