package app.model

/** The salt the web client shares for deriving the vault key from the master password. */
data class CryptoSalt(val salt: String)
