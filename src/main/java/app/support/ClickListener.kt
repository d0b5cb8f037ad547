/*
 * Runs one of several actions on a click, picked by the kind given at construction. Each branch
 * casts target to the type its action needs, so a listener built with a mismatched target throws
 * ClassCastException on its first click. A kind outside the handled ones does nothing.
 */
package app.support

import android.view.View
import app.pin.DebugOverlay
import com.elrilio.android.sdk.PasswordManagerComponent
import com.elrilio.android.sdk.PasswordManagerComponentWithPin
import com.elrilio.android.sdk.autofill.PasswordManagerAutoFillComponent
import com.elrilio.android.sdk.ui.views.PinScreen

/**
 * Click listener shared by several views; kind selects the action and fixes the type of target.
 */
class ClickListener(private val target: Any, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            // RESTART on the update snackbar installs the downloaded update.
            0 -> (target as UpdateSnackbarController).updateManager.completeUpdate()
            // Debug overlay close: removes the pin component's child that holds the button.
            1 -> {
                val pinComponent = target as PasswordManagerComponentWithPin
                var child = view
                // Climbs from the clicked view until its parent is the pin component, so the
                // removed view is the component's direct child that holds the button; a view
                // outside the component ends in a cast failure.
                while (child.parent !== pinComponent) child = child.parent as View
                pinComponent.removeView(child)
            }
            // Autofill list action icon: clears the search field.
            2 -> (target as PasswordManagerAutoFillComponent).viewBinding.searchInput.setText("")
            // Debug component action: logs the web client out.
            3 -> (target as PasswordManagerComponent).logout()
            // Debug overlay action: folds the overlay's buttons away; its fab shows them again.
            4 -> (target as DebugOverlay).viewBinding.scrollView.visibility = View.GONE
            6 -> (target as PinScreen).logoClickListener?.invoke()
        }
    }
}
