package databinding

import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton

/** The views of the autofill setup layout that EnableAutoFillView keeps. */
class EnableAutoFillBinding(
    val root: FrameLayout,
    val enableButton: MaterialButton,
    val laterButton: MaterialButton,
    val infoText: TextView,
    val logoView: Button
)
