/*
 * Drives the debug overlay through every button, with the overlay pref set before MainActivity
 * starts. Each click runs queued main-thread work and returns the last script the WebView was
 * asked to evaluate. settle plays the page's answer to a native promise, and snackbars walks the
 * view tree for snackbar texts. The test checks scripts, toasts, snackbars, prefs and a scheduled
 * alarm, then closes the overlay.
 */
package tests.app

import android.app.AlarmManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.pin.DebugOverlay
import com.elrilio.android.MainActivity
import com.elrilio.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testsupport.AppHarness

/** The debug overlay MainActivity adds when the debug pref is on, and each of its buttons. */
@RunWith(RobolectricTestRunner::class)
class DebugOverlayTest {
    private lateinit var main: MainActivity

    private fun click(button: View): String? {
        button.performClick()
        AppHarness.idle()
        return AppHarness.lastScript(main)
    }

    /** Plays the page settling the promise native code just asked for (JsPromiseBridge's handle). */
    private fun settle(value: String) {
        // Takes the quoted handle after resolveNativePromise(' in the last script: a script
        // starting resolveNativePromise('h1', gives h1. Each !! fails the test if there is no
        // script or no handle.
        val handle = Regex("resolveNativePromise\\('([^']+)'").find(AppHarness.lastScript(main)!!)!!.groupValues[1]
        AppHarness.bridge(main).promiseBridge.resolveNativePromise(handle, value)
        AppHarness.idle()
    }

    /**
     * Depth-first: a snackbar text view yields its text, a group yields its children's results in
     * order, and any other view yields nothing.
     */
    private fun snackbars(view: View): List<String> = when {
        view.id == R.id.snackbar_text -> listOf((view as TextView).text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { snackbars(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun overlayShowsAndEachButtonRunsItsAction() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // commit writes synchronously, so the pref is stored before the activity reads it at
        // start.
        prefs.edit().putBoolean("shouldDisplayDebugOverlay", true).commit()
        main = AppHarness.startMain().get()
        val pin = AppHarness.pin(main)
        // single fails unless exactly one overlay was added to the PIN component.
        val overlay = (0 until pin.childCount).map { pin.getChildAt(it) }.filterIsInstance<DebugOverlay>().single()
        val ui = overlay.viewBinding

        assertEquals(View.VISIBLE, ui.fab.visibility)
        ui.fab.performClick()
        assertEquals(View.VISIBLE, ui.scrollView.visibility)
        // The third spinner entry; the script it produces redirects the page to settings.
        ui.optionSpinner.setSelection(2)
        AppHarness.idle()
        assertTrue(AppHarness.lastScript(main)!!.endsWith("redirectTo=' + \"\\/settings\""))
        click(ui.fragmentButton)
        assertEquals(View.INVISIBLE, ui.panel.visibility)

        assertTrue(click(ui.componentButton)!!.contains("executeNativeCall('handleSSOWindow'"))
        assertEquals("window.callWhenNativeBackButton()", click(ui.layoutButton))
        assertEquals("window.mobileEmit('onResume')", click(ui.multiButton))
        assertTrue(click(ui.prefsDumpButton)!!.startsWith("window.login(\"demo.user@mail.example\""))
        assertEquals("window.getCurrentScreen()", click(ui.actionButton))
        click(ui.lastActionButton)
        assertTrue(snackbars(main.window.decorView).contains("IsLoggedIn: false"))
        ui.pinInput.setText("pairing-1")
        assertTrue(click(ui.overlayMultiButton)!!.startsWith("window.loginWithPairingId(\"pairing-1\")"))

        assertTrue(click(ui.prefsButton)!!.startsWith("window.isLoginTokenAvailable()"))
        // The resolved value is appended to the toast text, which is why "true" follows the
        // message.
        settle("true")
        assertEquals("Vault unlockedtrue", ShadowToast.getTextOfLatestToast())
        ui.passwordInput.setText("master")
        assertTrue(click(ui.runActionButton)!!.startsWith("window.unlockVault(\"master\")"))
        // With null resolved, the toast shows the message alone.
        settle("null")
        assertEquals("Vault unlocked", ShadowToast.getTextOfLatestToast())
        assertTrue(click(ui.overlayLayoutButton)!!.startsWith("window.setRegion('deu')"))
        settle("null")
        assertEquals("Region set!", ShadowToast.getTextOfLatestToast())

        click(ui.rootMockButton)
        // The default here is true, so the assertion passes only if the click actually stored
        // false.
        assertFalse(prefs.getBoolean("DEBUG_isDeviceRooted", true))
        assertEquals("Root mock: false", ui.rootMockButton.text.toString())
        // One known entry in cryptor_prefs, so the settings button's toast lists exactly that key.
        app.getSharedPreferences("cryptor_prefs", Context.MODE_PRIVATE).edit().putString("k", "v").commit()
        click(ui.settingsButton)
        assertEquals("[k]", ShadowToast.getTextOfLatestToast())
        assertTrue(click(ui.componentActionButton)!!.contains("redirect-mobile?redirectTo="))
        // Besides sending the redirect, the component action button cleared cryptor_prefs.
        assertTrue(app.getSharedPreferences("cryptor_prefs", Context.MODE_PRIVATE).all.isEmpty())

        click(ui.notificationButton)
        // The notification button scheduled an alarm with the AlarmManager.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
        click(ui.overlayActionButton)
        assertEquals(View.GONE, ui.scrollView.visibility)
        click(ui.closeButton)
        // Closing detaches the overlay from its parent view.
        assertNull(overlay.parent)
    }
}
