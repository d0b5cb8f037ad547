/*
 * Declares every call the web client can make into the native side, so an implementer must answer
 * all of them. scanQrCode, getMobileSettings and authenticateWithSSOWindow are suspend functions
 * that callers await from a coroutine; the rest return at once. Nullable parameters, such as
 * openUrl's url and copyToClipboard's clearAfterMilliseconds, leave it to the implementer to
 * decide what a missing value means.
 */
package bridge

import app.model.Credentials
import model.CapturedAccount
import model.DownloadedFile
import models.MobileSettings

/** What the web client asks of the native side; PasswordManagerComponentWithPin answers it. */
interface Listener {
    suspend fun scanQrCode(): String
    fun disableAutoCapture()
    fun isDeviceRooted(): Boolean
    fun exportDocument(file: DownloadedFile)
    fun startSsoFlow(url: String)
    fun resetBiometry()
    fun onBackPressed()
    fun getLocale(): String
    fun copyToClipboard(text: String, clearAfterMilliseconds: Long?)
    fun openSecuritySettings(screenName: String)
    suspend fun getMobileSettings(): MobileSettings
    fun onIdle()
    fun onDismissed()
    fun consumeCapturedAccount(): CapturedAccount?
    fun onAccountCaptured(credentials: Credentials?)
    fun enableLegacyPopup()
    suspend fun authenticateWithSSOWindow(authUrl: String, redirectUrl: String): String
    fun getInstallUuid(): String
    fun onPinSetupStarted()
    fun openUrl(url: String?)
    fun enableAutoCapture()
    fun disableAutoFill()
    fun isDeviceSecure(): Boolean
    fun enableAutoFill()
    fun closeActivity()
    fun onFlowComplete()
    fun applyLocale(locale: String)
    fun disableLegacyPopup()
    fun setDiagnosticsEnabled(enabled: Boolean)
}
