package app.passwordmanager

import model.Account
import com.elrilio.android.sdk.PasswordManagerComponent
import kotlinx.coroutines.CoroutineScope

/** Stores the updated accounts and notifies the listener. */
internal fun PasswordManagerComponent.applyAccounts(accounts: List<Account>) {
    // The cache is set first so the listener sees the new list. With no listener, only the cache
    // changes.
    cachedAccounts = accounts
    updateAccountsListener?.invoke(accounts)
}

/** The block AccountsLoadedCallback launches: the web client's accounts, applied. */
internal fun UpdateAccountsCoroutine(
    component: PasswordManagerComponent,
    accounts: List<*>
): suspend CoroutineScope.() -> Unit = { component.applyAccounts(accounts.filterIsInstance<Account>()) }

/** The component's autofill account cache. */
private var PasswordManagerComponent.cachedAccounts: List<Account>
    get() = getCachedAccounts()
    set(value) = setCachedAccounts(value)
