/*
 * Checks changeLocale end to end. The command stores the chosen tag in the default shared
 * preferences and recreates the activity with resources in that language. The locale change itself
 * destroys the old WebView, while the recreation mark keeps the old activity's onDestroy from
 * destroying it again; the mark must be cleared afterwards. The recreated activity then answers
 * getLocale and builds language-specific links from the stored tag.
 */
package tests.services

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.preference.PreferenceManager
import com.elrilio.android.MainActivity
import com.elrilio.android.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.AppHarness
import testsupport.Page
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LocaleTest {
    /**
     * Captured when the test instance is built, before any test can change the JVM default.
     */
    private val jvmLocale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(jvmLocale)

    @Test
    fun changeLocaleStoresItAndRecreatesTheActivityInIt() {
        val controller = AppHarness.startMain()
        val activity = controller.get()
        Page.ask(activity, "getLocale", "1")
        assertEquals("resolve" to "en", Page.answer(activity, "1"))
        val oldWebView = AppHarness.webView(activity)
        // ON_DESTROY reaches observers before MainActivity.onDestroy reads (and resets) the mark.
        var recreatedWhenDestroyed = false
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) recreatedWhenDestroyed = AppHarness.pin(activity).recreated
        })

        Page.send(activity, "changeLocale", """{"locale":"sv-SE"}""")
        // The controller now holds the activity created by the recreation.
        val recreated: MainActivity = controller.get()
        assertNotSame(activity, recreated)
        assertEquals("sv-SE", PreferenceManager.getDefaultSharedPreferences(activity)
            .getString("Locale.Helper.Selected.Language", null))
        // applyLocale destroyed the old WebView and marked it so; the old activity's onDestroy left it alone.
        assertTrue(shadowOf(oldWebView).wasDestroyCalled())
        assertTrue(recreatedWhenDestroyed)
        // The mark is cleared again once the old activity has been destroyed.
        assertFalse(AppHarness.pin(activity).recreated)
        assertFalse(shadowOf(AppHarness.webView(recreated)).wasDestroyCalled())
        // Only the tag's language part, "sv", is checked in the new configuration.
        assertEquals("sv", recreated.resources.configuration.locales[0].language)
        Page.ask(recreated, "getLocale", "2")
        assertEquals("resolve" to "sv-SE", Page.answer(recreated, "2"))

        // The autofill setup screen's help link opens the page for the chosen language (LCID 1053).
        AppHarness.pin(recreated).viewBinding.enableAutoFill.findViewById<View>(R.id.info_text).performClick()
        val help = shadowOf(recreated).nextStartedActivity.dataString!!
        assertTrue(help, help.contains("/1053/"))
    }
}
