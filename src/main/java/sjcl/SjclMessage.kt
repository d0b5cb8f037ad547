/*
 * Holds an SJCL-style JSON message and reads its fields, and builds new messages by encrypting
 * text through JNIBridge with a fresh random IV and salt. The JSON is parsed once at construction,
 * while the byte fields are decoded from Base64 on every call. toString gives back the exact text
 * the message was built from.
 */
package sjcl

import android.util.Base64
import com.elrilio.shared.crypto.JNIBridge
import java.security.SecureRandom
import org.json.JSONObject

/**
 * An SJCL message in its JSON form: iv, v, iter, ks, ts, mode, adata, cipher, salt and ct, the
 * byte values in Base64.
 */
class SjclMessage(private val json: String) {
    /**
     * Parsed once at construction, so malformed JSON throws JSONException from the constructor.
     */
    private val message = JSONObject(json)

    fun cipherText(): ByteArray = bytes("ct")

    fun iv(): ByteArray = bytes("iv")

    fun salt(): ByteArray = bytes("salt")

    fun iterations(): Int = message.getInt("iter")

    /** The AES key length in bits. */
    fun keySize(): Int = message.getInt("ks")

    /** The message's JSON text. */
    override fun toString(): String = json

    /**
     * A missing field throws JSONException. DEFAULT decoding also accepts line breaks inside the
     * Base64.
     */
    private fun bytes(name: String): ByteArray = Base64.decode(message.getString(name), Base64.DEFAULT)

    companion object {
        /**
         * Encrypts [plaintext] (as UTF-8) with [password] as sjcl.encrypt does, with a fresh
         * random 16-byte IV and 8-byte salt.
         * @param keySize the AES key length in bits (128, 192 or 256)
         */
        @JvmStatic
        fun encrypt(plaintext: String, password: String, iterations: Int, keySize: Int): SjclMessage {
            val random = SecureRandom()
            val iv = ByteArray(16).also { random.nextBytes(it) }
            val salt = ByteArray(8).also { random.nextBytes(it) }
            // The key size goes over in bytes as keySize / 8: 256 bits gives 32 bytes and 128
            // gives 16.
            val cipherText = JNIBridge.encryptMsg(
                iv, plaintext.toByteArray(Charsets.UTF_8), password.toByteArray(Charsets.UTF_8),
                salt, iterations, keySize / Byte.SIZE_BITS
            )
            // Written as sjcl.json.encode writes it: its decoder takes no escapes, such as the
            // "\/" that JSONObject puts for a "/" of Base64.
            return SjclMessage(
                "{\"iv\":\"${base64(iv)}\",\"v\":1,\"iter\":$iterations,\"ks\":$keySize,\"ts\":64," +
                    "\"mode\":\"ccm\",\"adata\":\"\",\"cipher\":\"aes\",\"salt\":\"${base64(salt)}\"," +
                    "\"ct\":\"${base64(cipherText)}\"}"
            )
        }

        // NO_WRAP keeps the Base64 on one line, with no newline to break the JSON string it is
        // written into.
        private fun base64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
