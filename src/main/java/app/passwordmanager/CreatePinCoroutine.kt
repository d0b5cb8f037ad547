/*
 * Saves a new PIN with the given credentials on Dispatchers.Default, then continues on the
 * caller's context. On failure it shows an error, hides the PIN screen, shows screen 2 and logs
 * out. On success it clears the PIN inputs. If strong biometrics are enrolled and
 * returnToPinScreen is false, it offers a fingerprint dialog whose confirm sets up fingerprint
 * with the password. Without strong biometrics it restores the PIN screen state if asked, then
 * checks autofill setup.
 */
package app.passwordmanager

import androidx.biometric.BiometricManager
import app.model.Credentials
import app.pin.FingerprintDialogFragment
import com.elrilio.android.sdk.PasswordManagerComponentWithPin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.elrilio.android.sdk.R

/** Creates the PIN in the background, then offers fingerprint setup or continues the login. */
internal suspend fun PasswordManagerComponentWithPin.createPin(pinCode: String, credentials: Credentials) {
    // Saving runs off the main thread.
    val isPinCreated = withContext(Dispatchers.Default) {
        pinModule.repository.save(pinCode, credentials)
    }
    // The dialog is dismissed before branching, so it is closed on both the failure path and the
    // success path.
    dismissProgressDialog()
    if (!isPinCreated) {
        showSnackbar(R.string.creating_pin_error)
        viewBinding.pinScreen.hide()
        showScreen(2)
        viewBinding.component.logout()
        return
    }
    viewBinding.pinScreen.hide()
    showScreen(2)
    viewBinding.pinScreen.clearPinInput()
    viewBinding.pinScreen.clearVerification()
    val context = getContext()
    // This needs enrolled strong biometrics.
    if (BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
        // With strong biometrics but returnToPinScreen set, nothing more happens here and the flag
        // stays true.
        if (!returnToPinScreen) {
            biometricDialog = FingerprintDialogFragment()
            biometricDialog?.show(mainActivity.supportFragmentManager, "FingerprintAuthentication")
            val fingerprintDialogFragment = biometricDialog
            if (fingerprintDialogFragment != null) {
                fingerprintDialogFragment.cancelCallback = { onFingerprintDialogCancelled() }
            }
            val fingerprintDialogFragment2 = biometricDialog
            if (fingerprintDialogFragment2 != null) {
                fingerprintDialogFragment2.confirmCallback = { setupFingerprint(credentials.password, false) }
            }
        }
    } else {
        if (returnToPinScreen) {
            // The flag is cleared before restoring, so the restore runs once per request.
            returnToPinScreen = false
            returnToPinScreenState()
        }
        checkAutofillSetup()
    }
}
