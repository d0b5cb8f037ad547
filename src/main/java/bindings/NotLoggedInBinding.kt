package bindings

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline

/** The views of the not-logged-in layout; its root is also the container added to the screen. */
class NotLoggedInBinding(
    val root: ConstraintLayout,
    val container: ConstraintLayout,
    val guideline: Guideline,
    val logoView: ImageView,
    val message: TextView,
    val openAppButton: Button,
    val tryApplication: TextView
)
