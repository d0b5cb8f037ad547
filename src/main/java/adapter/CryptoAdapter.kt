/*
 * Exposes libsodium, Guava SHA hashing and SJCL encryption as named string commands.
 * handleCommands switches to the IO dispatcher and picks a private method by command name. Each
 * method parses its JSON args, runs the operation and hands the result string to resolvePromise
 * under the same callbackId. Binary inputs and outputs travel as hex, except that SHA digests can
 * also be Base64. Any exception on the way, including null args or a missing JSON key, ends in
 * rejectPromise instead.
 */
package adapter

import android.util.Base64
import app.crypto.RandomStrings
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.libsodium.jni.SodiumJNI
import com.google.common.hash.Hashing
import org.libsodium.jni.encoders.Encoder
import sjcl.SjclMessage

class CryptoAdapter : Adapter() {
    override suspend fun handleCommands(
        command: String,
        callbackId: String,
        args: String?
    ) {
        // Every command runs on the IO dispatcher, so native libsodium calls and password
        // stretching run off the caller's dispatcher.
        withContext(Dispatchers.IO) {
            try {
                // A command name with no branch here does nothing and never calls back, so these
                // names must match supportedCommands.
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
                // For example, a cryptoKdf call whose args lack "salt" rejects with "cryptoKdf
                // CryptoModuleError: " followed by the JSON exception's message.
                rejectPromise(callbackId, "${command} CryptoModuleError: " + e.message)
            }

        }
    }

    /**
     * Opens an anonymous sealed box; as the decode calls show, the "signature" field carries the
     * hex ciphertext, "message" the hex public key and "pubKey" the hex secret key.
     */
    private suspend fun boxSealOpen(callbackId:String, args: String?) {
        val params = JSONObject(args!!)
        val signature = params.getString("signature")
        val message = params.getString("message")
        val publicKey = params.getString("pubKey")
        val ciphertextBytes = Encoder.HEX.decode(signature)
        val publicKeyBytes = Encoder.HEX.decode(message)
        val secretKeyBytes = Encoder.HEX.decode(publicKey)
        // The plaintext is the ciphertext minus libsodium's 48-byte seal overhead, so a 53-byte
        // ciphertext opens to 5 bytes; a ciphertext shorter than the overhead gives a negative
        // size, which throws and rejects.
        val plaintextBytes = ByteArray(ciphertextBytes.size - SodiumJNI.crypto_box_sealbytes())
        // A non-zero return means the keys do not match or the ciphertext was altered; throwing
        // routes the failure to rejectPromise.
        if (SodiumJNI.crypto_box_seal_open(plaintextBytes, ciphertextBytes, ciphertextBytes.size, publicKeyBytes, secretKeyBytes) != 0) throw Exception("crypto_box_seal_open failed")

        // The bytes are decoded with the encoder's charset, so the sealed content is expected to
        // be text.
        resolvePromise(callbackId, String(plaintextBytes, Encoder.CHARSET))
    }

    private suspend fun boxSeal(callbackId: String, args: String?) {
        val params = JSONObject(args!!)
        val data = params.getString("data")
        val publicKey = params.getString("publicKey")
        // The data string is encoded as UTF-8 before sealing.
        val inputBytes = data.toByteArray()
        val publicKeyBytes = Encoder.HEX.decode(publicKey)
        // Output is input plus the fixed overhead: 5 input bytes become 53 bytes, returned as 106
        // hex characters.
        val outputBytes = ByteArray(SodiumJNI.crypto_box_sealbytes() + inputBytes.size)

        SodiumJNI.crypto_box_seal(outputBytes, inputBytes, inputBytes.size, publicKeyBytes)

        val hexString = Encoder.HEX.encode(outputBytes)

        resolvePromise(callbackId, hexString)
    }

    /**
     * Derives the keypair from a hex seed, so the same seed gives the same keys; the JSON result
     * has the same shape as cryptoCreateKeyPair.
     */
    private suspend fun createSeedKeyPair(callbackId: String,args: String?) {
        val params = JSONObject(args!!)
        val seed = params.getString("seed")
        val seedBytes = Encoder.HEX.decode(seed)

        val publicKeyBytes = ByteArray(SodiumJNI.crypto_box_publickeybytes())
        val secretKeyBytes = ByteArray(SodiumJNI.crypto_box_secretkeybytes())

        SodiumJNI.crypto_box_seed_keypair(publicKeyBytes, secretKeyBytes, seedBytes)

        val publicKey = Encoder.HEX.encode(publicKeyBytes)
        val secretKey = Encoder.HEX.encode(secretKeyBytes)

        val result = JSONObject()
        result.put("publicKey", publicKey)
        // The secret key is returned hex encoded under the name privateKey.
        result.put("privateKey", secretKey)
        result.put("keyType", "x25519")

        resolvePromise(callbackId, result.toString())
    }

    /**
     * Generates a fresh random x25519 keypair and reads no arguments.
     */
    private suspend fun createKeyPair(callbackId: String) {
        val publicKeyBytes = ByteArray(SodiumJNI.crypto_box_publickeybytes())
        val secretKeyBytes = ByteArray(SodiumJNI.crypto_box_secretkeybytes())

        SodiumJNI.crypto_box_keypair(publicKeyBytes, secretKeyBytes)

        val publicKey = Encoder.HEX.encode(publicKeyBytes)
        val secretKey = Encoder.HEX.encode(secretKeyBytes)

        val result = JSONObject()
        result.put("publicKey", publicKey)
        result.put("privateKey", secretKey)
        result.put("keyType", "x25519")

        resolvePromise(callbackId, result.toString())
    }

    /**
     * Keyed BLAKE2b hash where both message and key are taken as UTF-8 text, not hex; a hashLength
     * of 32 returns 64 hex characters.
     */
    private suspend fun genericHash(callbackId: String, args: String?) {
        val params = JSONObject(args!!)
        val hashLength = params.getInt("hashLength")
        val message = params.getString("message")
        val key = params.getString("key")
        val hashBytes = ByteArray(hashLength)
        val messageBytes = message.toByteArray()
        val keyBytes = key.toByteArray()

        SodiumJNI.crypto_generichash(hashBytes, hashLength, messageBytes, messageBytes.size, keyBytes, keyBytes.size)

        val hexString = Encoder.HEX.encode(hashBytes)
        resolvePromise(callbackId, hexString)
    }

    /**
     * Unlike genericHash, the password and salt both arrive hex encoded; opsLimit, memLimit and
     * algorithm pass straight to crypto_pwhash, and a length of n bytes comes back as 2n hex
     * characters.
     */
    private suspend fun kdf(callbackId: String, args: String?) {
        val params = JSONObject(args!!)
        val password = params.getString("password")
        val salt = params.getString("salt")
        val hashLength = params.getInt("length")
        val opsLimit = params.getInt("opsLimit")
        val memLimit = params.getInt("memLimit")
        val algorithm = params.getInt("algorithm")
        val saltBytes = Encoder.HEX.decode(salt)
        val hashBytes = ByteArray(hashLength)
        val passwordBytes = Encoder.HEX.decode(password)

        SodiumJNI.crypto_pwhash(hashBytes, hashLength, passwordBytes, passwordBytes.size, saltBytes, opsLimit, memLimit, algorithm)

        val hexString = Encoder.HEX.encode(hashBytes)
        resolvePromise(callbackId, hexString)
    }

    private suspend fun randomString(callbackId: String, args: String?) {
        val params = JSONObject(args!!)
        val length = params.getInt("length")
        val charset = params.getString("charset")

        // The caller's length and charset go unchanged to RandomStrings, and its result is
        // returned as is.
        val randomString = RandomStrings.randomString(length, charset)

        resolvePromise(callbackId, randomString)
    }

    private suspend fun randomBytesBuf(callbackId: String, args: String?) {
        // length counts bytes: 16 yields 32 hex characters, and a negative value throws and
        // rejects.
        val byteLength = JSONObject(args!!).getInt("length")
        val randomBytes = ByteArray(byteLength)
        SodiumJNI.randombytes_buf(randomBytes, randomBytes.size)
        val randomHex = Encoder.HEX.encode(randomBytes)
        resolvePromise(callbackId, randomHex)
    }

    private suspend fun hashSha(callbackId: String, args: String?) {
        val params = JSONObject(args!!)
        val type = params.getString("type")
        val hashFormat = params.getString("hashFormat")
        val data = params.getString("data")
        // The digest size depends on type: 20, 32 or 64 bytes for sha1, sha256 and sha512; any
        // other type rejects.
        val hashBytes = when (type) {
            "sha1" -> Hashing.sha1().hashString(data, Charset.defaultCharset()).asBytes()
            "sha256" -> Hashing.sha256().hashString(data, Charset.defaultCharset()).asBytes()
            "sha512" -> Hashing.sha512().hashString(data, Charset.defaultCharset()).asBytes()
            else -> throw Exception("Invalid hash type.")
        }
        // "B64" selects Base64 output, anything else hex
        val hash = if (hashFormat == "B64") {
            // NO_WRAP keeps the result on one line, so a sha256 digest gives 44 Base64 characters
            // instead of 64 hex.
            Base64.encodeToString(hashBytes, Base64.NO_WRAP)
        } else {
            Encoder.HEX.encode(hashBytes)
        }
        resolvePromise(callbackId, hash)
    }

    /**
     * Decrypts the SJCL ciphertext in "data" with the passphrase in "key"; a null result fails the
     * !! below and so rejects the call.
     */
    private suspend fun decryptSjcl(callbackId: String, args: String?) {
        val params = JSONObject(args!!)
        val pass = params.getString("key")
        val ciphertext = params.getString("data")

        val output = withContext(Dispatchers.IO) {
            DecryptedMessageCoroutine(ciphertext, pass).invokeSuspend()
        } as String?

        resolvePromise(callbackId, output!!)
    }

    /** decryptSjcl under the name DecryptSJCLContinuation calls it by. */
    internal suspend fun decryptSJCL(callbackId: String, args: String?) = decryptSjcl(callbackId, args)

    private suspend fun encryptSjcl(callbackId: String, args: String?) {
        val params = JSONObject(args!!)
        val pass = params.getString("key")
        val plaintext = params.getString("data")
        val options = params.getString("options")
        // The options string is parsed a second time as JSON, from which ks and iter must be read
        // as integers.
        val opts = JSONObject(options)
        val keysize = opts.getInt("ks")
        val iterations = opts.getInt("iter")
        // A fresh salt and IV each time; the result decrypts with cryptoDecryptSJCL.
        val output: String = SjclMessage.encrypt(plaintext, pass, iterations, keysize).toString()

        resolvePromise(callbackId, output)
    }

    /**
     * Must list exactly the names that handleCommands dispatches.
     */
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
