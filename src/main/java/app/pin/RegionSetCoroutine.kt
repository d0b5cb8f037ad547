package app.pin

import android.widget.Toast

class RegionSetCoroutine(private val owner: DebugOverlay) {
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
