/*
 * Filters the component's account list as the search text changes. It stores the query on the
 * adapter before filtering, and shows a close icon in place of the search icon while any text is
 * entered.
 */
package app.autofill

import android.text.Editable
import android.text.TextWatcher
import com.elrilio.android.R
import com.elrilio.android.sdk.autofill.PasswordManagerAutoFillComponent

internal class SearchTextWatcher(
    private val component: PasswordManagerAutoFillComponent
) : TextWatcher {

    override fun afterTextChanged(s: Editable) {}

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        component.accountsAdapter.query = s.toString()
        component.accountsAdapter.filter(s.toString())

        // An empty field restores the search icon.
        if (s.isNotEmpty()) {
            component.viewBinding.searchIcon.setImageResource(R.drawable.ic_round_close_24)
        } else {
            component.viewBinding.searchIcon.setImageResource(R.drawable.ic_round_search_24)
        }
    }
}
