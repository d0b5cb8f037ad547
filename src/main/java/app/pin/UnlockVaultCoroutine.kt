package app.pin

import android.widget.Toast

class UnlockVaultCoroutine(
  private val owner: DebugOverlay,
  val `$password`: String,
) {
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
