/*
 * Kind 1 enters 6; every other kind, 0 included, removes the keyboard's last digit instead of
 * entering one.
 */
package keyboard

import android.view.View
import com.elrilio.android.sdk.ui.components.ElriLioKeyboard

/** Keypad keys key6 (kind 1), which enters 6, and key11 (kind 0), which deletes the last digit. */
class ConfirmKeyListener(private val keyboard: ElriLioKeyboard, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        if (kind == 1) keyboard.appendNumber(6) else keyboard.removeLastNumber()
    }
}
