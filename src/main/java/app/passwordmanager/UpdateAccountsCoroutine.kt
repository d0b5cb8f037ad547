package app.passwordmanager

import app.account.Account
import com.elrilio.android.sdk.PasswordManagerComponent

/** Stores the updated accounts and notifies the listener. */
internal fun PasswordManagerComponent.applyAccounts(accounts: List<Account>) {
    // The cache is set first so the listener sees the new list. With no listener, only the cache
    // changes.
    cachedAccounts = accounts
    updateAccountsListener?.invoke(accounts)
}
