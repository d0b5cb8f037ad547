/*
 * Fixed-message exception that Decryptor throws after logging whenever any decryption step fails.
 */
package crypto

class DecryptionException : Exception("Unable to decypt")
