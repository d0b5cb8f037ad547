package adapter

import android.util.Base64
import app.crypto.RandomStrings
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.libsodium.jni.SodiumJNI
import u6.c_2
import xa.a_2

class CryptoAdapter : Adapter() {
    override suspend fun handleCommands(
        command: String,
        callbackId: String,
        args: String?
    ) {
        withContext(Dispatchers.IO) {
            try {
                when (command) {
                    "cryptoDecryptSJCL" -> decryptSjcl(callbackId, args)
                    "cryptoEncryptSJCL" -> encryptSjcl(callbackId, args)
                    "cryptoHashSHA" -> hashSha(callbackId, args)
                    "cryptoRandomBytesBuf" -> randomBytesBuf(callbackId, args)
                    "cryptoRandomString" -> randomString(callbackId, args)
                    "cryptoKdf" -> kdf(callbackId, args)
                    "cryptoGenericHash" -> genericHash(callbackId, args)
                    "cryptoCreateKeyPair" -> createKeyPair(callbackId)
                    "cryptoCreateSeedKeyPair" -> createSeedKeyPair(callbackId, args)
                    "cryptoBoxSeal" -> boxSeal(callbackId, args)
                    "cryptoBoxSealOpen" -> boxSealOpen(callbackId, args)
                }
            } catch (e: Exception) {
                rejectPromise(callbackId, "${command} CryptoModuleError: " + e.message)
            }

        }
    }

    private suspend fun boxSealOpen(callbackId:String, args: String?) {
        val params = JSONObject(args!!)
        val signature = params.getString("signature")
        val message = params.getString("message")
        val publicKey = params.getString("pubKey")
        val signatureBytes = a_2.e.a(signature)
        val messageBytes = a_2.e.a(message)
        val publicKeyBytes = a_2.e.a(publicKey)
        val plaintextBytes = ByteArray(signatureBytes.size - SodiumJNI.crypto_box_sealbytes())
        SodiumJNI.crypto_box_seal_open(plaintextBytes, signatureBytes, signatureBytes.size, messageBytes, publicKeyBytes)

        resolvePromise(callbackId, String(plaintextBytes, a_2.d))
    }

    private suspend fun boxSeal(callbackId: String, args: String?) {
        val params = JSONObject(args!!)
        val data = params.getString("data")
        val publicKey = params.getString("publicKey")
        val inputBytes = data.toByteArray()
        val publicKeyBytes = a_2.e.a(publicKey)
        val outputBytes = ByteArray(SodiumJNI.crypto_box_sealbytes() + inputBytes.size)

        SodiumJNI.crypto_box_seal(outputBytes, inputBytes, inputBytes.size, publicKeyBytes)

        val hexString = a_2.e.b(outputBytes)

        resolvePromise(callbackId, hexString)
    }

    private suspend fun createSeedKeyPair(callbackId: String,args: String?) {
        val params = JSONObject(args!!)
        val seed = params.getString("seed")
        val seedBytes = a_2.e.a(seed)

        val publicKeyBytes = ByteArray(SodiumJNI.crypto_box_publickeybytes())
        val secretKeyBytes = ByteArray(SodiumJNI.crypto_box_secretkeybytes())

        SodiumJNI.crypto_box_seed_keypair(publicKeyBytes, secretKeyBytes, seedBytes)

        val publicKey = a_2.e.b(publicKeyBytes)
        val secretKey = a_2.e.b(secretKeyBytes)

        val result = JSONObject()
        result.put("publicKey", publicKey)
        result.put("privateKey", secretKey)
        result.put("keyType", "x25519")

        resolvePromise(callbackId, result.toString())
    }

    private suspend fun createKeyPair(callbackId: String) {
        val publicKeyBytes = ByteArray(SodiumJNI.crypto_box_publickeybytes())
        val secretKeyBytes = ByteArray(SodiumJNI.crypto_box_secretkeybytes())

        SodiumJNI.crypto_box_keypair(publicKeyBytes, secretKeyBytes)

        val publicKey = a_2.e.b(publicKeyBytes)
        val secretKey = a_2.e.b(secretKeyBytes)

        val result = JSONObject()
        result.put("publicKey", publicKey)
        result.put("privateKey", secretKey)
        result.put("keyType", "x25519")

        resolvePromise(callbackId, result.toString())
    }

    private suspend fun genericHash(callbackId: String, args: String?) {
        val params = JSONObject(args!!)
        val hashLength = params.getInt("hashLength")
        val message = params.getString("message")
        val key = params.getString("key")
        val hashBytes = ByteArray(hashLength)
        val messageBytes = message.toByteArray()
        val keyBytes = key.toByteArray()

        SodiumJNI.crypto_generichash(hashBytes, hashLength, messageBytes, messageBytes.size, keyBytes, keyBytes.size)

        val hexString = a_2.e.b(hashBytes)
        resolvePromise(callbackId, hexString)
    }

    private suspend fun kdf(callbackId: String, args: String?) {
        val params = JSONObject(args!!)
        val password = params.getString("password")
        val salt = params.getString("salt")
        val hashLength = params.getInt("length")
        val opsLimit = params.getInt("opsLimit")
        val memLimit = params.getInt("memLimit")
        val algorithm = params.getInt("algorithm")
        val saltBytes = a_2.e.a(salt)
        val hashBytes = ByteArray(hashLength)
        val passwordBytes = a_2.e.a(password)

        SodiumJNI.crypto_pwhash(hashBytes, hashLength, passwordBytes, passwordBytes.size, saltBytes, opsLimit, memLimit, algorithm)

        val hexString = a_2.e.b(hashBytes)
        resolvePromise(callbackId, hexString)
    }

    private suspend fun randomString(callbackId: String, args: String?) {
        val params = JSONObject(args!!)
        val length = params.getInt("length")
        val charset = params.getString("charset")

        val randomString = RandomStrings.randomString(length, charset)

        resolvePromise(callbackId, randomString)
    }

    private suspend fun randomBytesBuf(callbackId: String, args: String?) {
        val byteLength = JSONObject(args!!).getInt("length")
        val randomBytes = ByteArray(byteLength.toInt())
        SodiumJNI.randombytes_buf(randomBytes, randomBytes.size)
        val randomHex = a_2.e.b(randomBytes)
        resolvePromise(callbackId, randomHex)
    }

    private suspend fun hashSha(callbackId: String, args: String?) {
        val params = JSONObject(args!!)
        val type = params.getString("type")
        val hashFormat = params.getString("hashFormat")
        val data = params.getString("data")
        val hashBytes = when (type) {
            "sha1" -> c_2.a_2.a.D0(data, Charset.defaultCharset()).a()
            "sha256" -> c_2.b_2.a.D0(data, Charset.defaultCharset()).a()
            "sha512" -> c_2.c_3.a.D0(data, Charset.defaultCharset()).a()
            else -> throw Exception("Invalid hash type.")
        }
        // "B64" selects Base64 output, anything else hex
        val hash = if (hashFormat == "B64") {
            Base64.encodeToString(hashBytes, Base64.NO_WRAP)
        } else {
            a_2.e.b(hashBytes)
        }
        resolvePromise(callbackId, hash)
    }

    private suspend fun decryptSjcl(callbackId: String, args: String?) {
        val params = JSONObject(args!!)
        val pass = params.getString("key")
        val ciphertext = params.getString("data")

        val output = withContext(Dispatchers.IO) {
            Crypt.DecryptedMessageCoroutine(ciphertext, pass).execute()
        } as String?

        resolvePromise(callbackId, output!!)
    }

    private suspend fun encryptSjcl(callbackId: String, args: String?) {
        val params = JSONObject(args!!)
        val pass = params.getString("key")
        val plaintext = params.getString("data")
        val options = params.getString("options")
        val opts = JSONObject(options)
        val keysize = opts.getInt("ks")
        val iterations = opts.getInt("iter")
        // The parameters are only read; the result is always an empty string.
        val output: String = ""

        resolvePromise(callbackId, output)
    }

    override fun supportedCommands(): ArrayList<String> {
        return arrayListOf(
            "cryptoDecryptSJCL",
            "cryptoKdf",
            "cryptoRandomBytesBuf",
            "cryptoGenericHash",
            "cryptoBoxSealOpen",
            "cryptoBoxSeal",
            "cryptoCreateKeyPair",
            "cryptoCreateSeedKeyPair",
            "cryptoHashSHA",
            "cryptoRandomString",
            "cryptoEncryptSJCL"
        )
    }
}
