package app.pin

import android.widget.Toast

class SetPasswordCoroutine(
  private val owner: DebugOverlay,
  val `$password`: String,
) {
  suspend operator fun invoke() {
    try {
      // Only failures are reported; a successful login shows nothing.
      owner.pwmComponent.loginWithPairingId(`$password`)
    } catch (e: Exception) {
      Toast.makeText(owner.context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
    }
  }
}
