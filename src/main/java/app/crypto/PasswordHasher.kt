/*
 * Derives a hex-encoded 32-byte digest from a password and a hex salt by running libsodium's
 * crypto_pwhash twice. The first pass produces 512 bytes and keeps only the last 384, which become
 * the password input of a second pass run at the minimum limits. The object's init block loads and
 * initializes libsodium on first access, before any hashing call.
 */
package app.crypto

import org.libsodium.jni.NaCl
import org.libsodium.jni.SodiumJNI
import org.libsodium.jni.encoders.Encoder

object PasswordHasher {
    init {
        // Loads the native library (NaCl's static initialization) before sodium_init()
        NaCl.sodium()
        SodiumJNI.sodium_init()
    }

    fun hashPassword(
        password: String,
        salt: String
    ): String {
        // The first pass uses the moderate operations limit but only the interactive memory limit,
        // so its cost comes mostly from iterations.
        val crypto_pwhash_opslimit_moderate = SodiumJNI.crypto_pwhash_opslimit_moderate()
        val crypto_pwhash_memlimit_interactive = SodiumJNI.crypto_pwhash_memlimit_interactive()
        val defaultHash: ByteArray
        // First pass hashing with Argon2
        val intermediateHash = ByteArray(512).also {
            SodiumJNI.crypto_pwhash(
                it,
                it.size,
                password.toByteArray(Encoder.CHARSET),
                password.toByteArray(Encoder.CHARSET).size,
                Encoder.HEX.decode(salt),
                crypto_pwhash_opslimit_moderate,
                crypto_pwhash_memlimit_interactive,
                2 // Argon2id
            )
        }.copyOfRange(128, 512)
        // Second pass hashing with Argon2
        defaultHash = ByteArray(32).also {
            // Both passes decode and reuse the same salt, so equal password and salt always yield
            // the same 64-character hex string.
            SodiumJNI.crypto_pwhash(
                it,
                it.size,
                intermediateHash,
                intermediateHash.size,
                Encoder.HEX.decode(salt),
                SodiumJNI.crypto_pwhash_opslimit_min(),
                SodiumJNI.crypto_pwhash_memlimit_min(),
                2 // Argon2id
            )
        }
        return Encoder.HEX.encode(defaultHash)
    }
}
