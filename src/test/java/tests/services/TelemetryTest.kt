/*
 * Checks that a finished page load makes the app ask the page for telemetry and copy the answer
 * into Sentry's scope tags. Sentry is initialised with a no-op transport so nothing is sent, and
 * it is closed after each test so its global state does not carry over.
 */
package tests.services

import io.sentry.NoOpTransportFactory
import io.sentry.Sentry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testsupport.AppHarness

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    @After
    fun closeSentry() = Sentry.close()

    @Test
    fun pageLoadSetsTheSentryTagsFromThePagesTelemetry() {
        Sentry.init {
            // Sentry only starts with a DSN; the no-op transport below keeps events from being
            // sent anywhere.
            it.dsn = "https://key@sentry.invalid/1"
            it.setTransportFactory(NoOpTransportFactory.getInstance())
        }
        val activity = AppHarness.startMain().get()
        val webView = shadowOf(AppHarness.webView(activity))
        // The WebView reports the index page MainActivity loaded as finished.
        AppHarness.bridge(activity).onPageFinished(AppHarness.webView(activity), webView.lastLoadedUrl)
        // Step the main looper only until the page is asked: later tasks evaluate other scripts.
        repeat(5) { if (webView.lastEvaluatedJavascript == null) ShadowLooper.runMainLooperOneTask() }
        assertEquals("window.getTelemetryData()", webView.lastEvaluatedJavascript)
        // The tag names differ from the page's keys (branch becomes webViewBranch, for example),
        // while apiVersion keeps its name.
        AppHarness.pageAnswers(activity, """{"environment":"staging","branch":"main","version":"4.2.0","apiVersion":"12"}""")
        var tags: Map<String, String> = emptyMap()
        // Copied inside the callback to take a snapshot of the scope's tags.
        Sentry.configureScope { tags = HashMap(it.tags) }
        assertEquals(
            mapOf("webViewBranch" to "main", "webViewEnvironment" to "staging", "webViewVersion" to "4.2.0", "apiVersion" to "12"),
            tags
        )
    }
}
