package databinding

import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * The views of the autofill account list's layout (auto_fill_account_list): the list, the search field with
 * its search/clear icon, and the text shown instead of the list when no account matches.
 */
class AccountListBinding(
    val root: ConstraintLayout,
    val accountList: RecyclerView,
    val searchIcon: ImageView,
    val emptyView: TextView,
    val searchInput: EditText
)
