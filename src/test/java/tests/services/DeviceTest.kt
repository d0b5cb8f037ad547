/*
 * Drives MainActivity's device commands the way the web page would: each test starts the activity
 * through AppHarness, asks a command with a promise id through Page, and reads back how that
 * promise was settled as a ("resolve"/"reject", value) pair. Between asks, the tests change the
 * Robolectric shadows of Build and KeyguardManager, a shared preference or the screenshot setting.
 * Each answer therefore has to come from the state at the moment of the ask, not from values fixed
 * when the activity started.
 */
package tests.services

import android.app.KeyguardManager
import android.content.Context
import android.view.WindowManager
import androidx.preference.PreferenceManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import testsupport.AppHarness
import testsupport.Page

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    @Test
    fun rootCheckAnswersMainActivitysCheckUnlessTheDebugPrefOverridesIt() {
        // Set before the activity starts, so the first answer comes from the real check, which
        // takes this build as rooted.
        ShadowBuild.setTags("test-keys")
        val activity = AppHarness.startMain().get()
        Page.ask(activity, "isRooted", "1")
        assertEquals("resolve" to "true", Page.answer(activity, "1"))
        // commit() writes synchronously, so the override is stored before the second ask; the
        // debug preference then wins over the test-keys tags, which are still set.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("DEBUG_isDeviceRooted", false).commit()
        Page.ask(activity, "isRooted", "2")
        assertEquals("resolve" to "false", Page.answer(activity, "2"))
    }

    @Test
    fun screenshotSettingTogglesFlagSecureAndShowsInTheMobileSettings() {
        val activity = AppHarness.startMain().get()
        // Re-read on every call. Infix and binds tighter than !=, so this tests the FLAG_SECURE
        // bit of the window's current flags.
        val secure = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        // Screenshots start blocked: the window carries FLAG_SECURE from launch.
        assertTrue(secure())
        Page.ask(activity, "setScreenshotEnabled", "1", "true")
        assertEquals("resolve" to "", Page.answer(activity, "1"))
        assertEquals(false, secure())
        Page.send(activity, "disableAutoCapturing")
        Page.send(activity, "enableAutofillPopup")
        // Set after the two toggles, so the getMobileSettings asked next reports isDeviceSecure as
        // true.
        shadowOf(activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsDeviceSecure(true)

        Page.ask(activity, "getMobileSettings", "2")
        val settings = JSONObject(Page.answer(activity, "2").second)
        // Android's JSONObject keeps insertion order, so this pins the exact order in which the
        // app fills the settings object, not just the set of keys.
        assertEquals(
            listOf("biometryStatus", "hasBiometryBeenEnabledByUser", "isAutoFillEnabled", "isAutoFillSupported",
                "isAutoCapturingEnabled", "isAutofillPopupEnabled", "isKeyboardStyleAutoFillSupported",
                "isDeviceSecure", "isScreenshotEnabled", "isDiagnosticsEnabled"),
            settings.keys().asSequence().toList()
        )
        assertEquals(
            listOf(false, true, true, true),
            listOf("isAutoCapturingEnabled", "isAutofillPopupEnabled", "isDeviceSecure", "isScreenshotEnabled")
                .map { settings.getBoolean(it) }
        )

        // Turning screenshots off puts FLAG_SECURE back; the promise answer is not checked here.
        Page.ask(activity, "setScreenshotEnabled", "3", "false")
        assertTrue(secure())
    }

    @Test
    fun installUuidIsMadeOnceAndKept() {
        val activity = AppHarness.startMain().get()
        Page.ask(activity, "getInstallUUID", "1")
        val first = Page.answer(activity, "1").second
        Page.ask(activity, "getInstallUUID", "2")
        assertEquals("resolve" to first, Page.answer(activity, "2"))
        // 36 is the length of a UUID's canonical text form: 32 hex digits and 4 hyphens.
        assertEquals(36, first.length)
    }

    @Test
    fun diagnosticsSettingShowsInTheMobileSettings() {
        val activity = AppHarness.startMain().get()
        Page.ask(activity, "setDiagnostics", "1", "true")
        assertEquals("resolve" to "", Page.answer(activity, "1"))
        Page.ask(activity, "getMobileSettings", "2")
        assertTrue(JSONObject(Page.answer(activity, "2").second).getBoolean("isDiagnosticsEnabled"))
    }

    @Test
    fun deviceSecureAnswersTheKeyguard() {
        val activity = AppHarness.startMain().get()
        Page.ask(activity, "isDeviceSecure", "1")
        // The keyguard shadow starts unsecured, so the answer only flips after the shadow is
        // changed.
        assertEquals("resolve" to "false", Page.answer(activity, "1"))
        shadowOf(activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsDeviceSecure(true)
        Page.ask(activity, "isDeviceSecure", "2")
        assertEquals("resolve" to "true", Page.answer(activity, "2"))
    }
}
