package model

/** A login captured by the autofill save request, handed to the web client once. */
data class CapturedAccount(val username: String, val password: String, val url: String)
