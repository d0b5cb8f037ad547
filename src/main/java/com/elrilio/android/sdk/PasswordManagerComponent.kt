/*
 * Hosts the password manager web page and drives it from native code by running JavaScript in the
 * WebView held by webInterface. Login, onResume and openSsoWindow call evaluateJavascript directly
 * and do not wait for a result. The suspend functions wrap either promiseBridge.evaluatePromise or
 * a value callback in suspendCoroutine and resume once the page answers; pairing login and vault
 * unlock throw when the promise reports an error. Accounts are cached in autoFillStorage under the
 * auto-fill-account-cache key, one entry per account id. Logout clears that cache and the
 * cryptor_prefs shared preferences before sending the page to /logout.
 */
package com.elrilio.android.sdk

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import android.widget.FrameLayout
import app.model.Credentials
import app.bridge.BooleanValueCallback
import app.bridge.NoOpValueCallback
import bridge.SsoResultCallback
import app.bridge.WebViewInterface
import app.core.AutofillOptions
import cryptor.CryptorPrefs
import device.DeviceHelper
import kotlinx.serialization.json.Json
import model.Account
import org.json.JSONObject
import app.passwordmanager.UnitResultCallback
import app.autofill.parser.CredentialProvider
import views.JsEscaper
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * The Password Manager Component displays the password manager web app in a [WebView].
 * It allows login and caches accounts for auto-fill.
 */
class PasswordManagerComponent(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs, 0) {

    companion object {
        const val DEFAULT_FLAGS = 0
    }

    lateinit var options: AutofillOptions
    /**
     * Assigned through setWebInterface. Every page call goes through its webView or promiseBridge,
     * so using the component before assignment throws UninitializedPropertyAccessException.
     */
    internal lateinit var webInterface: WebViewInterface
    lateinit var webView: WebView
    /**
     * Created eagerly from the constructor's context, so the account cache can be read and written
     * before the web page has loaded.
     */
    val autoFillStorage: CredentialProvider = CredentialProvider(context)
    lateinit var deviceHelper: DeviceHelper
    var pinRequestListener: ((String) -> Unit)? = null
    var updateAccountsListener: ((List<Account>) -> Unit)? = null
    var logoutListener: (() -> Unit)? = null
    var enableBiometryListener: ((String) -> Unit)? = null
    var enableScreenshotListener: ((Boolean) -> Unit)? = null

    fun getWebInterface(): WebViewInterface = webInterface
    fun setWebInterface(webInterface: WebViewInterface) { this.webInterface = webInterface }

    /**
     * The script asks the page's MobileService to run handleSSOWindow and shows the outcome with
     * alert. evaluateJavascript hands the script's own return value to SsoResultCallback, which
     * wraps callback.
     */
    fun openSsoWindow(
        vendor: String,
        callback: ((String) -> Unit)?
    ) {
        webInterface.webView.evaluateJavascript(
            "window.Services[\"default\"].MobileService.executeNativeCall('handleSSOWindow', {\n" +
                    "  url: 'https://sso.example',\n" +
                    "  redirectUrlPrefix: 'https://portal.example/personal'\n" +
                    "}).then((v) => {\n" +
                    "  alert(JSON.stringify(v))\n" +
                    "}).catch(() => {\n" +
                    "  alert(\"Rejected\")\n" +
                    "})",
            SsoResultCallback(callback)
        )
    }

    /**
     * Check if the user is currently logged in.
     */
    suspend fun isLoggedIn(): Boolean = suspendCoroutine {
        // Until the page has reported that it finished loading, it is not queried at all, and the
        // user counts as logged out.
        if (!webInterface.pageFinishedReported) {
            it.resume(false)
        } else {
            webInterface.webView.evaluateJavascript(
                "window.isLoggedIn(false)",
                BooleanValueCallback(it)
            )
        }
    }

    /**
     * Perform a email / password login.
     */
    fun login(credentials: Credentials) {
        val email = credentials.username
        val password = credentials.password
        // Both values are escaped with JsEscaper before being placed inside double-quoted
        // JavaScript string literals. The result is discarded, so native code gets no signal of
        // success or failure.
        val script =
            "window.login(\"${JsEscaper.escape(email)}\",\"${JsEscaper.escape(password)}\")"
        webInterface.webView.evaluateJavascript(script, NoOpValueCallback.DEFAULT)
    }

    /**
     * Perform a [sessionId] login.
     */
    suspend fun loginWithPairingId(sessionId: String) {
        suspendCoroutine { continuation ->
            val script = "window.loginWithPairingId(${JSONObject.quote(sessionId)})"
            // JSONObject.quote wraps the id in double quotes and escapes it, giving a valid
            // JavaScript string literal; for example, abc becomes "abc".
            webInterface.promiseBridge.evaluatePromise(
                script,
                PairingLoginCallback(continuation)
            )
        }
    }

    /**
     * Maps the bridge's (error, value) pair onto the continuation. When error is true, the
     * suspended call throws an Exception whose message is value; otherwise it returns Unit.
     * Resuming a continuation twice throws, so the bridge may invoke this only once.
     */
    class PairingLoginCallback(
        private val continuation: Continuation<Unit>
    ) : (Boolean, String?) -> Unit {
        override fun invoke(error: Boolean, value: String?) {
            if (error) {
                continuation.resumeWithException(java.lang.Exception(value))
            } else {
                continuation.resume(Unit)
            }
        }
    }

    /**
     * Logout
     */
    fun logout() {
        options.cryptorPrefsName()
        // commit writes synchronously, so the preferences are already empty when navigation to
        // /logout begins.
        context.getSharedPreferences("cryptor_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        autoFillStorage.store.clear("auto-fill-account-cache")
        webInterface.navigateToRedirect("/logout")
    }

    /**
     * Notify Password Manager app about resume of the app.
     */
    fun onResume() {
        // A null callback means any value the page returns for this event is ignored.
        webInterface.webView.evaluateJavascript("window.mobileEmit('onResume')", null)
    }

    /** MainActivity's name for [onResume]: the page reloads its data. */
    fun reload() = onResume()

    /**
     * Get the cached user.
     */
    fun getCachedUser(): String {
        options.cryptorPrefsName()
        // orEmpty turns a missing entry into an empty string, so callers never receive null.
        return CryptorPrefs.getString(context, "fb2ef3e0-8f15-11ec-9e4f-00155d7fefa2", "cryptor_prefs").orEmpty()
    }

    /**
     * Set region to Germany.
     */
    suspend fun setDefaultRegion() {
        // Suspends until the page's promise settles. How success or failure resumes the caller is
        // decided by UnitResultCallback.
        suspendCoroutine {
            webInterface.promiseBridge.evaluatePromise(
                "window.setRegion('deu')",
                UnitResultCallback(it)
            )
        }
    }

    /**
     * Unlock the vault.
     */
    suspend fun unlockVault(password: String) {
        suspendCoroutine<Unit> { continuation ->
            val script = "window.unlockVault(${JSONObject.quote(password)})"
            webInterface.promiseBridge.evaluatePromise(
                script,
                UnlockVaultCallback(continuation)
            )
        }
    }

    /**
     * Uses the same mapping as PairingLoginCallback, so a rejected unlock surfaces to the caller
     * as an Exception carrying the page's value as its message.
     */
    class UnlockVaultCallback(
        private val continuation: Continuation<Unit>
    ) : (Boolean, String?) -> Unit {
        override fun invoke(error: Boolean, value: String?) {
            if (error) {
                continuation.resumeWithException(java.lang.Exception(value))
            } else {
                continuation.resume(Unit)
            }
        }
    }

    /**
     * Cache the given accounts for auto-fill.
     */
    fun setCachedAccounts(value: List<Account>) {
        val cache = autoFillStorage
        for (account in value) {
            // Each account is stored as JSON under its id, so a repeated id overwrites the earlier
            // entry. Accounts already cached but missing from value are not removed here.
            cache.store.set("auto-fill-account-cache", account.id, Json.encodeToString(Account.serializer(), account))
        }
    }

    /**
     * Navigate to a web view path.
     */
    fun navigate(route: String) {
        // Takes the same route as logout, which passes /logout to navigateToRedirect.
        webInterface.navigateToRedirect(route)
    }

    /**
     * Get the cached accounts.
     */
    fun getCachedAccounts(): List<Account> = autoFillStorage.loadAccounts()
}
