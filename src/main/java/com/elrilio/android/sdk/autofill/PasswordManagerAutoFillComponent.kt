/*
 * A FrameLayout that holds an autofill account list. loadAccounts fetches every account off the
 * main thread, sorts them by domain and reapplies the adapter's current query. setDomainSearch
 * sets that query, filters by it and mirrors it into the search field. The adapter's query is the
 * state both paths share, so a search set before loading still applies once the accounts arrive.
 * viewBinding and options are lateinit, so they must be assigned before setDomainSearch or
 * getCachedUser runs.
 */
package com.elrilio.android.sdk.autofill

import app.autofill.getAllAccounts
import app.autofill.AutoFillAccountAdapter
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlinx.coroutines.MainScope
import app.autofill.parser.CredentialProvider
import cryptor.CryptorPrefs
import databinding.AccountListBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Account
import app.core.AutofillOptions
import sorting.AccountComparators

class PasswordManagerAutoFillComponent(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs) {

    internal var accountSelectedListener: ((Account) -> Unit)? = null
    val accountsAdapter = AutoFillAccountAdapter()
    lateinit var options: AutofillOptions
    val autoFillStorage: CredentialProvider = CredentialProvider(context)
    lateinit var viewBinding: AccountListBinding

    fun loadAccounts() {
        // The fetch runs on Dispatchers.Default, and the adapter is updated back on Main because
        // adapter changes and notifyDataSetChanged belong on the UI thread.
        MainScope().launch(Dispatchers.Main) {
            val fetchedAccounts = withContext(Dispatchers.Default) {
                getAllAccounts()
            }

            with(accountsAdapter) {
                filteredAccounts.clear()
                accounts = fetchedAccounts

                accounts = accounts.sortedWith(AccountComparators.CompareByDomain)

                // Reapplies whatever query the adapter already holds, for example one set by
                // setDomainSearch before this load finished.
                filter(query)
                notifyDataSetChanged()
            }
        }
    }

    fun getCachedUser(): String? {
        // Fails fast when the options have not been set
        options.cryptorPrefsName()
        return CryptorPrefs.getString(
            context,
            "fb2ef3e0-8f15-11ec-9e4f-00155d7fefa2",
            "cryptor_prefs",
        )
    }

    /**
     * Set default domain filter
     *
     * @param domain the domain to set as default filter
     */
    fun setDomainSearch(domain: String) {
        accountsAdapter.query = domain
        accountsAdapter.filter(accountsAdapter.query)
        viewBinding.searchInput.setText(accountsAdapter.query)
        viewBinding.searchInput.setSelection(accountsAdapter.query.length)
    }

    /** The search the list starts with, as [setDomainSearch] sets it. */
    internal var domainSearch: String
        get() = accountsAdapter.query
        set(value) = setDomainSearch(value)

    fun setAccountSelectedListener(listener: (Account) -> Unit) {
        accountSelectedListener = listener
    }

    companion object {
        const val INITIAL_STATE = 0
    }
}
