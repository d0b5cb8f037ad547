/*
 * Takes a loaded account list and launches an UpdateAccountsCoroutine for it, with the component,
 * on the IO dispatcher.
 */
package app.passwordmanager

import com.elrilio.android.sdk.PasswordManagerComponent
import kotlinx.coroutines.launch

class AccountsLoadedCallback(private val component: PasswordManagerComponent) : (List<*>) -> Unit {

    override operator fun invoke(accounts: List<*>) {
        // A new MainScope is made on every call and never stored.
        val coroutine = kotlinx.coroutines.MainScope()
        val coroutineDispatcher = kotlinx.coroutines.Dispatchers.IO

        coroutine.launch(
            coroutineDispatcher,
            block = UpdateAccountsCoroutine(component, accounts)
        )
    }

}
