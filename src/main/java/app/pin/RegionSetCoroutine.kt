package app.pin

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

class RegionSetCoroutine(private val owner: DebugOverlay) : suspend (CoroutineScope) -> Unit {
  /** Runs as a launch block (the debug overlay's Java listeners launch it). */
  override suspend fun invoke(scope: CoroutineScope) = invoke()

  suspend operator fun invoke() {
    // Any failure is shown as a toast instead of propagating.
    try {
      owner.pwmComponent.setDefaultRegion()
      Toast.makeText(owner.context, "Region set!", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
      Toast.makeText(owner.context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
    }
  }
}
