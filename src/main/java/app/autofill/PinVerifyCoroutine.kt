package app.autofill

import android.view.View
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The PIN is checked on the IO dispatcher; a wrong PIN shows the error and leaves the PIN screen
 * up.
 */
internal suspend fun PasswordManagerAutoFillActivity.verifyPin(pin: String) {
    val isPinValid = withContext(Dispatchers.IO) {
        pinModule.verify(pin)
    }

    if (!isPinValid) {
        viewBinding.pinScreen.onPinEntryFailed()
        return
    }
    // The PIN was right, so the failure count starts again.
    viewBinding.pinScreen.resetAttemptCount()

    val savedCredentials = withContext(Dispatchers.IO) {
        pinModule.credentials()
    }

    viewBinding.pinScreen.visibility = View.GONE
    viewBinding.pinScreen.hide()

    // A preselected account id runs its handler instead of loading the list; a null result loads
    // neither.
    savedCredentials?.let {
        if (accountId != null) {
            MainScope().launch {
                preselectedAccountHandler(this@verifyPin)
            }
        } else {
            viewBinding.autoFill.loadAccounts()
        }
    }
}

/**
 * Runs after an unlock when the intent named an account: returns that account's dataset, or shows
 * the full list when the account is no longer cached.
 */
internal suspend fun preselectedAccountHandler(activity: PasswordManagerAutoFillActivity) {
    val account = activity.viewBinding.autoFill.getAllAccounts().firstOrNull { it.id == activity.accountId }
    if (account == null) {
        activity.viewBinding.autoFill.loadAccounts()
    } else {
        activity.returnAccountDataset(account)
    }
}
