package app.pin

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

class SetPasswordCoroutine(
  private val owner: DebugOverlay,
  val `$password`: String,
) : suspend (CoroutineScope) -> Unit {
  /** Runs as a launch block (the debug overlay's Java listeners launch it). */
  override suspend fun invoke(scope: CoroutineScope) = invoke()

  suspend operator fun invoke() {
    try {
      // Only failures are reported; a successful login shows nothing.
      owner.pwmComponent.loginWithPairingId(`$password`)
    } catch (e: Exception) {
      Toast.makeText(owner.context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
    }
  }
}
