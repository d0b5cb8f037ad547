/*
 * Decrypts an SJCL-format message with a string key by parsing out its parts and passing them to a
 * native routine.
 */
package adapter

import com.elrilio.shared.crypto.JNIBridge
import sjcl.SjclMessage

class DecryptedMessageCoroutine(private val message: String, private val key: String) {

    fun invokeSuspend(): Any {
        val cipher = SjclMessage(message)

        // The last argument converts keySize from bits to bytes, e.g. 256 becomes 32.
        return JNIBridge.getMsgFromJni(
            cipher.iv(),
            cipher.cipherText(),
            key.toByteArray(),
            cipher.salt(),
            cipher.iterations(),
            cipher.keySize() / Byte.SIZE_BITS
        )
    }
}
