/*
 * Given an account count, switches between the account list and the empty view so that exactly one
 * of them is visible.
 */
package app.autofill

import android.view.View
import com.elrilio.android.sdk.autofill.PasswordManagerAutoFillComponent

internal class VisibilityToggle(
    private val component: PasswordManagerAutoFillComponent
) : (Int) -> Unit {

    // Shows the empty view when there are no accounts, the list otherwise.
    override fun invoke(count: Int) {
        // Only zero counts as empty; any other value, negative ones included, shows the list.
        if (count == 0) {
            component.viewBinding.accountList.visibility = View.GONE
            component.viewBinding.emptyView.visibility = View.VISIBLE
        } else {
            component.viewBinding.accountList.visibility = View.VISIBLE
            component.viewBinding.emptyView.visibility = View.GONE
        }
    }
}
