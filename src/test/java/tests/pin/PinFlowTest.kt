/*
 * Walks MainActivity's PIN screen through create, re-enter, verify, lockout, lock on resume and
 * biometric enrolment. The web client's part is played by Page.send, and the app's calls to the
 * page are read back through AppHarness.lastScript. Stored state lives in the app's preferences:
 * the PIN profile, the failed-attempt counter and the biometric secret. savedProfile writes that
 * state before the activity starts, so the activity opens in VERIFY instead of waiting for shared
 * credentials. The five-minute lock is tested by moving lastActiveTimestamp back between pause and
 * resume.
 */
package tests.pin

import android.hardware.biometrics.BiometricManager
import android.view.View
import app.pin.PinModule
import androidx.preference.PreferenceManager
import app.model.Credentials
import app.pin.FingerprintDialogFragment
import app.pin.PinSettingsFragment
import app.support.AppInfo
import com.elrilio.android.MainActivity
import com.elrilio.android.R
import com.elrilio.android.sdk.ui.views.PinScreen.ScreenType
import cryptor.CryptorPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import testsupport.AppHarness
import testsupport.Page
import java.time.Duration

/** The PIN and biometric flows as MainActivity runs them; the web client's part is played through its bridge. */
@RunWith(RobolectricTestRunner::class)
class PinFlowTest {
    /**
     * Types the digits on the PIN screen held by the activity's pin view.
     */
    private fun type(activity: MainActivity, digits: String) = AppHarness.typePin(AppHarness.pin(activity).viewBinding.pinScreen, digits)

    /** The web client shares the credentials it logged in with (after a login, or the login the PIN started). */
    private fun share(activity: MainActivity) =
        Page.send(activity, "shareLoginCredentials", """{"username":"user@x","password":"master"}""")

    /** A PIN profile as an earlier run saved it. */
    private fun savedProfile() {
        val app = RuntimeEnvironment.getApplication()
        // save reports success, and the assertion stops a test from running on a profile that was
        // never stored.
        assertTrue(PinModule(app, AppInfo(app)).repository.save("1357", Credentials("user@x", "master")))
    }

    /** The device has strong biometrics enrolled. */
    private fun strongBiometrics() {
        // Both settings are needed for a strong biometric offer: authentication must be possible,
        // and the authenticator type must be BIOMETRIC_STRONG.
        val biometrics = Shadow.extract<ShadowBiometricManager>(
            RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java))
        biometrics.setCanAuthenticate(true)
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
    }

    @Test
    fun createPinForSharedCredentials() {
        val activity = AppHarness.startMain().get()
        val pin = AppHarness.pin(activity)
        share(activity)
        assertEquals(ScreenType.CREATE, pin.viewBinding.pinScreen.screenType)
        type(activity, "1357")
        assertEquals(ScreenType.REENTER, pin.viewBinding.pinScreen.screenType)
        // The step's one visible button goes back to choosing the PIN, and says so.
        assertEquals(activity.getString(R.string.pin_back), pin.viewBinding.pinScreen.viewBinding.logoutButton.text)
        // A matching second entry saves the profile with the shared username and hides the screen.
        // The save finishes in the background, hence the retrying check.
        type(activity, "1357")
        AppHarness.until {
            assertEquals("user@x", pin.pinModule.username())
            assertEquals(View.GONE, pin.viewBinding.pinScreen.visibility)
        }
    }

    @Test
    fun weakPinRefusedAtCreate() {
        val activity = AppHarness.startMain().get()
        val screen = AppHarness.pin(activity).viewBinding.pinScreen
        share(activity)
        // Both PINs are refused. The screen stays on CREATE rather than moving to REENTER, so each
        // try starts over.
        for (weak in listOf("1234", "1121")) {
            type(activity, weak)
            assertEquals(ScreenType.CREATE, screen.screenType)
            assertEquals(activity.getString(R.string.drawer_no_dup_text), screen.viewBinding.statusText.text)
        }
    }

    @Test
    fun thirdWrongPinLogsOut() {
        savedProfile()
        val activity = AppHarness.startMain().get()
        val pin = AppHarness.pin(activity)
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // Each of the first two wrong PINs raises the stored counter by one (1, then 2) and leaves
        // the screen up.
        for (attempt in 1..2) {
            type(activity, "2468")
            AppHarness.until { assertEquals(attempt, prefs.getInt("PREFERENCES_PIN_ATTEMPT_COUNT_KEY", 0)) }
            assertEquals(View.VISIBLE, pin.viewBinding.pinScreen.visibility)
        }
        // The third wrong PIN removes the profile, so username() becomes null. It also hides the
        // screen and sends the web client to a logout address.
        type(activity, "2468")
        AppHarness.until { assertNull(pin.pinModule.username()) }
        assertEquals(View.GONE, pin.viewBinding.pinScreen.visibility)
        assertTrue(AppHarness.lastScript(activity)!!.contains("/logout"))
    }

    @Test
    fun biometricEnrolThenUnlock() {
        strongBiometrics()
        val first = AppHarness.startMain().get()
        share(first)
        type(first, "1357")
        type(first, "1357")
        // With strong biometrics, saving a new PIN brings up the offer dialog under this tag.
        AppHarness.until { assertTrue(first.supportFragmentManager.findFragmentByTag("FingerprintAuthentication") != null) }
        val offer = first.supportFragmentManager.findFragmentByTag("FingerprintAuthentication") as FingerprintDialogFragment
        // Accepting the offer starts the biometric prompt.
        offer.viewBinding!!.primaryButton.performClick()
        AppHarness.idle()
        // The offer stays until the user has answered the prompt.
        assertTrue(offer.isAdded)
        AppHarness.answerBiometricPrompt(first)
        assertFalse(offer.isAdded)
        // Started again: the stored secret is offered for biometric unlock at once.
        val activity = AppHarness.startMain().get()
        AppHarness.answerBiometricPrompt(activity)
        assertEquals("window.login(\"user@x\",\"master\")", AppHarness.lastScript(activity))
    }

    @Test
    fun changePinAsksForANewPinForTheMasterPassword() {
        val activity = AppHarness.startMain().get()
        val screen = AppHarness.pin(activity).viewBinding.pinScreen
        // changePin opens the CREATE screen and carries the master password in titleInfo, so the
        // new PIN is tied to that password.
        Page.send(activity, "changePin", """{"masterPassword":"master"}""")
        assertEquals(View.VISIBLE, screen.visibility)
        assertEquals(ScreenType.CREATE to "master", screen.screenType to screen.titleInfo?.password)
    }

    @Test
    fun pageEnablesBiometryWhichStoresTheSecretAndDisablesItWhichRemovesIt() {
        strongBiometrics()
        val activity = AppHarness.startMain().get()
        // A lambda, so every call reads the store as it is at that moment.
        val secret = { CryptorPrefs.getString(activity, "7f8ba60e-45ab-11ee-baa6-00155d42ff8b", "cryptor_prefs") }
        Page.send(activity, "enableBiometry", """{"masterPassword":"master"}""")
        // The secret is only written once the prompt has been answered.
        AppHarness.answerBiometricPrompt(activity)
        assertNotNull(secret())
        Page.send(activity, "disableBiometry")
        assertNull(secret())
    }

    @Test
    fun rightPinLogsWebClientInAndLocksAfterFiveMinutesPaused() {
        savedProfile()
        val controller = AppHarness.startMain()
        val activity = controller.get()
        val pin = AppHarness.pin(activity)
        assertEquals(ScreenType.VERIFY, pin.viewBinding.pinScreen.screenType)
        // A saved profile means the activity starts locked, waiting for the PIN.
        assertFalse(pin.unlocked)
        type(activity, "1357")
        // The right PIN sends the stored credentials to the page's login function.
        AppHarness.until { assertEquals("window.login(\"user@x\",\"master\")", AppHarness.lastScript(activity)) }
        // The page shares its credentials after logging in, and only then does pin.unlocked become
        // true.
        share(activity)
        assertTrue(pin.unlocked)
        assertEquals(View.GONE, pin.viewBinding.pinScreen.visibility)
        // Marks the page as finished loading before the pause and resume checks below.
        AppHarness.bridge(activity).pageFinishedReported = true
        controller.pause()
        // The app reads the wall clock: the pause is dated back instead.
        pin.lastActiveTimestamp -= Duration.ofMinutes(4).toMillis()
        controller.resume()
        AppHarness.idle()
        // Within five minutes the page is only asked whether its session still holds: it does.
        assertEquals("window.isLoggedIn(false)", AppHarness.lastScript(activity))
        // The page answers that its session holds, so the app stays unlocked.
        AppHarness.pageAnswers(activity, "true")
        assertTrue(pin.unlocked)
        assertEquals(View.GONE, pin.viewBinding.pinScreen.visibility)
        controller.pause()
        // Six minutes is over the limit, so resuming locks the app and shows VERIFY.
        pin.lastActiveTimestamp -= Duration.ofMinutes(6).toMillis()
        controller.resume()
        AppHarness.idle()
        assertFalse(pin.unlocked)
        assertEquals(View.VISIBLE, pin.viewBinding.pinScreen.visibility)
        assertEquals(ScreenType.VERIFY, pin.viewBinding.pinScreen.screenType)
        // Locked, back doesn't dismiss the PIN screen: it goes to the web client.
        activity.onBackPressed()
        assertEquals("window.callWhenNativeBackButton()", AppHarness.lastScript(activity))
        assertEquals(View.VISIBLE, pin.viewBinding.pinScreen.visibility)
        // The right PIN shows the app again while the page's session holds, with no new login.
        type(activity, "1357")
        // Unlocking after the lock asks the page about its session again instead of logging in.
        AppHarness.until { assertEquals("window.isLoggedIn(false)", AppHarness.lastScript(activity)) }
        AppHarness.pageAnswers(activity, "true")
        assertTrue(pin.unlocked)
        assertEquals(View.GONE, pin.viewBinding.pinScreen.visibility)
    }

    @Test
    fun backStepsBackAndDismisses() {
        val activity = AppHarness.startMain().get()
        val screen = AppHarness.pin(activity).viewBinding.pinScreen
        share(activity)
        type(activity, "1357")
        // From REENTER, back returns to CREATE. Back on CREATE then hides the screen, because no
        // profile exists yet to lock on.
        activity.onBackPressed()
        assertEquals(ScreenType.CREATE, screen.screenType)
        activity.onBackPressed()
        assertEquals(View.GONE, screen.visibility)
    }

    @Test
    fun settingsDialogSwitchesDiagnostics() {
        val activity = AppHarness.startMain().get()
        val screen = AppHarness.pin(activity).viewBinding.pinScreen
        // The settings button opens the PinSettings dialog, and the looper is drained so the
        // fragment is added.
        screen.findViewById<View>(R.id.settings_button).performClick()
        AppHarness.idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("PinSettings") as PinSettingsFragment
        assertFalse(dialog.binding!!.checkBox.isChecked)
        // Ticking the box stores isDiagnosticsEnabled as true and sends onResume to the page.
        dialog.binding!!.checkBox.performClick()
        AppHarness.idle()
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isDiagnosticsEnabled", false))
        assertEquals("window.mobileEmit('onResume')", AppHarness.lastScript(activity))
        // The dialog's button dismisses it, removing the fragment.
        dialog.binding!!.button.performClick()
        AppHarness.idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("PinSettings"))
    }
}
