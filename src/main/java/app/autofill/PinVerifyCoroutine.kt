package app.autofill

import android.view.View
import androidx.activity.o_2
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
        viewBinding.pinScreen.showPinError()
        return
    }

    val savedAccounts = withContext(Dispatchers.IO) {
        pinModule.credentials()
    }

    viewBinding.pinScreen.visibility = View.GONE
    viewBinding.pinScreen.hidePinScreen()

    // A preselected account id runs its handler instead of loading the list; a null result loads
    // neither.
    savedAccounts?.let {
        if (accountId != null) {
            o_2.h().launch {
                preselectedAccountHandler(this@verifyPin)
            }
        } else {
            viewBinding.autoFillComponent.loadAccounts()
        }
    }
}
