/*
 * Connects a web app running in a WebView to native Android code. Page JavaScript calls the
 * @JavascriptInterface methods, which post deferred command tasks onto the main thread. Those
 * tasks end up in executeCommand for one-way actions, or in dispatchAsyncCommand for actions that
 * answer a page promise through resolvePromise or rejectPromise. executeCommand decodes each
 * action's JSON message and hands the result to the shared Listener or to one of the nullable
 * callback properties, reporting parse errors through errorReporter. Actions that
 * dispatchAsyncCommand does not know fall through to the first adapter in adapterGroup that lists
 * them. As a WebViewClient, the same object also serves bundled assets, opens mail links outside
 * the WebView and reports the first finished load of the web app page.
 */
package app.bridge

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.MainScope
import androidx.webkit.WebViewAssetLoader
import model.Account
import model.AccountListResponse
import adapter.AdapterGroup
import adapter.CryptoAdapter
import adapter.HandleAdapterCommands
import adapter.IconCacheAdapter
import adapter.StorageAdapter
import app.core.AutofillOptions
import bridge.Listener
import json.JsonCodec
import json.JsonMapper
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString
import app.model.Credentials
import app.model.CryptoSalt
import model.DownloadedFile
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import tasks.DeferredPromiseCommand
import tasks.DeferredWebCommand
import tasks.DeferredWebCommandWithArg
import util.JsLiterals

/**
 * A bridge class that exposes custom JavaScript interface methods to the WebView.
 * This enables communication between the WebView (frontend) and native Android code.
 *
 * The interface defines functions that can be called from JavaScript,
 * allowing the web application to interact with native features.
 *
 * @property webView The WebView instance used for callback script execution.
 * @property errorReporter The reporter used for capturing and reporting errors from native operations.
 */
class WebViewInterface(
    val webView: WebView,
    val errorReporter: AutofillOptions
) : WebViewClient() {

    /**
     * Flag for tracking if the PageFinished event has been fired, reporting the loaded page only once.
     */
    var pageFinishedReported = false
    /**
     * Receives most page commands and the one-time page-loaded event. Because it is lateinit,
     * reading it before assignment throws UninitializedPropertyAccessException, so it must be set
     * before the page can call in or finish loading.
     */
    lateinit var listener: Listener

    /**
     * Listener that will react to new accounts being provided.
     */
    var accountsListener: ((accounts: List<Account>) -> Unit)? = null

    /**
     * Listener that will react when the web client logs out.
     */
    var clientLogoutListener: (() -> Unit)? = null

    /**
     * Listener that will schedule push notification locally on the device, callback with title, content, timestamp and redirect URL.
     */
    var scheduleNotificationListener: ((title: String, content: String, at: Long, redirectTo: String) -> Unit)? = null
    /**
     * Called with the optInt value of the id field from a removeNotification message, so a missing
     * or non-numeric id arrives as 0.
     */
    var removeNotificationListener: ((id: Int) -> Unit)? = null
    var removeAllNotificationsListener: (() -> Unit)? = null
    /**
     * Receives the masterPassword field that handleMasterPassword extracts for the enableBiometry
     * command.
     */
    var enableBiometryListener: ((masterPassword: String) -> Unit)? = null
    /**
     * Receives data.toBoolean() from setScreenshotEnabled, so only a payload equal to "true",
     * ignoring case, passes true; any other text, such as "1", passes false.
     */
    var screenshotStateListener: ((enabled: Boolean) -> Unit)? = null
    /**
     * Receives the masterPassword field that handleMasterPassword extracts for the changePin
     * command.
     */
    var changePinListener: ((masterPassword: String) -> Unit)? = null
    /**
     * Invoked from both storeCryptoKeys and shareLoginCredentials, and only when the message
     * carries a non-empty salt field.
     */
    var cryptoKeysListener: ((data: CryptoSalt) -> Unit)? = null
    /**
     * Invoked after listener.shareLoginCredentials, with the same Credentials object, and only
     * when the message parsed; it is skipped when the message is null or is not valid JSON.
     */
    var credentialsListener: ((credentials: Credentials) -> Unit)? = null
    var promiseBridge: JsPromiseBridge = JsPromiseBridge()
    private val jsonMapperProvider: JsonMapper = JsonMapper()
    var cryptoAdapter: CryptoAdapter = CryptoAdapter()
    val storageAdapter: StorageAdapter = StorageAdapter(webView.context)
    val iconCacheAdapter: IconCacheAdapter = IconCacheAdapter(webView.context)
    /**
     * Searched in order by dispatchAsyncCommand for any action that has no branch of its own
     * there; the first adapter whose supportedCommands contains the action handles it.
     */
    internal val adapterGroup = AdapterGroup()
    /**
     * Maps requests under the /assets/ path to files in the app's assets folder for
     * shouldInterceptRequest; requests on any other path get null, so the WebView loads them
     * normally.
     */
    private val assetLoader: WebViewAssetLoader = WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(webView.context))
        .build()

    companion object {
        private const val NO_FLAG = 0
    }

    /**
     * Navigates the WebView to a redirection path with the provided redirect destination.
     *
     * @param route The destination to redirect to.
     */
    fun navigateToRedirect(route: String) {
        // The route goes through JsLiterals.quote and is concatenated to the fixed prefix inside
        // the page, so the new hash is the prefix followed by the route text.
        val script = "window.location.hash = '/redirect-mobile?redirectTo=' + ${JsLiterals.quote(route)}"
        webView.evaluateJavascript(script, null)
    }

    /**
     * Shared by enableBiometry and changePin. It reads the masterPassword field from the JSON
     * message and passes it to the handler. A null message is reported with captureMessage.
     * Invalid JSON, or a missing field (getString throws JSONException), is reported with
     * captureException. In both of these cases the handler is not called.
     */
    private fun handleMasterPassword(jsonString: String?, handler: ((String) -> Unit)?) {
        if (jsonString == null) {
            errorReporter.reporter().captureMessage("null passed to handleSuccessMasterPassword method")
        } else {
            try {
                val masterPassword = JSONObject(jsonString).getString("masterPassword")
                handler?.invoke(masterPassword)
            } catch (e: JSONException) {
                errorReporter.reporter().captureException(e)
            }
        }
    }


    /**
     * Dispatches native commands dynamically based on a given action string.
     *
     * @param action The action identifier that determines the native feature to execute.
     * @param message The optional message string containing data required for the operation.
     */
    @JavascriptInterface
    fun executeNativeCommandByNameWithArguments(action: String?, message: String?) {
        // JavaScript interface methods run on a WebView background thread, so each call is posted
        // to the main looper before it touches the WebView or the UI; the method returns before
        // the command runs.
        val handler: Handler = Handler(Looper.getMainLooper())
        handler.post(DeferredWebCommandWithArg(this, action, message, 2))
    }

    /**
     * Variant for commands without a payload; the action string alone is wrapped in a
     * DeferredWebCommand.
     */
    @JavascriptInterface
    fun executeNativeCommandByNameWithArguments(action: String?) {
        val handler: Handler = Handler(Looper.getMainLooper())
        handler.post(DeferredWebCommand(this, action, 9))
    }
    /**
     * This form carries a promise id, so the deferred task can answer the page later through
     * resolvePromise or rejectPromise.
     */
    @JavascriptInterface
    fun executeNativeCommandByNameWithArguments(action: String?, promiseId: String?, message: String?) {
        val handler: Handler = Handler(Looper.getMainLooper())
        handler.post(DeferredPromiseCommand(this, action, promiseId, message, 0))
    }

    /**
     * Promise command without a data payload, wrapped in PromiseCommandTask and run later on the
     * main thread.
     */
    @JavascriptInterface
    fun executePromiseCommand(command: String, promiseId: String) {
        val handler: Handler = Handler(Looper.getMainLooper())
        handler.post(PromiseCommandTask(this, command, promiseId, 1))
    }

    /**
     * Takes the same arguments as the three-argument executeNativeCommandByNameWithArguments
     * overload and also posts a DeferredPromiseCommand, reached from the page under a different
     * name.
     */
    @JavascriptInterface
    fun executePromiseCommand(command: String, promiseId: String, data: String) {
        val handler: Handler = Handler(Looper.getMainLooper())
        handler.post(DeferredPromiseCommand(this, command, promiseId, data, 3))
    }

    /**
     * Runs on the main thread after a deferred task unpacks the page's call. Each action parses
     * its own message format. Most parse failures are caught and reported instead of being thrown
     * back to the page. A null action is reported rather than dispatched.
     */
    fun executeCommand(action: String?, message: String?) {
        if (action != null) {
            when (action) {
                "tryToCloseApp" -> listener.tryToCloseApp()
                "disableBiometry" -> listener.disableBiometry()
                "clientLogout" ->  {
                    // The listener hears about the logout first, then the optional
                    // clientLogoutListener, so both see every logout in that order.
                    listener.clientLogout()
                    clientLogoutListener?.invoke()
                }
                "disableAutoCapturing" -> listener.disableAutoCapturing()
                "disableAutoFill" -> listener.disableAutoFill()
                "updateAccounts" -> {
                    val accountsJson = message!!
                    try {
                        // Decodes the whole payload as an AccountListResponse using the shared
                        // JsonCodec settings; any decoding exception is caught and reported, and
                        // accountsListener receives only the accounts list.
                        val complex: AccountListResponse = JsonCodec.json.decodeFromString(accountsJson)
                        accountsListener?.invoke(complex.accounts)
                    } catch (e: Exception) {
                        errorReporter.reporter().captureException(e)
                    }
                }
                "enableAutofillPopup" -> listener.enableAutofillPopup()
                "tfaIsRequired" -> listener.tfaIsRequired()
                "removeNotification" -> {
                    try {
                        val id = JSONObject(message!!).optInt("id")
                        removeNotificationListener?.invoke(id)
                    } catch (e: JSONException) {
                        errorReporter.reporter().captureException(e)
                    }
                }
                "invitationSynced" -> {
                    val jsonArray: JSONArray = JSONArray(message)
                    jsonArray.length()
                    listener.invitationSynced()
                }
                "uiReady" -> { /* Empty */ }
                "changeLocale" -> {
                    try {
                        // A missing locale field does not throw, because optString passes an empty
                        // value to changeLocale.
                        val locale = JSONObject(message!!).optString("locale")
                        listener.changeLocale(locale)
                    } catch (e: JSONException) {
                        errorReporter.reporter().captureException(e)
                    }
                }
                "scheduleNotification" -> {
                    try {
                        // Only the outer JSON must be valid, since every field is read with an opt
                        // method. For
                        // {"title":"T","content":"C","at":1700,"userInfo":{"redirectUrl":"/x"}}
                        // the listener gets ("T", "C", 1700, "/x"). Without userInfo the redirect
                        // argument is empty, and a missing at becomes 0.
                        val jsonObject: JSONObject = JSONObject(message!!)
                        val title: String = jsonObject.optString("title")
                        val content: String = jsonObject.optString("content")
                        val at: Long = jsonObject.optLong("at")
                        val userInfo: JSONObject? = jsonObject.optJSONObject("userInfo")
                        val redirectUrl : String = if (userInfo == null) "" else userInfo.optString("redirectUrl")
                        scheduleNotificationListener?.invoke(title, content, at, redirectUrl)
                    } catch (e: JSONException) {
                        errorReporter.reporter().captureException(e)
                    }
                }
                "clipboardCopy" -> {
                    try {
                        // A null message skips the copy entirely through the safe calls; otherwise
                        // text and clear are passed on, and clear is 0 when it is absent.
                        message?.let {
                            JSONObject(it)
                        }?.let {
                            listener.copyToClipboard(
                                it.optString("text"),
                                it.optLong("clear")
                            )
                        }
                    } catch (e: JSONException) {
                        errorReporter.reporter().captureException(e)
                    }
                }
                "removeAllNotifications" -> removeAllNotificationsListener?.invoke()
                "enableAutoCapturing" -> listener.enableAutoCapturing()
                "loginFailed" -> listener.loginFailed()
                "downloadFile" -> {
                    // Unlike the other branches, a null payload here is reported and returns from
                    // executeCommand before any parsing.
                    if (message == null) {
                        errorReporter.reporter().captureMessage("No data provided for download file.")
                        return
                    }

                    try {
                        // All three fields are read with optString, so a missing field becomes
                        // empty instead of failing. Any Exception is caught, including one thrown
                        // from inside listener.downloadFile.
                        message.let {
                            JSONObject(it)
                        }.let {
                            listener.downloadFile(
                                DownloadedFile(it.optString("data"), it.optString("fileName"), it.optString("fileType"))
                            )
                        }
                    } catch (e: Exception) {
                        errorReporter.reporter().captureException(e)
                    }
                }
                "disableAutofillPopup" -> listener.disableAutofillPopup()
                "storeCryptoKeys" -> {
                    try {
                        message?.let {
                            JSONObject(it)
                        }?.let {
                            val salt = it.optString("salt")
                            // An empty or absent salt is ignored, so cryptoKeysListener is never
                            // called with an empty CryptoSalt.
                            if (salt.isNotEmpty()) {
                                cryptoKeysListener?.invoke(CryptoSalt(salt))
                            }
                        }
                    } catch (e: JSONException) {
                        errorReporter.reporter().captureException(e)
                    }
                }
                "enableBiometry" -> {
                    handleMasterPassword(message, enableBiometryListener)
                }
                "openNativeScreen" -> {
                    // The raw message string is passed on unparsed, so its format is decided by
                    // Listener.openNativeScreen.
                    listener.openNativeScreen(message!!)
                }
                "changePin" -> {
                    handleMasterPassword(message, changePinListener)
                }
                "enableAutoFill" -> listener.enableAutoFill()

                "shareLoginCredentials" -> {
                    // listener.shareLoginCredentials is called exactly once on every path: with
                    // the parsed credentials on success, or with null when the message is null or
                    // is not valid JSON.
                    if (message != null) {
                        try {
                            val jsonObject: JSONObject = JSONObject(message)
                            val userName: String = jsonObject.optString("username")
                            val password: String = jsonObject.optString("password")
                            val credentials = Credentials(userName, password)
                            val salt: String = jsonObject.optString("salt")
                            // A salt in the same message reaches cryptoKeysListener before the
                            // credentials are handed to either credentials receiver.
                            if (salt.isNotEmpty()) {
                                cryptoKeysListener?.invoke(CryptoSalt(salt))
                            }
                            listener.shareLoginCredentials(credentials)
                            credentialsListener?.invoke(credentials)
                        } catch (e: JSONException) {
                            errorReporter.reporter().captureException(e)
                            listener.shareLoginCredentials(null)
                        }
                    } else {
                        listener.shareLoginCredentials(null)
                    }
                }
                "openNativeBrowserWithURL" -> {
                    try {
                        message?.let {
                            JSONObject(it)
                        }?.let {
                            // When both keys are present, url takes precedence over id; a message
                            // with neither key does nothing.
                            if (it.has("url")) {
                                listener.openNativeBrowser(it.optString("url"))
                            } else if (it.has("id")) {
                                Log.v("NEVER_CALLED?", it.toString())
                            }
                        }
                    } catch (e: JSONException) {
                        errorReporter.reporter().captureException(e)
                    }
                }
                else -> {
                    // Unknown actions are thrown back into the page as a TypeError that names the
                    // action. For example, action foo produces the script throw new
                    // TypeError('[foo] native command does not exist');.
                    val string: String = String.format("throw new TypeError('[%s] native command does not exist');", action)
                    webView.evaluateJavascript(string, NoOpValueCallback.DEFAULT)
                }
            }
        } else errorReporter.reporter().captureMessage("Android Bridge: No command was defined.")
    }

    /**
     * Handles actions and processes them based on the provided parameters.
     *
     * @param action The action identifier.
     * @param promiseId Action promiseId.
     * @param data Data payload for handling the action.
     */
    fun dispatchAsyncCommand(action: String, promiseId: String, data: String?) {
        // A null payload rejects the promise at once for every action, including the ones whose
        // handlers do not use data.
        if (data == null) {
            rejectPromise(promiseId!!, "Data returned null.")
            return
        }

        when (action) {
            "setScreenshotEnabled" -> {
                // runBlocking holds the main thread until the block ends. The promise resolves
                // with an empty string once the listener returns, or rejects with the exception's
                // message if the listener throws.
                runBlocking {
                    try {
                        screenshotStateListener?.invoke(data.toBoolean())
                        resolvePromise(promiseId!!, "")
                    } catch (e: Exception) {
                        rejectPromise(promiseId!!, e.message.toString())
                    }
                }
            }

            "setDiagnostics" -> {
                // runBlocking makes the command finish on the calling main thread before
                // dispatchAsyncCommand returns; the promise object receives the raw data, this
                // interface and the promise id.
                runBlocking { PromiseSetDiagnostics(data, this@WebViewInterface, promiseId)() }
            }

            "isRooted" -> {
                runBlocking { PromiseIsRooted(this@WebViewInterface, promiseId)() }
            }

            "scanQrCode" -> {
                // Launched in a new MainScope instead of runBlocking, so the call returns at once
                // and the scan goes on in a coroutine on the main dispatcher.
                MainScope().launch { PromiseScanQrCode(this@WebViewInterface, promiseId)() }
            }

            "getCapturedAccount" -> {
                runBlocking(block = GetCapturedAccountCoroutine(this, promiseId))
            }

            "captureAccountFinished" -> {
                runBlocking(block = CaptureAccountCoroutine(this, promiseId))
            }

            "getInstallUUID" -> {
                runBlocking(block = GetInstallUuidCoroutine(this, promiseId))
            }

            "getTfaCodeFromClipboard" -> {
                try {
                    // Exceptions that escape the block are reported instead of rethrown, so they
                    // do not reach the deferred task that called in.
                    runBlocking(block = GetTfaFromClipboardCoroutine(this, promiseId))
                } catch (e: Exception) {
                    errorReporter.reporter().captureException(e)
                }
            }

            "handleSSOWindow" -> {
                // Like scanQrCode, this is launched on MainScope and dispatchAsyncCommand does not
                // wait for it; the raw data is passed along with the promise id.
                MainScope().launch { promiseHandleSSOWindow(data, this@WebViewInterface, promiseId) }
            }

            "isDeviceSecure" -> {
                runBlocking(block = IsDeviceSecureCoroutine(this, promiseId))
            }
            "getLocale" -> {
                try {
                    runBlocking(block = GetLocaleCoroutine(this, promiseId))
                } catch (e: Exception) {
                    errorReporter.reporter().captureException(e)
                }
            }
            "getMobileSettings" -> {
                try {
                    MainScope().launch { promiseGetMobileSettings(this@WebViewInterface, promiseId) }
                } catch (e: Exception) {
                    errorReporter.reporter().captureException(e)
                }
            }
            else -> {
                // Only the first matching adapter handles the action, so the order of
                // adapterGroup.adapters decides which one wins. When none matches,
                // commandCallback, if it is set, gets the promise id and "Not found".
                val foundAdapters = adapterGroup.adapters.firstOrNull {
                    it.supportedCommands().contains(action)
                }
                if (foundAdapters == null) {
                    adapterGroup.commandCallback?.invoke(promiseId, "Not found")
                } else {
                    // The adapter command runs in a coroutine on the main dispatcher with the
                    // non-null data payload, after this method has returned.
                    MainScope().launch { HandleAdapterCommands(foundAdapters, action, promiseId, data)() }
                }
            }
        }
    }

    /**
     * The id is placed inside double quotes unchanged, while the error text goes through
     * JsLiterals.quote. For id 7 the script calls rejectPromiseById("7", …) with the quoted error
     * text. RejectPromiseCallback receives the id along with the script's result.
     */
    fun rejectPromise(id: String, error: String?) {
        val jsCommand = "window.SPBridge.rejectPromiseById(\"$id\", ${JsLiterals.quote(error)})"
        webView.evaluateJavascript(jsCommand.trimIndent(), RejectPromiseCallback(id))
    }

    /**
     * Mirrors rejectPromise but calls resolvePromiseById; setScreenshotEnabled, for example,
     * resolves with an empty string.
     */
    fun resolvePromise(id: String, data: String?) {
        val jsCommand = "window.SPBridge.resolvePromiseById(\"$id\", ${JsLiterals.quote(data)})"
        webView.evaluateJavascript(jsCommand.trimIndent(), ResolvePromiseCallback(id))
    }


    /**
     * Returns the current version of the application.
     * This method can be called from JavaScript to retrieve the app version dynamically.
     *
     * @return The current version of the application.
     */
    @JavascriptInterface
    fun getAppVersion(): String {
        // Returns the version string obtained from errorReporter; like the other interface
        // methods, it is called on a WebView background thread.
        return errorReporter.appVersion()
    }


    /**
     * Only mail links are taken over. They are handed to an ACTION_VIEW activity, and returning
     * true stops the WebView from navigating even when no app can open them. Every other URL
     * returns false and loads in the WebView.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (url.startsWith("mailto:")) {
            try {
                view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
                // No mail app on the device: the link opens nothing and the page stays.
            }
            return true
        }
        return false
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
        // Null for requests outside the asset loader's path, which lets the WebView fetch them
        // itself.
        val webResourceResponse: WebResourceResponse? = assetLoader.shouldInterceptRequest(request.url)

        // serve .js files with a JavaScript MIME type
        if (request.url.toString().endsWith("js")) {
            // Any URL whose text ends in js gets the JavaScript MIME type; when the response is
            // null, the safe call leaves nothing to change.
            webResourceResponse?.mimeType = "text/javascript"
        }

        // return result
        return webResourceResponse
    }

    override fun onPageFinished(view: WebView, url: String) {
        // Logged on every finished page load, whatever the URL.
        errorReporter.logPageFinished()
        // The flag makes pageLoaded fire only for the first finished load of the bundled web app
        // index page. Later reloads of that page, and every other URL, never call it.
        if (!pageFinishedReported && url.startsWith("https://appassets.androidplatform.net/assets/webapp/index.html")) {
            pageFinishedReported = true
            listener.pageLoaded(url)
        }

        super.onPageFinished(view, url)
    }

}

/** The app's version, as the page asks for it. */
private fun AutofillOptions.appVersion(): String = version()
