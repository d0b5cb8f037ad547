/*
 * Provides the shared steps every test uses to play Android and the web page around MainActivity.
 * startMain installs the keystore provider, builds and sets up the activity, then idles. pin,
 * bridge and webView walk from the activity to the pin component, its password manager's web
 * interface and that interface's WebView. Scripts are observed through the WebView shadow and
 * answered through its last callback. idle and until cover work on background threads by stepping
 * the main looper with short real sleeps.
 */
package testsupport

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidkeystore.AndroidKeyStoreProvider
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.bridge.WebViewInterface
import com.elrilio.android.MainActivity
import com.elrilio.android.R
import com.elrilio.android.sdk.PasswordManagerComponentWithPin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Shared steps of the tests and starts: they play the host (Android) and the web client's part. */
object AppHarness {
    /** Runs the main looper until the app's background work (Dispatchers.IO) has come back. */
    fun idle(rounds: Int = 40) {
        // Each round drains the main looper, then sleeps 10 ms so background threads can post
        // back; the default 40 rounds give at least 400 ms of sleep.
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Idles until [check] stops failing, for work that ends off the main thread (key derivation, SQLite): at least
     * 30 s of real time before its last failure is thrown, so that a slow machine only takes longer.
     */
    fun <T> until(check: () -> T): T {
        repeat(600) {
            try {
                // Returns on the first pass. Only an AssertionError counts as "not yet"; any other
                // exception escapes at once.
                return check()
            } catch (e: AssertionError) {
                // 600 rounds of idle(5), each sleeping 5 × 10 ms, add up to at least 30 s.
                idle(5)
            }
        }
        // One last try outside the catch, so a check that still fails throws its own assertion.
        return check()
    }

    /** Starts MainActivity (with [intent], if given) as Android does: created, started, resumed and visible. */
    fun startMain(intent: Intent? = null): ActivityController<MainActivity> {
        // Installed before the activity is built, so the provider is in place from the keystore's
        // first use.
        AndroidKeyStoreProvider.install()
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Idles so that work started during startup is done before the test asks anything.
        idle()
        return controller
    }

    fun pin(activity: MainActivity): PasswordManagerComponentWithPin =
        activity.findViewById(R.id.password_manager_pin)

    fun bridge(activity: MainActivity): WebViewInterface =
        pin(activity).viewBinding.passwordManagerComponent.getWebInterface()

    fun webView(activity: MainActivity): WebView = bridge(activity).webView

    /** The last script native code evaluated in the WebView (what the page would run). */
    fun lastScript(activity: MainActivity): String? = shadowOf(webView(activity)).lastEvaluatedJavascript

    /** The page answers the script native code evaluated last with [value] (e.g. whether its session holds). */
    fun pageAnswers(activity: MainActivity, value: String) {
        // Only the callback of the most recently evaluated script is answered, so call this right
        // after the script you want to answer.
        shadowOf(webView(activity)).lastEvaluatedJavascriptCallback.onReceiveValue(value)
        idle()
    }

    /**
     * Indexed by digit: key10 sits at index 0 and so serves '0'.
     */
    private val keys = intArrayOf(R.id.key10, R.id.key1, R.id.key2, R.id.key3, R.id.key4,
        R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9)

    /** Types [digits] on a PIN screen's keypad. */
    fun typePin(screen: View, digits: String) {
        // d - '0' turns the character into its digit, e.g. '7' → 7 → key7; any character outside
        // '0'..'9' falls outside the array and throws.
        for (d in digits) screen.findViewById<View>(keys[d - '0']).performClick()
        idle()
    }

    /** Plays the user's finger on the BiometricPrompt the activity shows: authentication succeeds. */
    fun answerBiometricPrompt(activity: FragmentActivity) {
        // Idles first, so the prompt has been shown and its view model holds the callback.
        idle()
        @Suppress("UNCHECKED_CAST")
        val modelClass = Class.forName("androidx.biometric.BiometricViewModel") as Class<ViewModel>
        // Looked up through the activity's ViewModelProvider, which returns the instance already
        // stored for the activity.
        val model = ViewModelProvider(activity).get(modelClass)
        // These members are not public, hence the reflection. The crypto object the prompt was
        // started with goes into the result, null when none was given.
        val crypto = modelClass.getDeclaredMethod("getCryptoObject").apply { isAccessible = true }
            .invoke(model) as BiometricPrompt.CryptoObject?
        val result = BiometricPrompt.AuthenticationResult::class.java
            .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .newInstance(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
        val callback = modelClass.getDeclaredMethod("getClientCallback").apply { isAccessible = true }
            .invoke(model) as BiometricPrompt.AuthenticationCallback
        // Calls the app's callback directly, as the prompt does after a successful authentication.
        callback.onAuthenticationSucceeded(result)
        idle()
    }
}
