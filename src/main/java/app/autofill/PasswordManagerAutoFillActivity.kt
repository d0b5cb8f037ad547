/*
 * An Android activity that serves as the authentication step of an autofill request. It locks
 * access behind a PIN screen or a biometric unlock, shows a searchable account list, and hands the
 * chosen account's dataset back through setResult with
 * AutofillManager.EXTRA_AUTHENTICATION_RESULT. onCreate builds and wires the views and reads the
 * "domain" and "accountId" extras. onResume then shows either the not-logged-in screen or PIN
 * verification, and may start the biometric prompt. A successful biometric unlock decrypts the
 * stored password into the credentials field, and returnAccountDataset combines it with the "ids"
 * and "hints" extras.
 */
package app.autofill

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.autofill.AutofillManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import kotlinx.coroutines.MainScope
import androidx.appcompat.app.AppCompatActivity
import app.pin.PinModule
import androidx.biometric.BiometricPrompt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import app.model.Credentials
import biometry.BiometryCallback
import com.elrilio.android.sdk.autofill.PasswordManagerAutoFillComponent
import com.elrilio.android.sdk.ui.views.NotLoggedInScreen
import com.elrilio.android.sdk.ui.views.PinScreen
import app.sdkconfig.DefaultAutofillOptions
import cryptor.CryptorPrefs
import data.AccountRepository
import databinding.AutofillActivityBinding
import kotlinx.coroutines.launch
import app.webutil.LocaleHelper
import model.Account
import app.core.AutofillOptions
import security.BiometryKeyCleaner
import app.support.ClickListener
import databinding.AccountListBinding
import java.nio.charset.Charset
import java.security.KeyStore
import java.security.UnrecoverableKeyException

/**
 * The lifecycle overrides are final, so a subclass can change behaviour only by overriding
 * createOptions.
 */
open class PasswordManagerAutoFillActivity : AppCompatActivity() {
  /**
   * Assigned in onCreate, so touching it before onCreate has run throws the lateinit access
   * exception.
   */
  lateinit var viewBinding: AutofillActivityBinding
  /**
   * Built in onCreate from createOptions() before any listener that reads it can fire.
   */
  lateinit var pinModule: PinModule
  /**
   * When set, a biometric unlock returns this account straight away instead of showing the list.
   */
  var accountId: String? = null
  /**
   * Filled by a biometric unlock or lazily from pinModule in returnAccountDataset; while it is
   * null, no dataset is built.
   */
  var credentials: Credentials? = null

  /**
   * A non-empty stored language swaps in a localized context before any resources load; an empty
   * one keeps the base context unchanged.
   */
  final override fun attachBaseContext(newBase: Context) {
    val language = LocaleHelper.getLanguage(newBase)
    val context = if (language.isEmpty()) newBase else LocaleHelper.setLocale(newBase, language)
    super.attachBaseContext(context)
  }

  final override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // The keyboard starts hidden when the activity opens.
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    pinModule = PinModule(applicationContext, createOptions())

    // Each required child is looked up by ID, and a missing one throws a NullPointerException
    // naming its resource, so the layout and these IDs must stay in step.
    val rootView = layoutInflater.inflate(2131558430, null, false)
    val autoFillView = ViewBindings.findChildViewById<PasswordManagerAutoFillComponent>(rootView, 2131361885)
      ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(2131361885))
    val notLoggedInView = ViewBindings.findChildViewById<NotLoggedInScreen>(rootView, 2131362206)
      ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(2131362206))
    val pinScreenView = ViewBindings.findChildViewById<PinScreen>(rootView, 2131362245)
      ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(2131362245))
    viewBinding = AutofillActivityBinding(rootView as ConstraintLayout, autoFillView, notLoggedInView, pinScreenView)

    // Logout starts the app's launch activity as a new task with HANDLE_LOGOUT set, resets the PIN
    // attempt count and shows the not-logged-in screen.
    viewBinding.pinScreen.logoutListener = {
      createLaunchIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).also {
        it.putExtra("HANDLE_LOGOUT", true)
        startActivity(it)
      }
      viewBinding.pinScreen.resetAttemptCount()
      viewBinding.notLoggedIn.visibility = View.VISIBLE
    }

    // The entered pin goes to verifyPin on a main-thread coroutine; the listener's second argument
    // is ignored.
    viewBinding.pinScreen.verifyPinListener = { pin, _ ->
      MainScope().launch { verifyPin(pin) }
    }

    val screen = viewBinding.pinScreen
    screen.setSettingsVisibility(createOptions().isSettingsVisible())

    // A PIN reset request is answered with the biometric prompt.
    viewBinding.pinScreen.resetPinListener = {
      showBiometricPrompt()
    }

    // This listener opens the main app with AUTO_FILL_LOGIN set.
    viewBinding.notLoggedIn.openAppListener = {
      createLaunchIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .also { i ->
          i.putExtra("AUTO_FILL_LOGIN", true)
          startActivity(i)
        }
    }

    // Set up the account list inside the autofill component
    val autoFillComponent = viewBinding.autoFill
    // Options are assigned before the list is wired, so the component already has them when the
    // list is built.
    autoFillComponent.options = createOptions()
    // The list layout is inflated with the component's context. Three of the children looked up
    // below are only checked for presence and are not kept.
    val listView = LayoutInflater.from(autoFillComponent.context).inflate(2131558431, null, false)
    val recyclerView = ViewBindings.findChildViewById<RecyclerView>(listView, 2131361840)
      ?: throw NullPointerException("Missing required view with ID: " + listView.resources.getResourceName(2131361840))
    val listRoot = listView as ConstraintLayout
    ViewBindings.findChildViewById<FrameLayout>(listView, 2131361888)
      ?: throw NullPointerException("Missing required view with ID: " + listView.resources.getResourceName(2131361888))
    ViewBindings.findChildViewById<TextView>(listView, 2131361889)
      ?: throw NullPointerException("Missing required view with ID: " + listView.resources.getResourceName(2131361889))
    ViewBindings.findChildViewById<ConstraintLayout>(listView, 2131361898)
      ?: throw NullPointerException("Missing required view with ID: " + listView.resources.getResourceName(2131361898))
    val actionIcon = ViewBindings.findChildViewById<ImageView>(listView, 2131361899)
      ?: throw NullPointerException("Missing required view with ID: " + listView.resources.getResourceName(2131361899))
    ViewBindings.findChildViewById<ImageView>(listView, 2131362096)
      ?: throw NullPointerException("Missing required view with ID: " + listView.resources.getResourceName(2131362096))
    val titleText = ViewBindings.findChildViewById<TextView>(listView, 2131362202)
      ?: throw NullPointerException("Missing required view with ID: " + listView.resources.getResourceName(2131362202))
    val searchInput = ViewBindings.findChildViewById<EditText>(listView, 2131362288)
      ?: throw NullPointerException("Missing required view with ID: " + listView.resources.getResourceName(2131362288))
    autoFillComponent.viewBinding = AccountListBinding(listRoot, recyclerView, actionIcon, titleText, searchInput)
    actionIcon.setOnClickListener(ClickListener(autoFillComponent, 2))
    val list = autoFillComponent.viewBinding.accountList
    list.layoutManager = LinearLayoutManager(autoFillComponent.context)
    val componentContext = autoFillComponent.context
    // The adapter gets an icon source, a click handler that selects an account, and a handler that
    // reacts when the item count changes.
    autoFillComponent.accountsAdapter.iconService = AccountRepository(componentContext)
    autoFillComponent.accountsAdapter.onItemClicked = AccountSelectListener(autoFillComponent)
    autoFillComponent.accountsAdapter.onCountChanged = VisibilityToggle(autoFillComponent)
    autoFillComponent.viewBinding.accountList.adapter = autoFillComponent.accountsAdapter
    autoFillComponent.viewBinding.accountList.itemAnimator = DefaultItemAnimator()
    // Each edit of the search field is passed to the component through SearchTextWatcher.
    autoFillComponent.viewBinding.searchInput.addTextChangedListener(SearchTextWatcher(autoFillComponent))
    // The list root joins the component only after all of its wiring is done.
    autoFillComponent.addView(autoFillComponent.viewBinding.root)

    // Picking an account in the list finishes the request through returnAccountDataset.
    viewBinding.autoFill.accountSelectedListener = { account ->
      returnAccountDataset(account)
    }

    setContentView(viewBinding.root)

    // The domain hint seeds the search; without the extra, the component's default search stays.
    val hintDomain = intent.getStringExtra("domain")
    if (hintDomain != null) viewBinding.autoFill.domainSearch = hintDomain

    // The local shadows the field, and only a non-null extra is copied, so an earlier value is
    // never cleared here.
    val accountId = intent.getStringExtra("accountId")
    if (accountId != null) this.accountId = accountId
  }

  final override fun onResume() {
    val options = createOptions()
    options.cryptorPrefsName()

    // Biometry counts as enabled when any value is stored under this key; the value itself is not
    // read here.
    val isBioEnabled = CryptorPrefs.getString(
      applicationContext,
      "7f8ba60e-45ab-11ee-baa6-00155d42ff8b",
      "cryptor_prefs"
    ) != null

    super.onResume()

    // A null result means no user is logged in, so the not-logged-in screen stays up and no prompt
    // is shown.
    val pin = pinModule.username()

    if (pin == null) {
      viewBinding.notLoggedIn.visibility = View.VISIBLE
    } else {
      viewBinding.notLoggedIn.visibility = View.GONE

      // The PIN screen opens in verify mode with the username and an empty password.
      viewBinding.pinScreen.show(PinScreen.ScreenType.VERIFY, Credentials(pin, ""), isBioEnabled, true)

      // The prompt is raised on every resume while biometry is enabled, so coming back to the
      // activity prompts again.
      if (isBioEnabled) {
        showBiometricPrompt()
      }
    }
  }

  final override fun onDestroy() {
    super.onDestroy()
    // The account store is closed when the activity is destroyed.
    viewBinding.autoFill.autoFillStorage.store.close()
  }

  final override fun onPostCreate(savedInstanceState: Bundle?) {
    super.onPostCreate(savedInstanceState)
    supportActionBar?.hide()
  }

  fun returnAccountDataset(account: Account) {
    try {
      // The "ids", "hints" and credentials values must all be non-null; otherwise the method
      // returns without setting a result and the activity stays open.
      val parcelableArrays = intent.getParcelableArrayExtra("ids")
      val hintArray = intent.getStringArrayExtra("hints")
      // Credentials cached by a biometric unlock are used first. pinModule.credentials() is asked
      // only when none are cached.
      if (credentials == null) credentials = pinModule.credentials()
      val credentials = credentials

      if (parcelableArrays != null && hintArray != null && credentials != null) {
        val dataset = AutofillDatasets.createDataset(
          this,
          packageName,
          parcelableArrays,
          hintArray,
          credentials,
          account,
          createOptions(),
        )

        val returnIntent = Intent()
        // RESULT_OK and the dataset are set before finish, so the caller receives the filled
        // dataset.
        returnIntent.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, dataset)
        setResult(RESULT_OK, returnIntent)
        finish()
      }
    } catch (e: Exception) {
      // Any failure is logged with the account URL and reported through the error handler, and no
      // result is set.
      val msg = "Account url: ${account.url}\n${e.message}"

      Log.e("ERROR", msg)
      createOptions().errorHandler().captureMessage(msg)
      createOptions().errorHandler().logException(e)
    }
  }

  fun showBiometricPrompt() {
    createOptions().cryptorPrefsName()
    // Without a stored encrypted value there is nothing to decrypt, so no prompt is shown.
    val encrypted = CryptorPrefs.readEncryptedValue(applicationContext, "cryptor_prefs") ?: return
    val cb = object : BiometryCallback {
      // This runs only when both the crypto object and its cipher are present. The cipher decrypts
      // the stored ciphertext into a UTF-8 password, and the !! throws if no username is stored.
      override fun onSuccess(result: BiometricPrompt.AuthenticationResult) {
        val data = result.cryptoObject
        data?.let { crypto ->
          crypto.cipher?.let { cipher ->
            val pinValue = pinModule.username()
            val mPrivateKey = cipher.doFinal(encrypted.ciphertext)
            val password = String(
              mPrivateKey,
              Charset.forName("UTF-8")
            )
            credentials = Credentials(pinValue!!, password)
            // The biometric unlock succeeded, so the failure count starts again.
            viewBinding.pinScreen.resetAttemptCount()

            // The PIN screen is hidden before accounts load so the list becomes visible.
            viewBinding.pinScreen.visibility = View.GONE
            viewBinding.pinScreen.hide()

            if (accountId != null) {
              // Return the preselected account directly, or show the list if it is gone
              MainScope().launch {
                // Finds the preselected account by id among all accounts; if it no longer exists,
                // the full list is loaded instead.
                val account = viewBinding.autoFill.getAllAccounts().firstOrNull { it.id == accountId }
                if (account == null) {
                  viewBinding.autoFill.loadAccounts()
                } else {
                  returnAccountDataset(account)
                }
              }
            } else {
              viewBinding.autoFill.loadAccounts()
            }
          }
        }
      }

      // Cancel and the negative button close silently. Having no enrolled biometrics clears the
      // key and turns biometry off on the PIN screen, and any other code is reported.
      override fun onError(errorCode: Int, errString: CharSequence) {
        when (errorCode) {
          BiometricPrompt.ERROR_NEGATIVE_BUTTON,
          BiometricPrompt.ERROR_USER_CANCELED,
            -> return

          BiometricPrompt.ERROR_NO_BIOMETRICS -> {
            clearBiometryKey()
            viewBinding.pinScreen.biometryEnabled = false
            BiometryKeyCleaner.onKeyRemoved(applicationContext)
          }

          else -> createOptions().errorHandler()
            .captureMessage("Biometry exception code: $errorCode - $errString")
        }
      }
    }

    try {
      CryptorPrefs.showDecryptPrompt(this, encrypted, cb)
    } catch (e: UnrecoverableKeyException) {
      clearBiometryKey()
      BiometryKeyCleaner.onKeyRemoved(applicationContext)
    } catch (e: Exception) {
      createOptions().errorHandler().logException(e)
    }
  }

  /**
   * Returns a new options object on every call; it is called from several places, so each caller
   * gets its own instance.
   */
  open fun createOptions(): AutofillOptions {
    return DefaultAutofillOptions()
  }

  fun createLaunchIntent(): Intent {
    val packageName = applicationContext.packageName
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)

    // A missing launch intent raises a plain Exception, which propagates out of the logout and
    // open-app listeners.
    return launchIntent ?: throw Exception("Intent not found for package name: $packageName")
  }

  fun clearBiometryKey() {
    // Runs only on API 23 and above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      try {
        val context = applicationContext
        val options = createOptions()

        options.cryptorPrefsName()
        // commit writes synchronously, so the next onResume already sees biometry as disabled.
        CryptorPrefs.getPreferences(context, "cryptor_prefs").edit()
          .remove("7f8ba60e-45ab-11ee-baa6-00155d42ff8b")
          .commit()

        // The BiometryKey entry is removed from the Android keystore; any failure is logged
        // through the error handler rather than thrown.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        try {
          val alias = "BiometryKey"
          keyStore.getKey(alias, null)
        } catch (e: UnrecoverableKeyException) {
          keyStore.deleteEntry("BiometryKey")
        } catch (e: Exception) {
          throw e
        } finally {
          keyStore.deleteEntry("BiometryKey")
        }
      } catch (e: Exception) {
        createOptions().errorHandler().logException(e)
      }
    }
  }

}
