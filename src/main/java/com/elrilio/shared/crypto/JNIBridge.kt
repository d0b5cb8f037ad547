/*
 * Encrypts and decrypts SJCL-format messages with BouncyCastle. Both public entry points run the
 * same ccm routine and differ only in direction: decrypting checks the tag and returns UTF-8 text,
 * while encrypting returns raw bytes with the tag appended. Every call derives the key anew with
 * PBKDF2, so its cost grows with iterations.
 */
package com.elrilio.shared.crypto

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.modes.CCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * SJCL's password encryption ("ccm" mode, "aes" cipher, no associated data): the AES key is the
 * start of PBKDF2-HMAC-SHA256 over the password and salt, and AES-CCM takes SJCL's default
 * 64-bit tag and its nonce, the start of the IV as long as the message length leaves room for.
 */
object JNIBridge {
    /** SJCL's default tag length ("ts"), in bits. */
    private const val TAG_BITS = 64

    /**
     * Decrypts an SJCL message.
     * @param iv the message's "iv"
     * @param cipherText the message's "ct", the tag included
     * @param keyLength the AES key length in bytes ("ks" / 8)
     * @return the plaintext, as UTF-8 text
     * @throws org.bouncycastle.crypto.InvalidCipherTextException when the tag does not match
     */
    @JvmStatic
    fun getMsgFromJni(
        iv: ByteArray,
        cipherText: ByteArray,
        password: ByteArray,
        salt: ByteArray,
        iterations: Int,
        keyLength: Int
    ): String = String(ccm(false, iv, cipherText, password, salt, iterations, keyLength), Charsets.UTF_8)

    /**
     * Encrypts [message] the way [getMsgFromJni] decrypts it.
     * @return the "ct" of the SJCL message, the tag included
     */
    @JvmStatic
    fun encryptMsg(
        iv: ByteArray,
        message: ByteArray,
        password: ByteArray,
        salt: ByteArray,
        iterations: Int,
        keyLength: Int
    ): ByteArray = ccm(true, iv, message, password, salt, iterations, keyLength)

    private fun ccm(
        encrypt: Boolean,
        iv: ByteArray,
        input: ByteArray,
        password: ByteArray,
        salt: ByteArray,
        iterations: Int,
        keyLength: Int
    ): ByteArray {
        val generator = PKCS5S2ParametersGenerator(SHA256Digest())
        generator.init(password, salt, iterations)
        // keyLength is in bytes and the generator wants bits: an SJCL ks of 256 arrives as 32 and
        // becomes 256 bits.
        val key = generator.generateDerivedParameters(keyLength * Byte.SIZE_BITS) as KeyParameter

        // SJCL's length field: 2 bytes, more for messages of 64 KiB and up, and at least what
        // a short IV leaves; the nonce is the rest of the 15 bytes.
        val messageLength = if (encrypt) input.size else input.size - TAG_BITS / Byte.SIZE_BITS
        var lengthSize = 2
        while (lengthSize < 4 && (messageLength ushr (8 * lengthSize)) != 0) lengthSize++
        lengthSize = maxOf(lengthSize, 15 - iv.size)
        // Example: a 16-byte IV with a 100-byte message keeps lengthSize at 2 and gives a 13-byte
        // nonce. A 70000-byte message needs 3 length bytes, which leaves 12. When decrypting, the
        // 8 tag bytes are taken out of the length first.
        val nonce = iv.copyOf(15 - lengthSize)

        val cipher = CCMBlockCipher.newInstance(AESEngine.newInstance())
        cipher.init(encrypt, AEADParameters(key, TAG_BITS, nonce))
        val output = ByteArray(cipher.getOutputSize(input.size))
        val written = cipher.processBytes(input, 0, input.size, output, 0)
        // CCM buffers the input until doFinal, which does the work and, when decrypting, throws if
        // the tag does not match; adding both counts keeps the total right whichever call writes.
        val total = written + cipher.doFinal(output, written)
        // getOutputSize may reserve more than is written, so the copy trims the result to what was
        // produced.
        return output.copyOf(total)
    }
}
