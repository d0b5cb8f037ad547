package app.pin

import kotlinx.coroutines.CoroutineScope

/**
 * Reports the component's login state in a green snackbar.
 */
class IsLoggedInCoroutine(private val owner: DebugOverlay) : suspend (CoroutineScope) -> Unit {
  /** Runs as a launch block (the debug overlay's Java listeners launch it). */
  override suspend fun invoke(scope: CoroutineScope) = invoke()

  suspend operator fun invoke() {
    val booleanValue = owner.pwmComponent.isLoggedIn()
    owner.showSnackbar("IsLoggedIn: $booleanValue")
  }
}
