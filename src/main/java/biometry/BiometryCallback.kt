package biometry

import androidx.biometric.BiometricPrompt

/** The outcome of a biometric prompt shown by cryptor.CryptorPrefs. */
interface BiometryCallback {
    /** The user authenticated; the result's crypto object holds the unlocked cipher. */
    fun onSuccess(result: BiometricPrompt.AuthenticationResult)

    /** The prompt ended without authentication (a BiometricPrompt.ERROR_* code). */
    fun onError(errCode: Int, errString: CharSequence)
}
