package com.elrilio.android.sdk.autofill

import app.autofill.AccountsFetcher
import app.autofill.AutoFillAccountAdapter
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.activity.o_2
import app.autofill.parser.CredentialProvider
import crypto.CryptorPrefs
import databinding.AccountListBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Account
import settings.AutofillOptions
import sorting.AccountComparators

class PasswordManagerAutoFillComponent(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs) {

    private var accountSelectedListener: ((Account) -> Unit)? = null
    private val accountsAdapter = AutoFillAccountAdapter()
    private lateinit var options: AutofillOptions
    private val autoFillService: CredentialProvider = CredentialProvider(context)
    private lateinit var viewBinding: AccountListBinding

    fun loadAccounts() {
        // The fetch runs on Dispatchers.Default, and the adapter is only touched back on
        // Dispatchers.Main, where view updates belong.
        o_2.h().launch(Dispatchers.Main) {
            val fetchedAccounts = withContext(Dispatchers.Default) {
                AccountsFetcher(
                    passwordManagerAutoFillComponent = this@PasswordManagerAutoFillComponent,
                ).fetch()
            }

            with(accountsAdapter) {
                // filteredAccounts is emptied before accounts is replaced, so nothing from the old
                // list remains once filter(query) rebuilds it.
                filteredAccounts.clear()
                accounts = fetchedAccounts

                // The list is sorted before filter(query) runs, so the filter always works on the
                // domain-sorted list.
                accounts = accounts.sortedWith(AccountComparators.CompareByDomain)

                // Reapplies the current query, so a search already in place survives a reload.
                filter(query)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Throws UninitializedPropertyAccessException before any prefs read if options was never
     * assigned.
     */
    fun getCachedUser(): String? {
        // Fails fast when the options have not been set
        options.cryptorTag
        return CryptorPrefs.read(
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
        // Puts the cursor after the last character of the text just set, e.g. "example.com" gives
        // 11.
        viewBinding.searchInput.setSelection(accountsAdapter.query.length)
    }

    fun setAccountSelectedListener(listener: (Account) -> Unit) {
        accountSelectedListener = listener
    }

    companion object {
        const val INITIAL_STATE = 0
    }
}
