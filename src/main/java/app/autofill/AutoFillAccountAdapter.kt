/*
 * Shows accounts in a RecyclerView so the user can pick one for autofill, with a text filter over
 * each account's URL and name. filter() rebuilds filteredAccounts from accounts, reports the new
 * count through onCountChanged and refreshes the list. getItemCount and onBindViewHolder read only
 * filteredAccounts, so rows appear only after accounts is set and filter has run. iconService is
 * lateinit and must be assigned before the first bind. Tapping a row passes that row's account to
 * onItemClicked.
 */
package app.autofill

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.common.base.Strings
import com.google.common.net.InternetDomainName
import androidx.recyclerview.widget.RecyclerView
import java.net.URL
import java.util.Locale
import data.AccountRepository
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import model.Account
import com.elrilio.android.R

class AutoFillAccountAdapter : RecyclerView.Adapter<AutoFillAccountAdapter.AccountViewHolder>() {

    var query: String = ""

    var onItemClicked: ((Account) -> Unit)? = null

    /**
     * Source list for filtering; assigning it changes nothing on screen until filter() is called
     * again.
     */
    var accounts: List<Account> = listOf()

    var onCountChanged: ((Int) -> Unit)? = null

    /**
     * The list the adapter displays, indexed by adapter position; filter() either replaces it or
     * clears and refills it.
     */
    var filteredAccounts: ArrayList<Account> = arrayListOf()

    lateinit var iconService : AccountRepository

    class AccountViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {
        val autoFillIcon: ImageView = parent.findViewById(R.id.auto_fill_icon)
        val usernameView: TextView = parent.findViewById(R.id.username)
        val domainView: TextView = parent.findViewById(R.id.domain)
        val sharedIcon: ImageView = parent.findViewById(R.id.isSharedIcon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
        return AccountViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_account,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
        val account = filteredAccounts[position]

        holder.domainView.text = with(account.url) {
            try {
                // Any failure in this block, such as a malformed URL, a host that is not a valid
                // domain name or the throw below, falls through to the catch and shows the raw URL
                // text.
                val domain = URL(this).host
                SpannableStringBuilder(domain).apply {

                    val domainName = InternetDomainName.from(domain)

                    // Step up to the domain directly under the registry suffix
                    val parsed =
                        if (domainName.isTopDomainUnderRegistrySuffix) {
                            // A host directly under the registry suffix is used as is.
                            domainName
                        } else if (!domainName.isUnderRegistrySuffix) {
                            // Thrown only to reach the catch below, which leaves the domain text
                            // unstyled.
                            throw IllegalStateException(Strings.lenientFormat("Not under a registry suffix: %s", domainName))
                        } else {
                            domainName.topDomainUnderRegistrySuffix()
                        }

                    // Bold the leading label of that domain within the host
                    val start = domain.length - parsed.toString().length
                    setSpan(StyleSpan(Typeface.BOLD), start, start + parsed.parts()[0].length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            } catch (e: Exception) {
                SpannableStringBuilder(this)
            }
        }

        // With a name the row reads like "Alice • alice@mail", and otherwise just the username.
        holder.usernameView.text = if (account.name.isNotEmpty()) {
            String.format("%s • %s", account.name, account.username)
        } else {
            account.username
        }

        holder.sharedIcon.visibility = if (account.isShared) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // The listener captures the account bound here, so a recycled row reports its current
        // account and not an earlier one.
        holder.itemView.setOnClickListener {
            onItemClicked?.invoke(account)
        }

        // The icon loads off the bind path; a null result shows the default website drawable.
        // A result that arrives after the row was bound to another account is dropped.
        holder.autoFillIcon.tag = account
        MainScope().launch {
            val domain = URL(account.url).host
            val iconImage = iconService.loadIcon(domain)
            if (holder.autoFillIcon.tag !== account) return@launch

            if(iconImage == null) {
                holder.autoFillIcon.setImageResource(R.drawable.vw_list_item_website_positive)
                return@launch
            }

            holder.autoFillIcon.setImageBitmap(iconImage)
        }
    }

    fun filter(query: String?) {
        // A null or empty query shows every account in a fresh copy of the list.
        filteredAccounts = if (query.isNullOrEmpty())
            accounts.toCollection(arrayListOf())
        else
            accounts.filterTo(filteredAccounts.apply { clear() }) {
                with (Locale.getDefault()) {
                    it.url.lowercase(this).contains(query.lowercase(this))
                            || it.name.lowercase(Locale.ROOT).contains(query.lowercase(this))
                }
            }

        // The count is reported before the list is refreshed.
        onCountChanged?.invoke(filteredAccounts.size)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return filteredAccounts.size
    }
}
