/*
 * Kind 0 enters 1 and kind 1 enters 5. Any other kind takes the else branch and enters 0, not only
 * kind 2.
 */
package keyboard

import android.view.View
import com.elrilio.android.sdk.ui.components.ElriLioKeyboard

/** Keypad keys key1, key5 and key10 (kind 0, 1, 2): each enters its digit, 1, 5 or 0. */
class DigitKeyListener(private val keyboard: ElriLioKeyboard, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> keyboard.appendNumber(1)
            1 -> keyboard.appendNumber(5)
            else -> keyboard.appendNumber(0)
        }
    }
}
