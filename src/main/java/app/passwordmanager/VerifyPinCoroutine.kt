package app.passwordmanager

import com.elrilio.android.sdk.PasswordManagerComponentWithPin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.elrilio.android.sdk.R

/** Verifies the entered PIN in the background and continues the login with the stored credentials. */
internal suspend fun PasswordManagerComponentWithPin.verifyPin(pinCode: String?) {
    // A null pinCode throws NullPointerException here. The check runs off the main thread.
    val isPinValid = withContext(Dispatchers.Default) {
        pinModule.verify(pinCode!!)
    }
    dismissProgressDialog()
    // A wrong PIN is counted by the PIN screen. The progress dialog is already dismissed.
    if (!isPinValid) {
        viewBinding.pinScreen.onPinEntryFailed()
        return
    }
    val credentials = withContext(Dispatchers.Default) {
        pinModule.credentials()
    }
    showProgressDialog()
    viewBinding.pinScreen.clearPinInput()
    if (credentials == null) {
        viewBinding.pinScreen.hide()
        showScreen(2)
        showSnackbar(R.string.component_failed_load)
        resetScreens()
    } else {
        // Launched separately, so verifyPin returns without waiting for the app to load.
        coroutineScope.launch {
            loadAppWithCredentials(credentials)
        }
    }
}
