package app.autofill.parser

import java.util.regex.Pattern

/**
 * Words that mark an HTML input as a password or a username field, matched (case-insensitively,
 * anywhere in the text) against its id, name, class, label or placeholder.
 */
object FieldPatterns {
    val passwordPattern: Pattern = Pattern.compile(
        "pass|pwd|kennwort|contrase|senha|wachtwoord|has[lł]o|heslo|parola|l[oö]senord|salasana",
        Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
    )

    val usernamePattern: Pattern = Pattern.compile(
        "user|login|e-?mail|account|benutzer|usuario|utilisateur|identifi",
        Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
    )
}
