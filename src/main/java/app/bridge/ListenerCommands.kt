package app.bridge

import app.model.Credentials
import bridge.Listener
import model.CapturedAccount
import model.DownloadedFile

/*
 * The web client's command names, as WebViewInterface and the promise handlers call them on the
 * listener, each mapped to the Listener method that does the work.
 */

/** "tryToCloseApp": the first back press warns, a second one closes the app. */
internal fun Listener.tryToCloseApp() = onBackPressed()

internal fun Listener.disableBiometry() = resetBiometry()

/** "clientLogout": the listener has nothing left to do; clientLogoutListener clears the caches. */
internal fun Listener.clientLogout() = onIdle()

internal fun Listener.disableAutoCapturing() = disableAutoCapture()

internal fun Listener.enableAutoCapturing() = enableAutoCapture()

internal fun Listener.enableAutofillPopup() = enableLegacyPopup()

internal fun Listener.disableAutofillPopup() = disableLegacyPopup()

/** "tfaIsRequired": the web client asks for a second factor; the PIN prompt must not cover it. */
internal fun Listener.tfaIsRequired() = onPinSetupStarted()

/** "loginFailed": the progress dialog goes and the web client shows its login again. */
internal fun Listener.loginFailed() = onDismissed()

/** "invitationSynced": the app was opened for the invitation, and closes once it is synced. */
internal fun Listener.invitationSynced() = closeActivity()

internal fun Listener.changeLocale(locale: String) = applyLocale(locale)

internal fun Listener.downloadFile(file: DownloadedFile) = exportDocument(file)

internal fun Listener.openNativeScreen(screenName: String) = openSecuritySettings(screenName)

internal fun Listener.openNativeBrowser(url: String) = openUrl(url)

internal fun Listener.shareLoginCredentials(credentials: Credentials?) = onAccountCaptured(credentials)

/** The page finished loading: the listener starts the session (PIN or login). */
internal fun Listener.pageLoaded(url: String) = startSsoFlow(url)

internal fun Listener.isRooted(): Boolean = isDeviceRooted()

internal fun Listener.getCapturedAccount(): CapturedAccount? = consumeCapturedAccount()

internal fun Listener.captureAccount() = onFlowComplete()

internal suspend fun Listener.handleSsoWindow(url: String, redirectUrlPrefix: String): String =
    authenticateWithSSOWindow(url, redirectUrlPrefix)
