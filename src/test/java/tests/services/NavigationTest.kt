/*
 * Exercises navigation commands, deep links and the login flow from the native side. Commands go
 * in through Page.send, and their effects are read from started intents, toasts and the activity's
 * finishing state. Scripts that native code evaluates are read with AppHarness.lastScript and
 * answered with AppHarness.pageAnswers. The login test stores PIN credentials before start, so
 * typing the PIN starts work off the main thread; that is why it waits with AppHarness.until.
 * SelectedAutofillService supplies the autofill-service state that Robolectric's shadow lacks.
 */
package tests.services

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.autofill.AutofillManager
import app.pin.PinModule
import app.model.Credentials
import app.support.AppInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import org.robolectric.shadows.ShadowAutofillManager
import org.robolectric.shadows.ShadowToast
import testsupport.AppHarness
import testsupport.Page
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @Test
    fun nativeScreensOpenAndTheAppClosesOnlyOnASecondBackWithinTwoSeconds() {
        val activity = AppHarness.startMain().get()
        // The "security" screen name maps to the system security settings.
        Page.send(activity, "openNativeScreen", "security")
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        Page.send(activity, "openNativeBrowserWithURL", """{"url":"help.example/faq"}""")
        val browser = shadowOf(activity).nextStartedActivity
        // A URL given without a scheme is opened with https added.
        assertEquals(Intent.ACTION_VIEW to "https://help.example/faq", browser.action to browser.dataString)
        // A mail link on a device with no mail app opens nothing, and the app goes on.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(AppHarness.bridge(activity).shouldOverrideUrlLoading(AppHarness.webView(activity), "mailto:help@example.com"))
        // Turned off again, so later starts in this test are not checked.
        shadowOf(activity.application).checkActivities(false)

        Page.send(activity, "tryToCloseApp")
        assertEquals("Tap back again to exit", ShadowToast.getTextOfLatestToast())
        // 2100 ms is past the two-second window. The next press therefore counts as a first press
        // again and only shows the toast, and the third press, inside the new window, finishes the
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        Page.send(activity, "tryToCloseApp")
        assertFalse(activity.isFinishing)
        Page.send(activity, "tryToCloseApp")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deepLinkRouteOpensOnceThePageIsLoggedIn() {
        val controller = AppHarness.startMain()
        val activity = controller.get()
        // Marks the page as already loaded, so the deep link is handled without waiting for a
        // page-finished report.
        AppHarness.bridge(activity).pageFinishedReported = true
        // pause, newIntent, resume is the order in which Android hands a new intent to a running
        // activity.
        controller.pause()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("elrilio://login?invite=42")))
        controller.resume()
        AppHarness.idle()
        // Two login checks are answered true before the route is set.
        repeat(2) {
            assertEquals("window.isLoggedIn(false)", AppHarness.lastScript(activity))
            AppHarness.pageAnswers(activity, "true")
        }
        assertEquals("window.location.hash = '/redirect-mobile?redirectTo=' + \"login?invite=42\"", AppHarness.lastScript(activity))
    }

    @Test
    @Config(shadows = [SelectedAutofillService::class])
    fun failedLoginShowsThePageAgainSecondFactorKeepsThePinAwayAndAutofillTurnsOff() {
        val app = RuntimeEnvironment.getApplication()
        // Credentials are stored under this PIN before start, so the PIN screen has something to
        // unlock.
        assertTrue(PinModule(app, AppInfo(app)).repository.save("1357", Credentials("user@x", "master")))
        val controller = AppHarness.startMain()
        val activity = controller.get()
        val pin = AppHarness.pin(activity)
        AppHarness.typePin(pin.viewBinding.pinScreen, "1357")
        // The unlock finishes off the main thread, so this polls until the login script has been
        // evaluated.
        AppHarness.until { assertEquals("window.login(\"user@x\",\"master\")", AppHarness.lastScript(activity)) }
        Page.send(activity, "loginFailed")
        assertNull(pin.progressDialog)
        assertEquals(View.GONE to View.VISIBLE, pin.viewBinding.pinScreen.visibility to pin.viewBinding.passwordManagerComponent.visibility)

        // The user fetches the second factor from another app and comes back: no PIN is asked.
        Page.send(activity, "tfaIsRequired")
        controller.pause().resume()
        AppHarness.idle()
        assertEquals(View.GONE, pin.viewBinding.pinScreen.visibility)

        // Each call uses its own promise id, so the two answers cannot be mixed up.
        val autofillOn = { id: String ->
            Page.ask(activity, "getMobileSettings", id)
            JSONObject(Page.answer(activity, id).second).getBoolean("isAutoFillEnabled")
        }
        assertTrue(autofillOn("1"))
        // After disableAutoFill the shadow reports no enabled service, so the next settings answer
        // has autofill off.
        Page.send(activity, "disableAutoFill")
        assertFalse(autofillOn("2"))
    }
}

/** This app as the device's selected autofill service until it turns itself off (Robolectric's shadow has neither call). */
@Implements(AutofillManager::class)
class SelectedAutofillService : ShadowAutofillManager() {
    /**
     * Starts true so the app sees itself selected; only disableAutofillServices clears it.
     */
    private var selected = true

    @Implementation
    fun hasEnabledAutofillServices() = selected

    @Implementation
    fun disableAutofillServices() {
        selected = false
    }
}
