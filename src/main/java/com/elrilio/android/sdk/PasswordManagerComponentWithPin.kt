/*
 * Hosts three stacked views (the password manager web view, a PIN screen and an enable-autofill
 * view) and shows exactly one of them through showScreen, recording the choice in screenState and
 * unlocked. showPinOrLogin chooses between the PIN screen and the password manager from whether
 * pinModule holds a username, and may start a biometric unlock. A successful PIN or biometric
 * unlock ends in LoadAppWithCredentialsCoroutine. enrollBiometry stores a secret encrypted under a
 * biometric-gated cipher in the cryptor preferences, and unlockWithBiometry later decrypts it. The
 * Listener overrides answer the web bridge: settings kept in shared preferences, clipboard, file
 * export, SSO through a Custom Tab that suspends on ssoContinuation, and locale changes. The
 * lateinit fields are read without checks, so they must be assigned before these methods run.
 */
package com.elrilio.android.sdk

import android.app.KeyguardManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.Settings
import android.util.AttributeSet
import android.util.Base64
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import app.pin.PinModule
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import autofill.AutofillSettings
import biometry.BiometryCallback
import app.core.AutofillOptions
import bridge.Listener
import com.google.android.material.snackbar.Snackbar
import com.elrilio.android.sdk.ui.views.PinScreen
import cryptor.CryptorPrefs
import sdkbinding.ComponentWithPinBinding
import app.pin.FingerprintDialogFragment
import app.webutil.ActivityLauncherHelper
import helpers.ClipboardGuard
import app.webutil.DeviceSecurity
import app.webutil.FileChooserClient
import app.webutil.FileChooserHelper
import app.webutil.LocaleHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.CapturedAccount
import app.model.Credentials
import model.DownloadedFile
import models.MobileSettings
import androidx.preference.PreferenceManager
import com.afollestad.materialdialogs.MaterialDialog
import security.BiometryKeyCleaner
import android.content.SharedPreferences
import app.bridge.captureException
import app.passwordmanager.LoadAppWithCredentialsCoroutine
import app.passwordmanager.VerifyPinScreenCoroutine
import app.passwordmanager.openUrlFromNotification
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import java.nio.charset.Charset
import java.security.KeyStore
import java.security.UnrecoverableKeyException
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject

class PasswordManagerComponentWithPin(
  context: Context,
  attrs: AttributeSet?
) : FrameLayout(context, attrs, 0), Listener {

  /**
   * The SCREEN_ values are the only ones showScreen acts on; any other int changes no view and
   * leaves screenState as it was.
   */
  companion object {
    const val DEFAULT_FLAG = 0

    /**
     * Five minutes, which is 300000 ms.
     */
    val LOCK_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(5)

    private const val SCREEN_IDLE = 1
    private const val SCREEN_PASSWORD_MANAGER = 2
    private const val SCREEN_PIN = 3
    private const val SCREEN_SETUP = 4
  }

  /**
   * MainScope runs on the main dispatcher with a supervisor job, so callbacks that launch here
   * touch views on the UI thread, and one failed launch does not cancel the others.
   */
  val coroutineScope = MainScope()

  lateinit var pinModule: PinModule
  lateinit var viewBinding: ComponentWithPinBinding
  lateinit var options: AutofillOptions
  lateinit var listener: PasswordManagerListener
  lateinit var mainActivity: FragmentActivity
  lateinit var activityResultHandlers: ActivityLauncherHelper
  lateinit var progressDialogBuilder: MaterialDialog.Builder

  /**
   * Handed out once: consumeCapturedAccount returns it and sets it back to null.
   */
  var capturedAccount: CapturedAccount? = null
  /**
   * Null means no dialog is showing; showProgressDialog builds one only while this is null, and
   * dismissProgressDialog nulls it again.
   */
  var progressDialog: MaterialDialog? = null
  var biometricDialog: FingerprintDialogFragment? = null
  /**
   * Set to true by onPinSetupStarted and to false by onAccountCaptured; while true, showPinOrLogin
   * goes straight to the password manager even if a username is stored.
   */
  var skipPinPrompt: Boolean = false
  /**
   * Read once by onPinFlowFinished, which resets it before taking the branch it selects.
   */
  var returnToPinScreen: Boolean = false
  /**
   * When true, onPinFlowFinished clears it and finishes mainActivity after the autofill check.
   */
  var loginFromAutoFill = false

  internal var urlFromIntent: String? = null
  var usernameFromIntent: String? = null
  /**
   * Holds one of the SCREEN_ constants and is written only inside showScreen.
   */
  var screenState = SCREEN_IDLE
  var enableScreenshotListener: ((Boolean) -> Unit)? = null
  var recreated: Boolean = false
  internal var fromCaptureFlow: Boolean = false

  /**
   * Also reachable as pauseTime through property delegation, so both names read and write this one
   * field.
   */
  var lastActiveTimestamp: Long = 0
  private var ssoInProgress: Boolean = false
  /**
   * True for two seconds after the first back press; a second press in that window finishes the
   * activity.
   */
  private var exitWarningShown = false

  /**
   * The redirect URL with its scheme rewritten by authenticateWithSSOWindow.
   */
  internal var ssoRedirectUrl: String? = null
  /**
   * The continuation authenticateWithSSOWindow suspends on; the string it is resumed with becomes
   * that method's return value, and a new call overwrites any earlier one.
   */
  internal var ssoContinuation: Continuation<String>? = null

  fun setUrlFromIntent(url: String?) { urlFromIntent = url }
  fun setFromCaptureFlow(active: Boolean) { fromCaptureFlow = active }
  fun getSsoRedirectUrl(): String? = ssoRedirectUrl
  fun setSsoRedirectUrl(url: String?) { ssoRedirectUrl = url }
  fun getSsoContinuation(): Continuation<String>? = ssoContinuation
  fun setSsoContinuation(continuation: Continuation<String>?) { ssoContinuation = continuation }

  /**
   * True once the password manager is shown past the PIN check (after an unlock, or because no
   * PIN profile exists); false while the PIN must be entered.
   */
  var unlocked: Boolean = false

  /**
   * The PIN screen may be closed with back only while the app is unlocked, i.e. when it guards
   * nothing (e.g. the offer to create a PIN).
   */
  val pinDismissible: Boolean
    get() = unlocked

  /** Names MainActivity and the PIN coroutines use for the members above and below. */
  var pauseTime: Long by this::lastActiveTimestamp
  val scope get() = coroutineScope
  val currentScreen get() = screenState
  fun requestPin() = showPinOrLogin()
  fun setupFingerprint(plainText: String, addBiometryForNextTime: Boolean) =
    enrollBiometry(plainText, addBiometryForNextTime)
  fun onFingerprintDialogCancelled() = onPinFlowFinished()
  /**
   * The coroutine object is invoked with coroutineScope as its argument and runs in the caller's
   * suspension.
   */
  suspend fun loadAppWithCredentials(credentials: Credentials) =
    LoadAppWithCredentialsCoroutine(this, credentials)(coroutineScope)

  /**
   * Each call builds a new ActivityLauncherHelper whose callback shows the password manager, and
   * installs a new FileChooserClient, which replaces any earlier chrome client on the web view.
   */
  fun setActivityResultHandler(activity: FragmentActivity) {
    val activityResultHandlers =
      ActivityLauncherHelper(activity, options.errorReporter()).apply {
        callback = {
          showScreen(SCREEN_PASSWORD_MANAGER)
        }
      }
    this.activityResultHandlers = activityResultHandlers
    val fileChooserHelper = FileChooserHelper(activity)
    viewBinding.passwordManager.webView.webChromeClient =
      FileChooserClient(fileChooserHelper)
  }

  /**
   * Same as the activity overload, but both helpers are built from a fragment.
   */
  fun setActivityResultHandler(fragment: Fragment) {
    val activityResultHandlers =
      ActivityLauncherHelper(fragment, options.errorReporter()).apply {
        callback = {
          showScreen(SCREEN_PASSWORD_MANAGER)
        }
      }
    this.activityResultHandlers = activityResultHandlers
    val fileChooserHelper = FileChooserHelper(fragment)
    viewBinding.passwordManager.webView.webChromeClient =
      FileChooserClient(fileChooserHelper)
  }

  /**
   * Returns at API 23 and below, so it runs only on API 24 and up. When addBiometryForNextTime is
   * true, the flow ends back on the password manager; when it is false, the flow ends through
   * onPinFlowFinished. plainText is the secret that gets encrypted.
   */
  fun enrollBiometry(plainText: String, addBiometryForNextTime: Boolean) {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) return
    // Set only after showEncryptPrompt returns without throwing; the finally block uses it to tell
    // whether a prompt's callbacks will end the flow.
    var promptShown = false
    try {
      val bioCallback = object : BiometryCallback {
        override fun onError(errCode: Int, errString: CharSequence) {
          // Negative button, user cancel and lockout return before the cleanup below, so for these
          // errors the dialogs and the screen stay as they are.
          when (errCode) {
            BiometricPrompt.ERROR_NEGATIVE_BUTTON -> return
            BiometricPrompt.ERROR_USER_CANCELED -> return
            BiometricPrompt.ERROR_LOCKOUT -> return

            else -> {
              options.errorReporter()
                .captureMessage("Biometry error: $errString")
            }
          }
          if (addBiometryForNextTime) {
            viewBinding.passwordManager.onResume()
            dismissBiometricDialog()
            dismissProgressDialog()
            showScreen(SCREEN_PASSWORD_MANAGER)
          }
        }

        override fun onSuccess(result: BiometricPrompt.AuthenticationResult) {
          // If the result carries no crypto object or no cipher, nothing is stored and no screen
          // changes.
          result.cryptoObject?.cipher?.also { cipher ->
            encryptVault(context, plainText, cipher)
            if (addBiometryForNextTime) {
              viewBinding.passwordManager.onResume()
              dismissBiometricDialog()
              dismissProgressDialog()
              showScreen(SCREEN_PASSWORD_MANAGER)
            } else {
              onPinFlowFinished()
              dismissBiometricDialog()
            }
          }
        }
      }
      CryptorPrefs.showEncryptPrompt(mainActivity, bioCallback)
      promptShown = true
    } catch (e: UnrecoverableKeyException) {
      clearBiometryKey()
      BiometryKeyCleaner.onKeyRemoved(context)
    } catch (e: Exception) {
      options.errorReporter().captureException(e)
      Toast.makeText(context, R.string.biometry_encrypt_failed, Toast.LENGTH_LONG).show()
    } finally {
      // When the prompt could not be shown; once shown, its callbacks end the flow.
      if (!promptShown) {
        dismissBiometricDialog()
        onPinFlowFinished()
        dismissProgressDialog()
        showScreen(SCREEN_PASSWORD_MANAGER)
      }
    }
  }

  /**
   * Encrypts the UTF-8 bytes of plainText with the authenticated cipher and reads its IV after
   * doFinal. Both values are Base64-encoded without line breaks and stored as one JSON object with
   * "ct" and "iv" fields. The entry goes under the fixed preference key in the store named by
   * cryptorPrefsName(). showPinOrLogin and getMobileSettings read the same key, and
   * clearBiometryKey removes it.
   */
  private fun encryptVault(context: Context, plainText: String, cipher: Cipher) {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) return

    val prefStore = options.cryptorPrefsName()

    val encryptedBytes = cipher.doFinal(plainText.toByteArray(Charset.forName("UTF-8")))
    val iv = cipher.iv

    val b64 = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
    val b64iv = Base64.encodeToString(iv, Base64.NO_WRAP)
    val json = JSONObject()
    json.putOpt("ct", b64)
    json.putOpt("iv", b64iv)

    CryptorPrefs.putString(
      context, "7f8ba60e-45ab-11ee-baa6-00155d42ff8b", // prefKey
      json.toString(), prefStore
    )
  }

  /**
   * Does nothing at API 23 and below, or when no encrypted value is stored. On success, the
   * decrypted ciphertext becomes the password, and pinModule.username() becomes the user. The pair
   * is passed to LoadAppWithCredentialsCoroutine.
   */
  fun unlockWithBiometry() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) return
    val context = this.context
    val prefStore = options.cryptorPrefsName()
    val encryptedPin =
      CryptorPrefs.readEncryptedValue(context, prefStore)
        ?: return

    val bioCallback = object : BiometryCallback {
      override fun onSuccess(result: BiometricPrompt.AuthenticationResult) {
        result.cryptoObject?.cipher?.also { cipher ->
          val pin = pinModule.username()
          val password = String(cipher.doFinal(encryptedPin.ciphertext), Charset.forName("UTF-8"))
          // Throws if pinModule.username() returns null at this point.
          val credentials = Credentials(pin!!, password)
          coroutineScope.launch {
            LoadAppWithCredentialsCoroutine(this@PasswordManagerComponentWithPin, credentials)(this)
          }
        }
      }

      override fun onError(errCode: Int, errString: CharSequence) {
        when (errCode) {
          BiometricPrompt.ERROR_USER_CANCELED -> return
          // The device no longer has enrolled biometrics, so the stored key is dropped and the PIN
          // screen stops offering biometry.
          BiometricPrompt.ERROR_NO_BIOMETRICS -> {
            clearBiometryKey()
            viewBinding.pinScreen.biometryEnabled = false
            BiometryKeyCleaner.onKeyRemoved(context)
            return
          }
          BiometricPrompt.ERROR_NEGATIVE_BUTTON -> return
          else -> options.errorReporter()
            .captureMessage("Biometry exception code: $errCode - $errString")
        }
      }
    }

    try {
      // The same key failure as during enrollment clears the key; any other exception is only
      // reported, and the PIN screen stays up for manual entry.
      CryptorPrefs.showDecryptPrompt(mainActivity, encryptedPin, bioCallback)
    } catch (e: UnrecoverableKeyException) {
      clearBiometryKey()
      BiometryKeyCleaner.onKeyRemoved(context)
    } catch (e: Exception) {
      options.errorReporter().captureException(e)
    }
  }

  /**
   * When no dialog is showing, this only sets the field to null again.
   */
  fun dismissBiometricDialog() {
    biometricDialog?.dismiss()
    biometricDialog = null
  }

  fun dismissProgressDialog() {
    progressDialog?.dismiss()
    progressDialog = null
  }

  /**
   * When returnToPinScreen is set, it takes that one branch and skips the autofill check.
   * Otherwise it routes through checkAutofillSetup, which shows either the setup view or the
   * password manager.
   */
  fun onPinFlowFinished() {
    if (returnToPinScreen) {
      returnToPinScreen = false
      returnToPinScreenState()
    } else {
      checkAutofillSetup()
      dismissBiometricDialog()
      if (loginFromAutoFill) {
        loginFromAutoFill = false
        mainActivity.finish()
      }
    }
  }

  /**
   * Shows the password manager and resumes its web view; it does not show the PIN screen.
   */
  fun returnToPinScreenState() {
    showScreen(SCREEN_PASSWORD_MANAGER)
    viewBinding.passwordManager.onResume()
  }

  /**
   * Runs only at API 23 and up. commit() removes the encrypted value synchronously before the
   * keystore is touched. Any exception, including one rethrown from getKey, is caught at the end
   * and reported.
   */
  fun clearBiometryKey() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      try {
        // Remove the encrypted pin
        val context = context
        val prefStore = options.cryptorPrefsName()
        CryptorPrefs.getPreferences(context, prefStore)
          .edit()
          .remove("7f8ba60e-45ab-11ee-baa6-00155d42ff8b")
          .commit()

        val androidKeyStore = "AndroidKeyStore"

        KeyStore.getInstance(androidKeyStore).run {
          // The AndroidKeyStore needs load(null) before any entry can be read or deleted.
          load(null)
          try {
            getKey("BiometryKey", null)
          } catch (e: UnrecoverableKeyException) {
            deleteEntry("BiometryKey")
          } catch (e: Exception) {
            throw e
          } finally {
            // The finally block runs whether getKey succeeds or throws, so the "BiometryKey" entry
            // is deleted on every path that reaches getKey.
            deleteEntry("BiometryKey")
          }
        }
      } catch (e: Exception) {
        options.errorReporter()
          .captureException(e)
      }
    }
  }

  /**
   * Each step runs synchronously on the calling thread: it resets the PIN attempt counter, logs
   * out of the web view, hides the PIN screen and lands on the password manager.
   */
  fun resetScreens() {
    showProgressDialog()
    viewBinding.pinScreen.resetAttemptCount()
    viewBinding.passwordManager.logout()
    viewBinding.pinScreen.hide()
    showScreen(SCREEN_PASSWORD_MANAGER)
    dismissProgressDialog()
  }

  fun showProgressDialog() {
    if (progressDialog == null) {
      val builder = progressDialogBuilder
      // The shared builder gets its content set again on each call before a new dialog is shown
      // from it.
      builder.content(R.string.elrilio_loading)
      progressDialog = builder.show()
    }
  }

  /**
   * Returns at once while the PIN screen is visible, so repeated calls neither rebuild it nor
   * start a second biometric prompt.
   */
  fun showPinOrLogin() {
    if (viewBinding.pinScreen.visibility == View.VISIBLE) return
    // Without a stored profile, or while PIN setup runs, show the password manager
    val pin = pinModule.username()
    if (pin == null || skipPinPrompt) {
      showScreen(SCREEN_PASSWORD_MANAGER)
      dismissProgressDialog()
    } else {
      unlocked = false
      showScreen(SCREEN_PIN)
      val context = context
      val prefStore = options.cryptorPrefsName()
      // keyExists and savedPin read the same key from the same store, so they always agree.
      val keyExists =
        CryptorPrefs.getString(context, "7f8ba60e-45ab-11ee-baa6-00155d42ff8b", prefStore) != null
      val biometryHardwareAvailable =
        BiometricManager.from(context)
          .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
          BiometricManager.BIOMETRIC_SUCCESS
      val key = options.cryptorPrefsName()
      val savedPin =
        CryptorPrefs.getString(context, "7f8ba60e-45ab-11ee-baa6-00155d42ff8b", key)
      val encryptedPinSaved = savedPin != null
      // For example, strong biometry reports BIOMETRIC_SUCCESS and a value is stored: the PIN
      // screen offers biometry and the prompt starts. If the report is NONE_ENROLLED and a value
      // is stored: biometry is off and the key is cleared.
      val biometryEnabled = biometryHardwareAvailable && encryptedPinSaved
      viewBinding.pinScreen.show(PinScreen.ScreenType.VERIFY, Credentials(pin, ""), biometryEnabled)
      if (!biometryHardwareAvailable && encryptedPinSaved) {
        clearBiometryKey()
        BiometryKeyCleaner.onKeyRemoved(context)
      }
      if (keyExists) unlockWithBiometry()
      dismissProgressDialog()
    }
  }

  /**
   * Locks the app (after the lock timeout): the stored profile must be unlocked again with the PIN
   * or biometry before the password manager shows.
   */
  fun lock() {
    unlocked = false
    // unlocked is set to false even when showPinOrLogin returns early because the PIN screen is
    // already visible.
    showPinOrLogin()
  }

  /**
   * Follows the PIN profile in the cryptor store until this view leaves its window (or the scope
   * is cancelled): while no profile is stored (none created yet, or removed by a logout) there is
   * nothing to unlock.
   */
  suspend fun observePinState() {
    // Listens to every change in the cryptor store, but it only ever sets unlocked to true, when
    // no username remains; it never sets it back to false.
    val prefs = CryptorPrefs.getPreferences(context, options.cryptorPrefsName())
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
      if (pinModule.username() == null) unlocked = true
    }
    if (pinModule.username() == null) unlocked = true
    prefs.registerOnSharedPreferenceChangeListener(listener)
    try {
      // Suspends until the view is detached from its window. Detaching resumes the coroutine, and
      // cancelling it removes the attach listener; in both cases the finally block unregisters the
      // preference listener.
      suspendCancellableCoroutine<Unit> { continuation ->
        val detachListener = object : View.OnAttachStateChangeListener {
          override fun onViewAttachedToWindow(view: View) {}
          override fun onViewDetachedFromWindow(view: View) {
            removeOnAttachStateChangeListener(this)
            continuation.resume(Unit)
          }
        }
        addOnAttachStateChangeListener(detachListener)
        continuation.invokeOnCancellation { removeOnAttachStateChangeListener(detachListener) }
      }
    } finally {
      prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
  }

  /**
   * After a resume within the lock timeout: opens a URL a notification brought, or asks for the
   * PIN (or the login) again when the web session has ended.
   */
  suspend fun refreshAfterResume() {
    VerifyPinScreenCoroutine(this)(coroutineScope)
  }

  /**
   * Autofill services exist from API 26 (O), so older devices always get the password manager.
   * From O up, the setup view is shown only when autofill is wanted and no service is set. For
   * example, wanted=true and set=false shows the setup view; every other combination shows the
   * password manager.
   */
  fun checkAutofillSetup() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      showScreen(SCREEN_PASSWORD_MANAGER)
      return
    }
    // show the setup screen while autofill is wanted but not set up yet
    val wantsAutofillSet = AutofillSettings.isAutofillWanted(context)
    val autofillIsSet = AutofillSettings.isAutofillServiceSet(context)
    if (wantsAutofillSet && !autofillIsSet) {
      showScreen(SCREEN_SETUP)
    } else {
      showScreen(SCREEN_PASSWORD_MANAGER)
    }
  }

  /**
   * Shows one of the managed screens and hides the others.
   */
  fun showScreen(screenType: Int) {
    when (screenType) {
      SCREEN_IDLE -> {
        screenState = SCREEN_IDLE
        viewBinding.pinScreen.visibility = View.GONE
        viewBinding.enableAutoFill.visibility = View.GONE
        viewBinding.passwordManager.visibility = View.GONE
      }
      SCREEN_PASSWORD_MANAGER -> {
        screenState = SCREEN_PASSWORD_MANAGER
        unlocked = true
        viewBinding.pinScreen.visibility = View.GONE
        viewBinding.enableAutoFill.visibility = View.GONE
        viewBinding.passwordManager.visibility = View.VISIBLE
      }
      SCREEN_PIN -> {
        screenState = SCREEN_PIN
        viewBinding.pinScreen.visibility = View.VISIBLE
        viewBinding.enableAutoFill.visibility = View.GONE
        viewBinding.passwordManager.visibility = View.GONE
      }
      SCREEN_SETUP -> {
        screenState = SCREEN_SETUP
        unlocked = true
        // The setup state is the enable-autofill view.
        viewBinding.enableAutoFill.visibility = View.VISIBLE
        viewBinding.pinScreen.visibility = View.GONE
        viewBinding.passwordManager.visibility = View.GONE
      }
    }
  }

  /**
   * The !! makes a null id throw; the snackbar text is recolored red through the Material
   * snackbar_text view.
   */
  fun showSnackbar(messageResourceId: Int?) {
    val passwordManager: View = viewBinding.passwordManager
    val snackbar = Snackbar.make(
      passwordManager,
      passwordManager.resources.getText(messageResourceId!!),
      Snackbar.LENGTH_SHORT
    )
    val snackbarView = snackbar.view
    (snackbarView.findViewById(R.id.snackbar_text) as TextView).setTextColor(Color.RED)
    snackbar.show()
  }

  /**
   * Calls the host listener on the IO dispatcher, so a blocking scanner does not hold the main
   * thread.
   */
  override suspend fun scanQrCode(): String = withContext(Dispatchers.IO) {
    listener.scanQrCode()
  }

  /**
   * commit() writes synchronously; getMobileSettings reads this flag and treats a missing value as
   * true.
   */
  override fun disableAutoCapture() {
    val sharedPreferences =
      context.getSharedPreferences("passwordManagerAutofillSettings", Context.MODE_MULTI_PROCESS)
    sharedPreferences.edit().putBoolean("PREFERENCES_AUTO_CAPTURING", false).commit()
    viewBinding.passwordManager.onResume()
  }

  /**
   * The debug preference wins whenever it exists, even when its value is false. For example,
   * DEBUG_isDeviceRooted=false reports not rooted without asking the listener; only when the key
   * is absent does the host's answer count.
   */
  override fun isDeviceRooted(): Boolean {
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    // debug override of the rooted status
    val debugSpoofRootedStatus = if (prefs.contains("DEBUG_isDeviceRooted")) {
      prefs.getBoolean("DEBUG_isDeviceRooted", false)
    } else {
      null
    }
    return debugSpoofRootedStatus ?: listener.isDeviceRooted()
  }

  /**
   * PDF content arrives as Base64 and is decoded to bytes; any other type is saved as the UTF-8
   * bytes of its text. pendingData is set before the create-document picker launches so the result
   * handler can write it. Any failure is reported through the helper's exception handler.
   */
  override fun exportDocument(file: DownloadedFile) {
    val activityResultHandlers = activityResultHandlers
    try {
      val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
      intent.type = file.mimeType
      intent.putExtra(Intent.EXTRA_TITLE, file.fileName)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOWNLOADS)
      }
      if (file.mimeType == "application/pdf") {
        activityResultHandlers.pendingData = Base64.decode(file.content, Base64.DEFAULT)
      } else {
        activityResultHandlers.pendingData = file.content.toByteArray(Charset.forName("utf-8"))
      }
      activityResultHandlers.saveFileLauncher.launch(intent)
    } catch (e: Exception) {
      activityResultHandlers.exceptionHandler.captureException(e)
    }
  }

  override fun startSsoFlow(url: String) {
    listener.onSsoStarted()
    ssoInProgress = true
    // Runs VerifyPinScreenCoroutine on coroutineScope after telling the host that SSO started.
    coroutineScope.launch {
      VerifyPinScreenCoroutine(this@PasswordManagerComponentWithPin)(this)
    }
  }

  /**
   * Removes the stored key and encrypted value, then resumes the web view.
   */
  override fun resetBiometry() {
    clearBiometryKey()
    viewBinding.passwordManager.onResume()
  }

  /**
   * For example, a first press sets the flag and shows a toast. A second press within 2000 ms
   * finishes mainActivity. After 2000 ms the posted reset clears the flag, so the next press warns
   * again.
   */
  override fun onBackPressed() {
    if (exitWarningShown) {
      mainActivity.finish()
    } else {
      exitWarningShown = true
      Toast.makeText(context, R.string.tap_back_again, Toast.LENGTH_SHORT).show()
      Handler(Looper.getMainLooper()).postDelayed(
        { exitWarningShown = false },
        2000L
      )
    }
  }

  /**
   * Turns the resource-qualifier form "es-rMX" into "es-MX"; every other language string is
   * returned unchanged.
   */
  override fun getLocale(): String {
    val locale: String = LocaleHelper.getLanguage(context)

    // special case for Spanish (Mexico)
    return if (locale == "es-rMX") {
      "es-MX"
    } else {
      locale
    }
  }

  /**
   * The clip's label is the formatted copy message. A clear is scheduled only for a positive
   * delay: 30000 clears the clipboard after 30 s, while null or 0 leaves it. The timer task clears
   * whatever the clipboard holds at that time.
   */
  override fun copyToClipboard(text: String, clearAfterMilliseconds: Long?) {
    val clipboard =
      context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val toastTemplate =
        resources.getString(R.string.elrilio_toast_copy, resources.getString(R.string.app_name))
    if (clearAfterMilliseconds != null && clearAfterMilliseconds > 0) {
      Timer().schedule(ClipboardClearTask(clipboard, toastTemplate), clearAfterMilliseconds)
    }
    val clip = ClipData.newPlainText(toastTemplate, text)
    ClipboardGuard.prepareClip(clip)
    clipboard.setPrimaryClip(clip)
  }

  override fun openSecuritySettings(screenName: String) {
    val intent = Intent(Settings.ACTION_SECURITY_SETTINGS)
    context.startActivity(intent)
  }

  /**
   * Defaults apply to keys that are absent: auto-capture is true, the legacy popup is false and
   * crash reporting is false. hasAutofillSupport means API 30 (R) or higher. The arguments are
   * passed by position, so their order must match the MobileSettings constructor.
   */
  override suspend fun getMobileSettings(): MobileSettings {
    val context = context
    val autofillEnabled = AutofillSettings.isAutofillServiceSet(context)
    val autoCapture = context.getSharedPreferences(
      "passwordManagerAutofillSettings",
      Context.MODE_MULTI_PROCESS
    ).getBoolean("PREFERENCES_AUTO_CAPTURING", true)
    val wantsAutofillSet = AutofillSettings.isAutofillWanted(context)
    val legacyPopup = context.getSharedPreferences(
      "passwordManagerAutofillSettings",
      Context.MODE_MULTI_PROCESS
    ).getBoolean("PREFERENCES_LEGACY_POPUP", false)
    val hasAutofillSupport = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    val prefs = options.cryptorPrefsName()
    val encryptedPinSaved =
      CryptorPrefs.getString(context, "7f8ba60e-45ab-11ee-baa6-00155d42ff8b", prefs) != null
    val biometryManager = BiometricManager.from(context)
    val canAuthentication =
      biometryManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
    // Maps the strong-biometry status to the strings the web side receives; any code not listed
    // becomes "unknown".
    val biometryStatus = when (canAuthentication) {
      BiometricManager.BIOMETRIC_SUCCESS -> "available"
      BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "hardware-not-available"
      BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "no-hardware"
      BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "not-enrolled"
      BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> "security-vulnerability"
      else -> "unknown"
    }
    val screenshotEnabled = listener.isScreenshotEnabled()
    val isDeviceSecure = DeviceSecurity.isDeviceSecure(context)
    val prefs2 = PreferenceManager.getDefaultSharedPreferences(context)
    val crashReportingEnabled = prefs2.getBoolean("isDiagnosticsEnabled", false)
    val mobileSettings = MobileSettings(
      biometryStatus,
      encryptedPinSaved,
      autofillEnabled,
      wantsAutofillSet,
      autoCapture,
      legacyPopup,
      hasAutofillSupport,
      isDeviceSecure,
      screenshotEnabled,
      crashReportingEnabled
    )
    return mobileSettings
  }

  override fun onIdle() {
  }

  /**
   * Closes any progress dialog and returns to the password manager.
   */
  override fun onDismissed() {
    dismissProgressDialog()
    showScreen(SCREEN_PASSWORD_MANAGER)
  }

  override fun consumeCapturedAccount(): CapturedAccount? {
    // A second call returns null until a new account is captured.
    return capturedAccount.also { capturedAccount = null }
  }

  /**
   * Clears skipPinPrompt, so the next showPinOrLogin can ask for the PIN again. A null result
   * shows an error snackbar. With credentials, the PIN screen offers PIN creation only when no
   * username is stored. Opening a notification URL is launched in every case.
   */
  override fun onAccountCaptured(credentials: Credentials?) {
    dismissProgressDialog()
    viewBinding.pinScreen.hide()
    showScreen(SCREEN_PASSWORD_MANAGER)
    skipPinPrompt = false

    if (credentials == null) {
      showSnackbar(R.string.elrilio_flow_error)
    } else {
      if (pinModule.username() == null) {
        // Offer PIN creation only when no profile is stored yet.
        viewBinding.pinScreen.show(
          PinScreen.ScreenType.CREATE,
          credentials
        )
      }
    }
    coroutineScope.launch { openUrlFromNotification() }
  }

  override fun enableLegacyPopup() {
    val sharedPreferences =
      context.getSharedPreferences("passwordManagerAutofillSettings", Context.MODE_MULTI_PROCESS)
    sharedPreferences.edit().putBoolean("PREFERENCES_LEGACY_POPUP", true).commit()
    viewBinding.passwordManager.onResume()
  }

  override suspend fun authenticateWithSSOWindow(authUrl: String, redirectUrl: String): String {
    val startUrl = Uri.parse(authUrl.replace("redirect_url=https", "redirect_url=elrilio"))
    ssoRedirectUrl = redirectUrl.replace("https", "elrilio")
    val intent = CustomTabsIntent.Builder()
      .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
      .build()
    // Suspends until ssoContinuation is resumed; the Custom Tab is launched only after the
    // continuation is stored.
    val request = suspendCoroutine<String> { continuation ->
      this@PasswordManagerComponentWithPin.ssoContinuation = continuation
      intent.launchUrl(context, startUrl)
    }
    return request
  }

  /**
   * The first call creates a random UUID and commits it; later calls return the stored value.
   */
  override fun getInstallUuid(): String {
    val context = context
    val installUuid = PreferenceManager.getDefaultSharedPreferences(context).getString("installUUID", null)
    val installNonNull = installUuid ?: UUID.randomUUID().toString().also { id ->
      val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
      editor.putString("installUUID", id)
      editor.commit()
    }
    return installNonNull
  }

  /**
   * Sets skipPinPrompt so that showPinOrLogin does not raise the PIN screen while setup runs.
   */
  override fun onPinSetupStarted() {
    dismissProgressDialog()
    showScreen(SCREEN_PASSWORD_MANAGER)
    skipPinPrompt = true
  }

  override fun openUrl(url: String?) {
    if (url == null) return
    val elrilioUrl = if (url.startsWith("http://") || url.startsWith("https://")) {
       url
    } else {
      "https://$url"
    }
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse(elrilioUrl)
    mainActivity.startActivity(intent)
  }

  override fun enableAutoCapture() {
    val sharedPreferences = context.getSharedPreferences("passwordManagerAutofillSettings", Context.MODE_MULTI_PROCESS)
    sharedPreferences.edit().putBoolean("PREFERENCES_AUTO_CAPTURING", true).commit()
    viewBinding.passwordManager.onResume()
  }

  override fun disableAutoFill() {
    // AutofillManager exists from API 26, the first level above N_MR1.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
      AutofillSettings.disableAutofillService(context)
      viewBinding.passwordManager.onResume()
    }
  }

  /**
   * KeyguardManager.isDeviceSecure exists from API 23; older devices report false.
   */
  override fun isDeviceSecure(): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
      return km.isDeviceSecure
    }
    return false
  }

  override fun enableAutoFill() {
    activityResultHandlers.openAutofillSettings()
  }

  override fun closeActivity() {
    // Finishes the activity and also removes its task from the recent-apps list.
    mainActivity.finishAndRemoveTask()
  }

  override fun onFlowComplete() {
    listener.onFlowComplete()
  }

  /**
   * Sets the locale on the activity's base context and destroys the web view before recreate.
   * recreated is set to true so the rebuilt activity can tell that this restart happened.
   */
  override fun applyLocale(locale: String) {
    val context = mainActivity.baseContext
    LocaleHelper.setLocale(context, locale)
    val passwordManager = viewBinding.passwordManager
    passwordManager.removeAllViews()
    passwordManager.webView.destroy()
    recreated = true
    mainActivity.recreate()
  }

  override fun disableLegacyPopup() {
    val sharedPreferences = context.getSharedPreferences(
      "passwordManagerAutofillSettings", Context.MODE_MULTI_PROCESS)
    sharedPreferences.edit().putBoolean("PREFERENCES_LEGACY_POPUP", false).commit()
    viewBinding.passwordManager.onResume()
  }

  /**
   * getMobileSettings reads this same key and reports it as crash reporting.
   */
  override fun setDiagnosticsEnabled(enabled: Boolean) {
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    val editor = prefs.edit()
    editor.putBoolean("isDiagnosticsEnabled", enabled)
    editor.commit()
  }

  /**
   * Run by the Timer that copyToClipboard schedules. On API 28 (P) and up, it clears the primary
   * clip; earlier versions overwrite it with an empty clip that keeps the same label.
   */
  class ClipboardClearTask(
    private val manager: ClipboardManager,
    private val label: String
  ) : TimerTask() {
    override fun run() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        manager.clearPrimaryClip()
      } else {
        val clearClip = ClipData.newPlainText(label, "")
        manager.setPrimaryClip(clearClip)
      }
    }
  }

  /**
   * Implemented by the host app; this view calls scanQrCode on the IO dispatcher, and
   * isScreenshotEnabled feeds getMobileSettings.
   */
  interface PasswordManagerListener {
    /**
     * Fires when an SSO flow is started.
     */
    fun onSsoStarted()

    fun onFlowComplete()

    /**
     * Called to scan a QR code.
     */
    suspend fun scanQrCode(): String

    /**
     * Called from the SDK to determine if the device is rooted.
     */
    fun isDeviceRooted(): Boolean

    suspend fun isScreenshotEnabled(): Boolean
  }

}

/** The binding's fields, and the options' error handler, under the names this file uses. */
private val ComponentWithPinBinding.passwordManager get() = passwordManagerComponent
private fun AutofillOptions.errorReporter() = errorHandler()
