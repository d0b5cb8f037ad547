/*
 * Hosts the PIN-protected password manager view and its WebView, and acts as that view's listener.
 * onCreate builds the view bindings by hand, sets up the WebView and its JavaScript bridges, and
 * attaches every web and pin-screen listener to the component. It then routes the launch intent
 * through handleIntent; onNewIntent does the same for later intents. handleIntent covers SSO
 * redirects, logout, accounts captured by autofill, and deep links. onPause records when the app
 * was left, and onResume uses that time to lock, ask for the pin, or reload. The component calls
 * back here to scan QR codes through a stored continuation, to check for root, to read the
 * screenshot preference, and to tag Sentry with telemetry.
 */
package com.elrilio.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.pin.PinModule
import androidx.preference.PreferenceManager
import androidx.viewbinding.ViewBindings
import app.bridge.ErrorForwarder
import app.bridge.EnvironmentValueCallback
import app.bridge.ResultForwarder
import app.bridge.WebViewInterface
import com.elrilio.android.sdk.PasswordManagerComponent
import com.elrilio.android.sdk.PasswordManagerComponentWithPin
import com.elrilio.android.sdk.ui.views.EnableAutoFillView
import com.elrilio.android.sdk.ui.views.PinScreen
import com.scottyab.rootbeer.RootBeer
import com.scottyab.rootbeer.RootBeerNative
import com.scottyab.rootbeer.util.QLog
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.tasks.TaskExecutors
import app.regions.RegionCodes
import config.TelemetryData
import databinding.MainBinding
import app.pin.ActionClickListener
import app.pin.ComponentClickListener
import app.pin.DebugOverlay
import app.pin.FragmentClickListener
import app.pin.LayoutClickListener
import app.pin.MultiClickListener
import app.pin.NotificationClickListener
import app.pin.PrefsDumpClickListener
import app.pin.SettingsClickListener
import app.pin.SpinnerItemListener
import device.DeviceHelper
import io.sentry.Sentry
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.NoSuchElementException
import java.util.Scanner
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.notifications.LocalNotification
import app.notifications.SessionManager
import model.CapturedAccount
import app.passwordmanager.AccountSaveCallback
import app.passwordmanager.AccountsLoadedCallback
import passwordmanager.AutoFillCloseListener
import passwordmanager.AutoFillEnableListener
import passwordmanager.AutoFillSkipListener
import app.passwordmanager.BiometryListenerForwarder
import app.passwordmanager.ClearCacheAction
import passwordmanager.ComponentLogoutListener
import app.passwordmanager.CreatePinStarter
import app.passwordmanager.CredentialSaver
import app.passwordmanager.CryptoKeysCallback
import app.passwordmanager.LoadCredentialsAction
import app.passwordmanager.MasterPasswordForwarder
import app.passwordmanager.NoOpAction
import app.passwordmanager.PinLockAction
import passwordmanager.PinLogoutListener
import passwordmanager.PinRequestListener
import app.passwordmanager.SafeClearAction
import app.passwordmanager.SafeIntAction
import app.passwordmanager.ScreenshotListenerForwarder
import passwordmanager.SettingsButtonListener
import sdkbinding.ComponentWithPinBinding
import app.support.AppInfo
import app.support.ClickListener
import app.support.ReviewPrompter
import app.support.UpdateSnackbarController
import app.webutil.ConsoleMessageClient
import app.webutil.LocaleHelper

class MainActivity : AppCompatActivity(),
    PasswordManagerComponentWithPin.PasswordManagerListener {
    /**
     * Built by hand in onCreate from the inflated layout; every other member reads it, so none may
     * run before onCreate has assigned it.
     */
    private lateinit var viewBinding: MainBinding

    private lateinit var inAppUpdate: UpdateSnackbarController

    /**
     * Registered in onCreate and used by scanQrCode; the result reaches whatever callback
     * qrScanCallback holds at that moment.
     */
    private lateinit var qrCodeScanLaunchResult: ActivityResultLauncher<Intent>
    /**
     * Holds the continuation of the scan in progress; each call to scanQrCode replaces it, and it
     * stays null until the first scan.
     */
    private var qrScanCallback: QrScanCallback? = null

    /**
     * Bridges an activity result into a suspended coroutine; a Continuation may be resumed only
     * once, so each instance serves a single scan.
     */
    class QrScanCallback(
        private val continuation: Continuation<String?>
    ) {
        fun onActivityResult(result: ActivityResult) {
            if (result.resultCode == Activity.RESULT_OK) {
                // An OK result with no data resumes with null, which scanQrCode turns into an
                // empty string.
                continuation.resume(result.data?.dataString)
            } else {
                // Any other result code, such as a cancelled scan, makes scanQrCode throw this
                // exception to its caller.
                continuation.resumeWithException(Exception("QR Scanner exception"))
            }
        }
    }

    /** Scope for coroutines tied to this activity; cancelled in onDestroy. */
    private val scope = MainScope()

    /**
     * Applies an intent's extras and data to the pin component; later steps can override the URL
     * set by earlier ones, so the last matching source wins.
     */
    private fun handleIntent(intent: Intent) {
        val autoFillLogin = intent.getBooleanExtra("AUTO_FILL_LOGIN", false)
        val handleLogout = intent.getBooleanExtra("HANDLE_LOGOUT", false)
        val redirectUrl = intent.getStringExtra("redirectUrl")
        val accountUrl = intent.getStringExtra("accountUrl")
        val accountUsername = intent.getStringExtra("username")
        val accountPassword = intent.getStringExtra("password")
        // When the intent has no data this is the text "null", so the SSO prefix check below fails
        // unless the redirect URL starts with that text.
        val intentUrl = "${intent.data}"
        viewBinding.pin.setUrlFromIntent(redirectUrl)
        viewBinding.pin.loginFromAutoFill = autoFillLogin
        val ssoRedirectUrl = viewBinding.pin.getSsoRedirectUrl()
        // Completes a pending SSO login: the suspended continuation gets the full redirect URL.
        // Both fields are then cleared so that a later intent or onResume cannot resume the same
        // continuation a second time.
        if (ssoRedirectUrl != null && intentUrl.startsWith(ssoRedirectUrl)) {
            val continuationSSO = viewBinding.pin.getSsoContinuation()
            continuationSSO?.resume((intentUrl))
            viewBinding.pin.setSsoContinuation(null)
            viewBinding.pin.setSsoRedirectUrl(null)
        }
        if (handleLogout) viewBinding.pin.resetScreens()
        // A captured account needs both a password and a URL; a missing username becomes an empty
        // string.
        if (accountPassword != null && accountUrl != null) {
            viewBinding.pin.setFromCaptureFlow(true)
            viewBinding.pin.capturedAccount = (
                CapturedAccount(
                    accountUsername ?: "",
                    accountPassword,
                    accountUrl
                )
            )
            // Overrides the redirectUrl set above, so the capture flow opens the account details
            // page.
            viewBinding.pin.setUrlFromIntent("/account-details")
        }
        if (intent.data != null) {
            try {
                val path = "${intent.data}".split("//")[1]
                val route = path.split("?")[0]
                if (!ALLOWED_ROUTES.contains("/$route")) {
                    Log.v("INVALID_ROUTE", "${intent.data}")
                    // A route outside ALLOWED_ROUTES is only logged, and the URL stays as the
                    // earlier steps set it.
                    return
                }
                viewBinding.pin.setUrlFromIntent(path)
            } catch (e: Exception) {
                // A link with no "//" throws IndexOutOfBoundsException on the split. That
                // exception, like any other here, is logged and sent to Sentry when Sentry is
                // enabled, and the intent is otherwise ignored.
                when (e) {
                    is IOException,
                    is SecurityException,
                    is UnsupportedOperationException -> {

                        Log.e("Exception", e.message, e)
                        if (Sentry.isEnabled()) {
                            Sentry.captureException(e)
                        }
                    }
                    else -> {
                        Log.e("Exception", e.message, e)
                        if (Sentry.isEnabled()) {
                            Sentry.captureException(e)
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the capture flow by clearing its flag and finishing the activity with its task; outside
     * that flow this call only logs.
     */
    override fun onFlowComplete() {
        val pinComponent = viewBinding.pin
        if (pinComponent.fromCaptureFlow) {
            pinComponent.setFromCaptureFlow(false)
            finishAndRemoveTask()
        }
        Log.d("Logout", "Handle  Logout")
    }

    /**
     * Applies the saved app language before any resources load; an empty language keeps the device
     * locale.
     */
    override fun attachBaseContext(newBase: Context) {
        val lang = LocaleHelper.getLanguage(newBase)
        val context = if (lang.isEmpty()) newBase else LocaleHelper.setLocale(newBase, lang)
        super.attachBaseContext(context)
    }

    /**
     * Runs on the main thread, so the activity result cannot be delivered until this coroutine
     * suspends. The launch therefore happens before the callback is stored without losing the
     * result. A non-OK result throws, and a null result returns "".
     */
    override suspend fun scanQrCode(): String = withContext(Dispatchers.Main) {
        val qrScanIntent = Intent(
            /* packageContext = */this@MainActivity,
            /* cls = */QrCodeScannerActivity::class.java
        )
        qrCodeScanLaunchResult.launch(qrScanIntent)
        suspendCoroutine<String?> { continuation ->
            qrScanCallback = QrScanCallback(/* continuation = */continuation)
        }.orEmpty()
    }

    /**
     * Runs a chain of root checks and returns true at the first one that hits. A check that cannot
     * run, because a command fails or gives no output, counts as not found, and the next check
     * runs.
     */
    override fun isDeviceRooted(): Boolean {
        val checker = RootBeer(applicationContext)

        /**
         * Checking whether a known root management app is installed.
         */
        if (checker.detectRootManagementApps()) {
            return true
        }

        /**
         * Checking whether a known dangerous app is installed.
         */
        if (checker.detectPotentiallyDangerousApps()) {
            return true
        }

        /**
         * Checking for the su binary.
         */
        if (checker.checkForBinary("su")) {
            return true
        }

        /**
         * Checking system properties for insecure values.
         */
        val propsToCheck: MutableMap<String, String> = HashMap<String, String>()
        // getprop prints lines like "[ro.secure]: [0]". A line is flagged when it contains the key
        // and the bracketed bad value: "[ro.debuggable]: [1]" matches, while "[ro.debuggable]:
        // [0]" does not.
        propsToCheck["ro.debuggable"] = "1"
        propsToCheck["ro.secure"] = "0"
        var lines: Array<String>? = null
        try {
            val `is`: InputStream? = Runtime.getRuntime().exec("getprop").inputStream
            if (`is` != null) {
                // The "\A" delimiter makes next() return the whole output at once; empty output
                // throws NoSuchElementException, which leaves lines null and skips the check.
                lines = Scanner(`is`).useDelimiter("\\A").next().split("\n")
                    .dropLastWhile { it.isEmpty() }.toTypedArray()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: NoSuchElementException) {
            e.printStackTrace()
        }
        // The loops do not stop at the first match, so every matching property is logged before
        // the method returns.
        var propsFound = false
        if (lines != null) {
            for (line in lines) {
                for (key in propsToCheck.keys) {
                    if (line.contains(/* other = */key)) {
                        val value: String = propsToCheck[key]!!
                        val bracketValue = "[$value]"
                        if (line.contains(/* other = */bracketValue)) {
                            QLog.v(key + " = " + bracketValue + " detected!")
                            propsFound = true
                        }
                    }
                }
            }
        }
        if (propsFound) {
            return true
        }
        /** End check of system properties.  */

        /**
         * Check write permissions on system partitions.
         */
        var lines2: Array<String>? = null
        try {
            val `is`: InputStream? = Runtime.getRuntime().exec("mount").inputStream
            if (`is` != null) {
                lines2 = Scanner(`is`).useDelimiter("\\A").next().split("\n")
                    .dropLastWhile { it.isEmpty() }.toTypedArray()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: NoSuchElementException) {
            e.printStackTrace()
        }
        var mountLines = false
        if (lines2 != null) {
            // Mount output changed format after Android M. Newer lines look like "dev on /system
            // type ext4 (ro,seclabel)" and need 6 fields, with the path at 2 and the options at 5.
            // Older lines look like "dev /system ext4 ro,seclabel 0 0" and need 4 fields, with the
            // path at 1 and the options at 3.
            val sdkVersion = Build.VERSION.SDK_INT
            for (line in lines2) {
                val args = line.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
                if (sdkVersion <= Build.VERSION_CODES.M && args.size < 4 ||
                    sdkVersion > Build.VERSION_CODES.M && args.size < 6
                ) {
                    /**
                     * If we don't have enough options per line, skip this and log an error.
                     */
                    QLog.e("Error formatting mount line: $line")
                } else {
                    var mountPoint: String = ""
                    var mountOptions: String = ""

                    if (sdkVersion > Build.VERSION_CODES.M) {
                        mountPoint = args[2]
                        mountOptions = args[5]
                    } else {
                        mountPoint = args[1]
                        mountOptions = args[3]
                    }
                    val RW = "rw"
                    for (pathToCheck in PATHS_NOT_WRITABLE) {
                        // The mount point must equal a listed path, ignoring case; "/system/app"
                        // does not match "/system".
                        if (mountPoint.equals(pathToCheck, ignoreCase = true)) {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                // Strips the parentheses of the newer format, so "(rw,seclabel)"
                                // splits into "rw" and "seclabel".
                                mountOptions = mountOptions.replace("(", "").replace(")", "")
                            }
                            for (option: String in mountOptions.split(",".toRegex())) {
                                if (option.equals(RW, ignoreCase = true)) {
                                    QLog.v(
                                        pathToCheck + " path is mounted with rw permissions! " + line
                                    )
                                    mountLines = true
                                    // Leaves only the option loop; the remaining paths and mount
                                    // lines are still checked and logged.
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }
        if (mountLines) {
            return true
        }
        /** End check write permission on system partitions.  */

        /**
         * Check if Build.TAGS contain "test-keys".
         */
        if (Build.TAGS != null && Build.TAGS.contains(/* other = */"test-keys")) {
            return true
        }
        /** End check Build.TAGS.  */

        /**
         * Check if su is in command PATH.
         */
        var process: Process? = null
        var suIsInPath = false
        try {
            // Any line of output from "which su" means su is on the PATH. The process is destroyed
            // on both paths, and any Throwable counts as not found.
            process = Runtime.getRuntime().exec(arrayOf("which", "su"))
            val `in`: BufferedReader = BufferedReader(InputStreamReader(process.inputStream))
            suIsInPath = `in`.readLine() != null
            process.destroy()
        } catch (t: Throwable) {
            process?.destroy()
        }
        if (suIsInPath) {
            return true
        }
        /** End check su command PATH.  */

        /**
         * Native checks for root if library is loaded.
         */
        var foundNativeRoot = false
        if (RootBeerNative().wasNativeLibraryLoaded()) {
            try {
                // The library's su paths are not public: its own native check runs over them.
                foundNativeRoot = checker.checkForRootNative()
            } catch (e: UnsatisfiedLinkError) {
                // Native library not available; treat as not rooted.
            }
        } else {
            QLog.e("We could not load the native library to test for root")
        }
        // The Magisk binary check runs even when the native library could not be loaded.
        if (foundNativeRoot || checker.checkForMagiskBinary()) {
            return true
        }
        /** End native root and magisk check.  */
        return false
    }

    /**
     * Reads the same key that enableScreenshotListener writes; screenshots count as disabled until
     * a value has been stored.
     */
    override suspend fun isScreenshotEnabled(): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        return prefs.getBoolean("screenshotEnabled", false)
    }

    /**
     * Back never reaches the default handling that would close the activity; it is consumed by the
     * capture flow, by the pin screen, or by the web app.
     */
    override fun onBackPressed() {
        val pinComponent = viewBinding.pin
        if (pinComponent.fromCaptureFlow) {
            // Injects a style that shows the top navigation again. The fixed id keeps a single
            // copy: an existing element with that id is removed before the new one is appended.
            pinComponent.viewBinding.passwordManagerComponent.webView.evaluateJavascript(
                /* script = */"var style = document.createElement('style'); style.innerHTML = " +
                        "'.navigation-top-navbar-wrapper{ display: block; } " +
                        ".navigation-content{ height: reset; }'; " +
                        "style.id = 'android-navigation-disabler';" +
                        "if(!document.getElementById('android-navigation-disabler'))" +
                        "{document.head.appendChild(style);}else" +
                        "{document.head.removeChild" +
                        "(document.getElementById(\"android-navigation-disabler\"));" +
                        "document.head.appendChild(style);}",
                /* resultCallback = */null
            )
            pinComponent.viewBinding.passwordManagerComponent.navigate("/accounts")
            pinComponent.fromCaptureFlow = false
            pinComponent.capturedAccount = null
            pinComponent.mainActivity.finishAndRemoveTask()
        }
        // While the pin screen is visible, the re-enter step goes back to the first entry and
        // clears the digits. A dismissible pin screen is hidden and screen 2 is shown.
        if (pinComponent.viewBinding.pinScreen.visibility == View.VISIBLE) {
            if (pinComponent.viewBinding.pinScreen.screenType == PinScreen.ScreenType.REENTER) {
                pinComponent.viewBinding.pinScreen.showPreviousStep()
                pinComponent.viewBinding.pinScreen.clearPin()
                return
            }
            if (pinComponent.pinDismissible) {
                pinComponent.viewBinding.pinScreen.clearPin()
                pinComponent.viewBinding.pinScreen.hide()
                pinComponent.showScreen(2)
                return
            }
        }
        // All other back presses are left to the web app through this global function; the result
        // callback ignores the return value.
        pinComponent.viewBinding.passwordManagerComponent.getWebInterface().webView
            .evaluateJavascript("window.callWhenNativeBackButton()") { }
    }

    /**
     * Binds views by hand, sets up the component and the WebView, handles the launch intent, and
     * registers the QR launcher. The order matters: handleIntent needs the component set up, and
     * the launcher must be registered before the activity starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        inAppUpdate = UpdateSnackbarController(this, AppInfo(applicationContext))

        val view = layoutInflater.inflate(/* resource = */R.layout.main, /* root = */null, false)
        val layout = view as FrameLayout
        run {
            val id = R.id.password_manager_pin
            val pin: PasswordManagerComponentWithPin? =
                ViewBindings.findChildViewById(view, id)
            // A missing view fails at once with its resource name instead of failing later at its
            // first use.
            if (pin == null) {
                throw NullPointerException(
                    "Missing required view with ID: "
                            + view.getResources().getResourceName(id)
                )
            }
            viewBinding = MainBinding(
                /* layout = */layout, /* root = */layout, /* pin = */pin
            )
        }

        // Set screenshot listener for the first time.
        viewBinding.pin.enableScreenshotListener = { enable: Boolean ->
            val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            val editor = preferences.edit()
            editor.putBoolean("screenshotEnabled", enable)
            editor.commit()
            if (enable) {
                // commit() writes synchronously, so isScreenshotEnabled sees the new value at
                // once. FLAG_SECURE blocks screenshots and hides the window content in the recent
                // apps view.
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
            }
        }

        // Read from the shared preferences
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Applied before setContentView, so the first frame shown already follows the stored
        // preference.
        val screenshotsEnabled = preferences.getBoolean("screenshotEnabled", false)
        if (screenshotsEnabled) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }


        setContentView(viewBinding.layout)

        // Set up the password manager component and its pin screen.
        val pinComponent = viewBinding.pin
        val options = AppInfo(applicationContext)
        pinComponent.options = options
        pinComponent.mainActivity = this
        // The component's own layout is inflated with no parent and bound by hand, then attached
        // to the pin component near the end of onCreate.
        val componentView = LayoutInflater.from(pinComponent.context)
            .inflate(R.layout.password_manager_component_with_pin, null, false)
        val enableAutoFillView: EnableAutoFillView =
            ViewBindings.findChildViewById(componentView, R.id.enable_auto_fill_view)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + componentView.resources.getResourceName(R.id.enable_auto_fill_view)
                )
        val componentRoot = componentView as FrameLayout
        val passwordManagerComponent: PasswordManagerComponent =
            ViewBindings.findChildViewById(componentView, R.id.password_manager_component)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + componentView.resources.getResourceName(R.id.password_manager_component)
                )
        val pinScreen: PinScreen =
            ViewBindings.findChildViewById(componentView, R.id.pin_screen)
                ?: throw NullPointerException(
                    "Missing required view with ID: "
                            + componentView.resources.getResourceName(R.id.pin_screen)
                )
        pinComponent.viewBinding = ComponentWithPinBinding(
            componentRoot, enableAutoFillView, passwordManagerComponent, pinScreen
        )

        passwordManagerComponent.options = options
        val sessionManager = SessionManager(passwordManagerComponent.context.applicationContext)
        // The WebView is created in code and added as a child of the component; the web interface
        // wraps this same instance.
        passwordManagerComponent.webView = WebView(passwordManagerComponent.context)
        passwordManagerComponent.setWebInterface(
            WebViewInterface(passwordManagerComponent.webView, options)
        )
        passwordManagerComponent.deviceHelper = DeviceHelper(passwordManagerComponent.context)
        passwordManagerComponent.addView(passwordManagerComponent.webView)

        val webInterface = passwordManagerComponent.getWebInterface()
        webInterface.listener = pinComponent
        val webView = webInterface.webView
        // JavaScript and DOM storage are needed by the web app, while file and content URL access
        // stay off. LOAD_NO_CACHE makes every load bypass the HTTP cache.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.databaseEnabled = true
        webView.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false
        webView.settings.allowFileAccessFromFileURLs = false
        webView.settings.allowUniversalAccessFromFileURLs = false
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.webChromeClient = ConsoleMessageClient()
        val promiseResolver = webInterface.promiseBridge
        val resolverWebView = webInterface.webView
        promiseResolver.webView = resolverWebView
        // Exposes two objects to page scripts, as the globals NativePromiseResolver and Android;
        // the resolver is given the same WebView so that it can post results back.
        resolverWebView.addJavascriptInterface(promiseResolver, "NativePromiseResolver")
        webInterface.webView.addJavascriptInterface(webInterface, "Android")
        val messageDispatcher = webInterface.adapterGroup
        val handlers = arrayListOf(
            webInterface.cryptoAdapter,
            webInterface.iconCacheAdapter,
            webInterface.storageAdapter
        )
        val resultForwarder = ResultForwarder(webInterface)
        val errorForwarder = ErrorForwarder(webInterface)
        // The adapters are added first so that the loop below gives every one of them, including
        // any already in the list, the same resolve and reject forwarders.
        messageDispatcher.adapters.addAll(handlers)
        messageDispatcher.commandCallback = errorForwarder
        for (handler in messageDispatcher.adapters) {
            handler.resolveCallback = resultForwarder
            handler.rejectCallback = errorForwarder
        }
        // The web interface is also the WebViewClient, and it must be in place before loadUrl so
        // that the first page load goes through it.
        webInterface.webView.webViewClient = webInterface
        webInterface.webView.loadUrl("https://appassets.androidplatform.net/assets/webapp/index.html")

        // Maps each bridge event from the web app to its native action; the notification actions
        // share one SessionManager.
        passwordManagerComponent.getWebInterface().clientLogoutListener = ClearCacheAction(passwordManagerComponent)
        passwordManagerComponent.getWebInterface().screenshotStateListener = ScreenshotListenerForwarder(passwordManagerComponent)
        passwordManagerComponent.getWebInterface().enableBiometryListener = BiometryListenerForwarder(passwordManagerComponent)
        passwordManagerComponent.getWebInterface().changePinListener = MasterPasswordForwarder(passwordManagerComponent)
        passwordManagerComponent.getWebInterface().removeAllNotificationsListener = SafeClearAction(sessionManager, options)
        passwordManagerComponent.getWebInterface().removeNotificationListener = SafeIntAction(sessionManager, options)
        passwordManagerComponent.getWebInterface().accountsListener = AccountsLoadedCallback(passwordManagerComponent)
        passwordManagerComponent.getWebInterface().credentialsListener = CredentialSaver(passwordManagerComponent)
        passwordManagerComponent.getWebInterface().cryptoKeysListener = CryptoKeysCallback(passwordManagerComponent)
        passwordManagerComponent.getWebInterface().scheduleNotificationListener = AccountSaveCallback(sessionManager, options)

        pinComponent.viewBinding.passwordManagerComponent
            .enableScreenshotListener = pinComponent.enableScreenshotListener
        // The pin state is observed in the component's own scope, not in this activity's scope.
        pinComponent.scope.launch { pinComponent.observePinState() }
        // pinModule is created here; onPause later reads its username to decide whether the pause
        // time matters.
        pinComponent.pinModule = PinModule(pinComponent.context, pinComponent.options)
        pinComponent.viewBinding.passwordManagerComponent
            .enableBiometryListener = { pinComponent.enrollBiometry(it, true) }
        pinComponent.viewBinding.passwordManagerComponent
            .logoutListener = ComponentLogoutListener(pinComponent)
        pinComponent.viewBinding.passwordManagerComponent.pinRequestListener =
            PinRequestListener(pinComponent)
        // An indeterminate progress dialog that the user cannot cancel; the component keeps the
        // builder and shows the dialog when it needs to.
        val dialogBuilder = MaterialDialog.Builder(pinComponent.context)
        dialogBuilder.progress(true, 0)
        dialogBuilder.cancelable(false)
        pinComponent.progressDialogBuilder = dialogBuilder
        pinComponent.viewBinding.pinScreen.logoutListener = PinLogoutListener(pinComponent)
        pinComponent.viewBinding.pinScreen.setVerifyPinListener(LoadCredentialsAction(pinComponent))
        val pinScreenView = pinComponent.viewBinding.pinScreen
        pinScreenView.resetPinListener = PinLockAction(pinComponent)
        pinScreenView.logoClickListener = NoOpAction()
        pinComponent.viewBinding.pinScreen.setCreatePinListener(CreatePinStarter(pinComponent))
        pinComponent.viewBinding.pinScreen
            .settingsButtonListener = SettingsButtonListener(pinComponent)
        val componentBinding = pinComponent.viewBinding
        val autoFillView = componentBinding.enableAutoFill
        autoFillView.enableListener = AutoFillEnableListener(pinComponent)
        autoFillView.laterListener = AutoFillSkipListener(pinComponent)
        autoFillView.textListener = AutoFillCloseListener(pinComponent)
        val settingsPinScreen = componentBinding.pinScreen
        settingsPinScreen.setSettingsVisibility(pinComponent.options.isSettingsVisible())
        // The component root is attached only after all of its listeners are set.
        pinComponent.addView(pinComponent.viewBinding.root)
        // The debug overlay is built only when the options enable it; its region spinner lists
        // RegionCodes.codes.
        if (pinComponent.options.isDebugOverlayEnabled()) {
            val debugOverlay = DebugOverlay(pinComponent.context)
            val component = pinComponent.viewBinding.passwordManagerComponent
            val debugOptions = pinComponent.options
            debugOverlay.pwmComponent = component
            val adapter = ArrayAdapter(
                debugOverlay.context,
                android.R.layout.simple_spinner_item,
                RegionCodes.codes
            )
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            debugOverlay.viewBinding.optionSpinner.adapter = adapter
            debugOverlay.viewBinding.optionSpinner.onItemSelectedListener =
                SpinnerItemListener(debugOverlay)
            debugOverlay.viewBinding.componentActionButton.setOnClickListener(ClickListener(component, 3))
            debugOverlay.viewBinding.fragmentButton.setOnClickListener(FragmentClickListener(debugOverlay, 0))
            debugOverlay.viewBinding.componentButton.setOnClickListener(ComponentClickListener(component, 0))
            debugOverlay.viewBinding.settingsButton.setOnClickListener(PrefsDumpClickListener(debugOverlay, debugOptions))
            debugOverlay.viewBinding.actionButton.setOnClickListener(FragmentClickListener(debugOverlay, 2))
            debugOverlay.viewBinding.layoutButton.setOnClickListener(LayoutClickListener(component, 0))
            debugOverlay.viewBinding.multiButton.setOnClickListener(MultiClickListener(component, 1))
            debugOverlay.viewBinding.prefsDumpButton.setOnClickListener(SettingsClickListener(debugOverlay, 2))
            debugOverlay.viewBinding.overlayActionButton.setOnClickListener(ClickListener(debugOverlay, 4))
            debugOverlay.viewBinding.runActionButton.setOnClickListener(ActionClickListener(debugOverlay, 0))
            debugOverlay.viewBinding.overlayLayoutButton.setOnClickListener(SettingsClickListener(debugOverlay, 0))
            debugOverlay.viewBinding.overlayMultiButton.setOnClickListener(MultiClickListener(debugOverlay, 0))
            debugOverlay.viewBinding.prefsButton.setOnClickListener(FragmentClickListener(debugOverlay, 1))
            debugOverlay.viewBinding.rootMockButton.setOnClickListener(SettingsClickListener(debugOverlay, 1))
            // A fixed notification that the notification button sends, carrying the "/settings"
            // path.
            val notification = LocalNotification("Title", "Content", 0L, "/settings")
            debugOverlay.viewBinding.notificationButton.setOnClickListener(
                NotificationClickListener(debugOverlay, notification, debugOptions)
            )
            debugOverlay.updateViews()
            debugOverlay.viewBinding.lastActionButton.setOnClickListener(ActionClickListener(debugOverlay, 1))
            debugOverlay.viewBinding.closeButton.setOnClickListener(ClickListener(pinComponent, 1))
            pinComponent.addView(debugOverlay)
        }

        // handleIntent runs only after the component is fully set up, since it writes the URL, the
        // screens, and the capture state.
        viewBinding.pin.setActivityResultHandler(this)
        val intent: Intent = getIntent()
        handleIntent(/* intent = */intent)

        // The callback ignores results when no scan is pending, that is, when qrScanCallback is
        // null.
        qrCodeScanLaunchResult =
            registerForActivityResult(
                /* contract = */ActivityResultContracts.StartActivityForResult(),
                /* callback = */ActivityResultCallback { result ->
                    qrScanCallback?.onActivityResult(result)
                })

        // Set last, so component callbacks such as onFlowComplete and onSsoStarted reach this
        // activity only once setup is finished.
        viewBinding.pin.listener = this
    }

    /**
     * When the component flags itself as recreated, the WebView is kept and the flag is reset;
     * otherwise the WebView is removed and destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        val pinComponent = viewBinding.pin
        if (pinComponent.recreated) {
            pinComponent.recreated = false
        } else {
            val component = pinComponent.viewBinding.passwordManagerComponent
            component.removeAllViews()
            component.webView.destroy()
        }

        // MainScope always carries a Job, so the exception cannot occur. Cancelling it stops
        // pending work such as scanQrCode and the telemetry request in onSsoStarted.
        val job = scope.coroutineContext[Job]
            ?: throw IllegalStateException(
                "Scope cannot be cancelled because it does not have a job: $scope"
            )
        job.cancel(/* cause = */null)
        inAppUpdate.updateManager.unregisterListener(inAppUpdate)
    }

    /**
     * setIntent is not called, so getIntent() keeps returning the launch intent; only handleIntent
     * sees the new one.
     */
    override fun onNewIntent(intent: Intent) {
        handleIntent(intent)
        super.onNewIntent(intent)
    }

    /**
     * Switches to screen 1 on leaving, unless screen 3 is already showing.
     */
    override fun onPause() {
        super.onPause()
        val pinComponent = viewBinding.pin
        if (pinComponent.currentScreen != 3) {
            pinComponent.showScreen(1)
        }

        // Remember when the app was paused so the pin can be requested on resume.
        pinComponent.pauseTime = if (pinComponent.pinModule.username() != null) {
            System.currentTimeMillis()
        } else {
            0L
        }
    }

    /**
     * The action bar is hidden because the component draws its own navigation.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.hide()
        }
    }

    /**
     * onNewIntent runs before onResume, so an SSO redirect has already resumed and cleared the
     * continuation. A continuation still pending here means the user came back without a redirect,
     * and the SSO call fails with "canceled".
     */
    override fun onResume() {
        super.onResume()
        try {
            if (viewBinding.pin.getSsoContinuation() != null) {
                val continuationSSO = viewBinding.pin.getSsoContinuation()
                continuationSSO?.resumeWithException(Exception("canceled"))
                viewBinding.pin.setSsoContinuation(null)
                viewBinding.pin.setSsoRedirectUrl(null)
            }
            // Two separate update-info requests: success registers the snackbar controller as a
            // listener, and failure unregisters it.
            inAppUpdate.updateManager.getAppUpdateInfo()
                .addOnSuccessListener(TaskExecutors.MAIN_THREAD) { inAppUpdate.updateManager.registerListener(inAppUpdate) }
            inAppUpdate.updateManager.getAppUpdateInfo()
                .addOnFailureListener(TaskExecutors.MAIN_THREAD) { inAppUpdate.updateManager.unregisterListener(inAppUpdate) }

            ReviewPrompter.maybeRequestReview(this)
        } catch (e: Exception) {
            when (e) {
                is IOException,
                is SecurityException,
                is UnsupportedOperationException -> {

                    Log.e("Exception", e.message, e)
                    if (Sentry.isEnabled()) {
                        Sentry.captureException(e)
                    }
                }
                else -> {
                    Log.e("Exception", e.message, e)
                    if (Sentry.isEnabled()) {
                        Sentry.captureException(e)
                    }
                }
            }
        }

        // The pause time is set when the app is left; after the timeout the pin is requested again.
        val pinComponent = viewBinding.pin
        val resumeTime = pinComponent.pauseTime
        // For example, with a timeout of 60000 and a pause at 1000000, a resume at 1060001 locks
        // the component. A pause time of 0 never locks here.
        val timeoutTime = resumeTime + PasswordManagerComponentWithPin.LOCK_TIMEOUT_MILLIS
        if (resumeTime > 0L && System.currentTimeMillis() > timeoutTime) {
            // Lock the app once the timeout has passed
            pinComponent.lock()
            pinComponent.showScreen(3)
        } else if (!pinComponent.unlocked) {
            pinComponent.requestPin()
        } else {
            pinComponent.showScreen(2)
            // Reload the password list
            pinComponent.viewBinding.passwordManagerComponent.reload()
            pinComponent.scope.launch { pinComponent.refreshAfterResume() }
        }
    }

    /**
     * Runs in the activity scope, so onDestroy cancels it. The page's telemetry is fetched through
     * evaluateJavascript, and EnvironmentValueCallback resumes the coroutine with the parsed data.
     */
    override fun onSsoStarted() {
        scope.launch {
            val pinComponent = viewBinding.pin
            val webInterface = pinComponent.viewBinding.passwordManagerComponent.getWebInterface()
            val telemetry = suspendCoroutine<TelemetryData> { continuation ->
                webInterface.webView.evaluateJavascript(
                    "window.getTelemetryData()",
                    EnvironmentValueCallback(continuation)
                )
            }

            // Tags attached to later Sentry events; apiVersion is converted to text because tag
            // values are strings.
            Sentry.setTag("webViewBranch", telemetry.branch)
            Sentry.setTag("webViewEnvironment", telemetry.environment)
            Sentry.setTag("webViewVersion", telemetry.version)
            Sentry.setTag("apiVersion", telemetry.apiVersion.toString())
        }
    }

    companion object {
        /**
         * The only deep link routes that handleIntent passes to the component, compared with a
         * leading slash.
         */
        private val ALLOWED_ROUTES = listOf("/login", "/register")

        /** RootBeer's system paths that must not be mounted rw (its Const keeps the list package-private). */
        private val PATHS_NOT_WRITABLE =
            arrayOf("/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin", "/etc")
    }
}
