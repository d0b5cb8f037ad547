package app.pin

import app.bridge.StringValueCallback
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope

class CurrentScreenCoroutine(private val owner: DebugOverlay) : suspend (CoroutineScope) -> Unit {
  /** Runs as a launch block (the debug overlay's Java listeners launch it). */
  override suspend fun invoke(scope: CoroutineScope) = invoke()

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
