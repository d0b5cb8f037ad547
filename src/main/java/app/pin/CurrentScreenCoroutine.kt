package app.pin

import app.bridge.StringValueCallback
import kotlin.coroutines.suspendCoroutine

class CurrentScreenCoroutine(private val owner: DebugOverlay) {
  suspend operator fun invoke() {
    // Suspends until StringValueCallback resumes it with the script's result.
    val screen = suspendCoroutine<String> {
      owner.pwmComponent.webInterface.webView.evaluateJavascript(
        "window.getCurrentScreen()",
        StringValueCallback(it)
      )
    }
    owner.showSnackbar("Current screen: $screen")
  }
}
