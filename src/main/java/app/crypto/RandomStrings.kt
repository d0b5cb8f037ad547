/*
 * Builds random strings by drawing each character independently and uniformly from a given
 * alphabet.
 */
package app.crypto

import android.os.Build
import java.security.SecureRandom
import java.util.Random

object RandomStrings {
    fun randomString(length: Int, alphabet: String): String {
        // On API 26 and above the platform's strong SecureRandom is used; on older versions a
        // default SecureRandom is used.
        val source: Random = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SecureRandom.getInstanceStrong()
        } else {
            SecureRandom()
        }

        return StringBuilder(length).apply {
            repeat(length) {
                append(alphabet[source.nextInt(alphabet.length)])
            }
        }.toString()
    }
}
