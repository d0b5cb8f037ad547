package app.pin

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

class UnlockVaultCoroutine(
  private val owner: DebugOverlay,
  val `$password`: String,
) : suspend (CoroutineScope) -> Unit {
  /** Runs as a launch block (the debug overlay's Java listeners launch it). */
  override suspend fun invoke(scope: CoroutineScope) = invoke()

  suspend operator fun invoke() {
    try {
      owner.pwmComponent.unlockVault(`$password`)

      // Reached only when unlockVault returns without throwing; exceptions become an error toast.
      Toast.makeText(owner.context, "Vault unlocked", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
      Toast.makeText(owner.context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
    }
  }
}
