package services9

import android.content.Intent
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import org.robolectric.shadows.ShadowToast
import testsupport.AppHarness
import testsupport.Page
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NavigationJobTest {
    @Test
    fun nativeScreensOpenAndTheAppClosesOnlyOnASecondBackWithinTwoSeconds() {
        val activity = AppHarness.startMain().get()
        Page.send(activity, "openNativeScreen", "security")
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        Page.send(activity, "openNativeBrowserWithURL", """{"url":"help.example/faq"}""")
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://help.example/faq", browser.action to browser.dataString)

        Page.send(activity, "tryToCloseApp")
        assertEquals("Tap back again to exit", ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        Page.send(activity, "tryToCloseApp")
        assertFalse(activity.isFinishing)
        Page.send(activity, "tryToCloseApp")
        assertTrue(activity.isFinishing)
    }
}
