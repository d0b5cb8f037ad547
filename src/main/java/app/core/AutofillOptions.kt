package app.core

/** The options the host app hands to the password manager, its autofill side and the bridge. */
interface AutofillOptions {
    fun errorHandler(): ErrorHandler
    fun version(): String
    fun isDebugOverlayEnabled(): Boolean
    fun isSettingsVisible(): Boolean
    /** The SharedPreferences file that holds the cryptor values. */
    fun cryptorPrefsName(): String
    /** The activity a notification opens. */
    fun mainActivityClass(): Class<*>
    fun logPageFinished()
}
