package app.databinding

import android.view.View
import android.widget.Button
import androidx.viewbinding.ViewBindings
import com.elrilio.android.R

/** The views of layout fingerprint_dialog: the confirm (primary) and cancel (secondary) buttons. */
class FingerprintDialogBinding(
    val root: View,
    val primaryButton: Button,
    val secondaryButton: Button
) {
    companion object {
        @JvmStatic
        fun bind(rootView: View): FingerprintDialogBinding {
            val primaryButton = ViewBindings.findChildViewById<Button>(rootView, R.id.primary_button)
                ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.primary_button))
            val secondaryButton = ViewBindings.findChildViewById<Button>(rootView, R.id.secondary_button)
                ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.secondary_button))
            return FingerprintDialogBinding(rootView, primaryButton, secondaryButton)
        }
    }
}
