/*
 * Checks the SSO window command. handleSSOWindow opens the login URL in a custom tab, with the
 * redirect rewritten to the app's own scheme, and leaves the promise open. A deep link that later
 * arrives on that scheme resolves the promise with the full redirect URL, while resuming without
 * one rejects it as canceled.
 */
package tests.services

import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.elrilio.android.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.AppHarness
import testsupport.Page

@RunWith(RobolectricTestRunner::class)
class SsoTest {
    /**
     * The redirect_url in the query matches redirectUrlPrefix; that matching part is what appears
     * rewritten in the tab's URL.
     */
    private val request =
        """{"url":"https://sso.example/auth?redirect_url=https://portal.example/sso","redirectUrlPrefix":"https://portal.example/sso"}"""

    @Test
    fun redirectDeepLinkResolvesTheWindowAndResumingWithoutItRejects() {
        val controller = AppHarness.startMain()
        val activity = controller.get()
        Page.ask(activity, "handleSSOWindow", "7", request)
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        // EXTRA_SESSION marks the intent as a custom-tab launch.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        assertEquals("https://sso.example/auth?redirect_url=elrilio://portal.example/sso", tab.dataString)

        // The browser follows the redirect to the app's scheme; the manifest routes it to MainActivity.
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("elrilio://portal.example/sso?code=42"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolving through the package manager checks the manifest's intent filter, not just the
        // intent the test built.
        assertEquals(MainActivity::class.java.name, activity.packageManager.resolveActivity(redirect, 0)!!.activityInfo.name)
        controller.pause()
        controller.newIntent(redirect)
        controller.resume()
        AppHarness.idle()
        val (settled, value) = Page.answer(activity, "7")
        assertEquals("resolve" to "elrilio://portal.example/sso?code=42", settled to JSONObject(value).getString("url"))

        Page.ask(activity, "handleSSOWindow", "8", request)
        // No deep link this time: a plain return to the app settles the open promise as rejected.
        controller.pause().resume()
        AppHarness.idle()
        assertEquals("reject" to "canceled", Page.answer(activity, "8"))
    }
}
