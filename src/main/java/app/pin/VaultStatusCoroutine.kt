/*
 * Asks the web layer, through the promise bridge, whether a login token is available. It suspends
 * until BooleanResultCallback resumes the continuation, then shows the result in a toast.
 */
package app.pin

import android.widget.Toast
import app.passwordmanager.BooleanResultCallback
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope

class VaultStatusCoroutine(private val owner: DebugOverlay) : suspend (CoroutineScope) -> Unit {
  /** Runs as a launch block (the debug overlay's Java listeners launch it). */
  override suspend fun invoke(scope: CoroutineScope) = invoke()

  suspend operator fun invoke() {
    try {
      val status = suspendCoroutine<Boolean> {
        owner.pwmComponent.webInterface.promiseBridge.evaluatePromise("window.isLoginTokenAvailable()", BooleanResultCallback(it))
      }
      // The boolean is appended straight after the text, for example "Vault unlockedtrue".
      Toast.makeText(owner.context, "Vault unlocked$status", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
      Toast.makeText(owner.context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
    }
  }
}
