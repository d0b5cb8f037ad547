/*
 * Starts the main activity and prints its class and title, whether each of the three screens is
 * visible, the URL the WebView last loaded, and the class behind each JavaScript interface name.
 * Nothing is asserted.
 */
package starts

import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.AppHarness

/**
 * Starts the app under Robolectric (Android's stand-in here) and prints what shows.
 * Run: mvn -B -q test -Dtest=MainActivityStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityStart {
    @Test
    fun start() {
        val activity = AppHarness.startMain().get()
        // The three screens are children reached through the PIN component's view binding.
        val binding = AppHarness.pin(activity).viewBinding
        val screens = mapOf(
            "password manager (WebView)" to binding.passwordManagerComponent,
            "PIN screen" to binding.pinScreen,
            "enable autofill" to binding.enableAutoFill,
        )
        println("Activity: ${activity.javaClass.name}, title: ${activity.title}")
        for ((name, view) in screens) {
            println("  $name: ${if (view.visibility == View.VISIBLE) "visible" else "hidden"}")
        }
        // The shadow records what was loaded into the WebView and which JavaScript interfaces were
        // added.
        val webView = shadowOf(AppHarness.webView(activity))
        println("WebView loaded: ${webView.lastLoadedUrl}")
        for (name in listOf("Android", "NativePromiseResolver")) {
            // A name with no interface prints as null, because of the ?. calls.
            println("  window.$name = ${webView.getJavascriptInterface(name)?.javaClass?.name}")
        }
    }
}
