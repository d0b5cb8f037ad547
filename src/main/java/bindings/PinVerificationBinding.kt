package bindings

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** The views of layout pin_verification_view: one icon per state and the title. */
class PinVerificationBinding(
    val root: LinearLayout,
    val warningIcon: ImageView,
    val errorIcon: ImageView,
    val successIcon: ImageView,
    val title: TextView
)
