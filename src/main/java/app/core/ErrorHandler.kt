package app.core

/** Where the app reports errors and messages. */
interface ErrorHandler {
    fun logException(e: Exception)
    fun captureMessage(message: String)
}
