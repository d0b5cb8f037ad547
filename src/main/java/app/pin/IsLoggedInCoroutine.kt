package app.pin

/**
 * Reports the component's login state in a green snackbar.
 */
class IsLoggedInCoroutine(private val owner: DebugOverlay) {
  suspend operator fun invoke() {
    val booleanValue = owner.pwmComponent.isLoggedIn()
    owner.showSnackbar("IsLoggedIn: $booleanValue")
  }
}
