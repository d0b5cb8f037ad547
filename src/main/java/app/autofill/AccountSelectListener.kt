/*
 * Forwards each selected account to the component's account-selected listener, doing nothing when
 * no listener is set.
 */
package app.autofill

import model.Account
import com.elrilio.android.sdk.autofill.PasswordManagerAutoFillComponent

internal class AccountSelectListener(
    private val component: PasswordManagerAutoFillComponent
) : (Account) -> Unit {

    override fun invoke(account: Account) {
        component.accountSelectedListener?.invoke(account)
    }
}
