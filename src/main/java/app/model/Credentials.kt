package app.model

/** A login: the account's username (its e-mail) and its master password. */
data class Credentials(val username: String, val password: String)
