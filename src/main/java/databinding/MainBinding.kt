package databinding

import android.widget.FrameLayout
import com.elrilio.android.sdk.PasswordManagerComponentWithPin

/** Binding of `R.layout.main`: the root frame and the password manager with its PIN screen. */
class MainBinding(
    val layout: FrameLayout,
    val root: FrameLayout,
    val pin: PasswordManagerComponentWithPin,
)
