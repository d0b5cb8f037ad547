/*
 * Enters 4 through the keyboard for kind 0 and 9 for any other kind, so one class serves two keys.
 */
package keyboard

import android.view.View
import com.elrilio.android.sdk.ui.components.ElriLioKeyboard

/** Keypad keys key4 and key9 (kind 0, 1): each enters its digit, 4 or 9. */
class ClearKeyListener(private val keyboard: ElriLioKeyboard, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        keyboard.appendNumber(if (kind == 0) 4 else 9)
    }
}
