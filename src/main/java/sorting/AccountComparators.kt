/*
 * Sorts accounts by the host of their url, ignoring case. A url that Uri.parse gives no host, such
 * as one without a scheme, is compared whole after lowercasing.
 */
package sorting

import android.net.Uri
import model.Account

object AccountComparators {
    /**
     * Orders accounts by the host of their url (the url itself when it has none), ignoring case.
     */
    object CompareByDomain : Comparator<Account> {
        override fun compare(a: Account, b: Account): Int = host(a).compareTo(host(b))

        private fun host(account: Account): String =
            (Uri.parse(account.url).host ?: account.url).lowercase()
    }
}
