package crypto

import android.util.Base64
import android.util.Log
import com.elrilio.shared.crypto.JNIBridge
import com.google.common.hash.Hashing
import org.libsodium.jni.encoders.Encoder
import app.crypto.PasswordHasher
import java.nio.charset.Charset
import app.model.Credentials
import org.json.JSONObject
import org.libsodium.jni.SodiumJNI
import model.Account

/**
 * Build a decryptor object
 * @constructor create a decryptor object
 */
class Decryptor : CryptoBase() {

    /**
     * Decrypts the account's wrapped object with the stored password and the given credentials
     * @param account to be decrypted
     * @param credentials used to derive the key that unwraps the account key
     * @return Decrypted String
     * @throws DecryptionException when any step fails
     */
    fun decrypt(account: Account, credentials: Credentials) : String {
        // Every failure is logged and rethrown as DecryptionException, including a null key,
        // malformed JSON or a native error.
        return try {
            // The inner key is the stored password hashed with the hex-encoded digest of the
            // credentials' secret.
            val innerKey = key?.let {
                // Uses the platform default charset, so non-ASCII secrets can digest differently
                // across devices.
                val innerKey = Hashing.sha256()
                    .hashString(credentials.password, Charset.defaultCharset()).asBytes()

                val base64keyEncoded = if ("HEX" == "B64") {
                    Base64.encodeToString(innerKey, Base64.NO_WRAP)
                } else {
                    Encoder.HEX.encode(innerKey)
                }
                //Hashing the encoded credentials with the password
                PasswordHasher.hashPassword(base64keyEncoded, it.salt)

            } ?: throw Exception()

            // wrapped_key must be JSON with base64 iv, salt and ct fields and integer v, iter, ks
            // and ts fields. A missing field throws.
            val wrappedKeyMessage = JSONObject(account.wrapped_key)

            val wrappedIv = Base64.decode(wrappedKeyMessage.getString("iv"), Base64.DEFAULT)
            val wrappedSalt = Base64.decode(wrappedKeyMessage.getString("salt"), Base64.DEFAULT)
            val wrappedCt = Base64.decode(wrappedKeyMessage.getString("ct"), Base64.DEFAULT)
            val wrappedVersion= wrappedKeyMessage.getInt("v")
            val wrappedIter= wrappedKeyMessage.getInt("iter")
            val wrappedKs= wrappedKeyMessage.getInt("ks")
            val wrappedTs= wrappedKeyMessage.getInt("ts")

            // ks is in bits and is divided by 8 to give bytes, so 256 becomes 32.
            val wrappedKeyDecrypted = JNIBridge.getMsgFromJni(wrappedIv, wrappedCt,
                innerKey.toByteArray(Charset.forName("UTF-8")), wrappedSalt, wrappedIter, wrappedKs/8)

            val privateKey = Encoder.HEX.decode(account.user_private_key)
            val publicKey = Encoder.HEX.decode(account.user_public_key)
            // The unwrapped key is hex text. Decoding it yields the secret key that opens the sealed box.
            val secretKey = Encoder.HEX.decode(wrappedKeyDecrypted)

            // Sealed boxes carry 48 bytes of overhead
            val decryptedPrivateKey = ByteArray(privateKey.size - 48)
            val openResult = SodiumJNI.crypto_box_seal_open(decryptedPrivateKey, privateKey, privateKey.size, publicKey, secretKey)
            if (openResult != 0) throw Exception("crypto_box_seal_open failed")

            // The opened private key bytes are read as text and become the password for the second
            // layer.
            val wrappedPrivKey = String(decryptedPrivateKey, Encoder.CHARSET)
            // wrapped_obj uses the same JSON layout as wrapped_key.
            val wrappedObjJson = JSONObject(account.wrapped_obj)

            val wrappedPrivateKeyIv = Base64.decode(wrappedObjJson.getString("iv"), Base64.DEFAULT)
            val wrappedPrivateKeySalt = Base64.decode(wrappedObjJson.getString("salt"), Base64.DEFAULT)
            val wrappedPrivateKey = Base64.decode(wrappedObjJson.getString("ct"), Base64.DEFAULT)
            val wrappedPrivateKeyVersion= wrappedObjJson.getInt("v")
            val wrappedPrivateKeyIter= wrappedObjJson.getInt("iter")
            val wrappedPrivateKeyKs= wrappedObjJson.getInt("ks")
            val wrappedPrivateKeyTs= wrappedObjJson.getInt("ts")

            // This is the same native call as the first layer. Its output is the returned
            // plaintext.
            val wrappedPrivateKeyDecrypted = JNIBridge.getMsgFromJni(
                wrappedPrivateKeyIv, wrappedPrivateKey,
                wrappedPrivKey.toByteArray(Charset.forName("UTF-8")), wrappedPrivateKeySalt,
                wrappedPrivateKeyIter, wrappedPrivateKeyKs/8)
            wrappedPrivateKeyDecrypted
        } catch (ex : Exception) {
            Log.e("Error", ex.message, ex)
            throw DecryptionException()
        }
    }
}
