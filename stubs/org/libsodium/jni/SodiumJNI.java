// Stand-in for libsodium-jni's org.libsodium.jni.SodiumJNI: the static functions the app calls, with
// libsodium-jni's signatures (int lengths), run by the real libsodium that the served
// com.goterl:lazysodium-java bundles (see NaCl). Sizes and limits are libsodium's, as lazysodium
// publishes them for the default algorithm (Argon2id, X25519 sealed boxes).
package org.libsodium.jni;

import com.goterl.lazysodium.interfaces.Box;
import com.goterl.lazysodium.interfaces.PwHash;
import com.sun.jna.NativeLong;

public class SodiumJNI {

    public static int sodium_init() {
        return NaCl.LIBRARY.sodium_init();
    }

    public static void randombytes_buf(byte[] buf, int size) {
        NaCl.LIBRARY.randombytes_buf(buf, size);
    }

    public static int crypto_box_publickeybytes() {
        return Box.PUBLICKEYBYTES;
    }

    public static int crypto_box_secretkeybytes() {
        return Box.SECRETKEYBYTES;
    }

    public static int crypto_box_sealbytes() {
        return Box.SEALBYTES;
    }

    public static int crypto_box_keypair(byte[] pk, byte[] sk) {
        return NaCl.LIBRARY.crypto_box_keypair(pk, sk);
    }

    public static int crypto_box_seed_keypair(byte[] pk, byte[] sk, byte[] seed) {
        return NaCl.LIBRARY.crypto_box_seed_keypair(pk, sk, seed);
    }

    public static int crypto_box_seal(byte[] c, byte[] m, int mlen, byte[] pk) {
        return NaCl.LIBRARY.crypto_box_seal(c, m, mlen, pk);
    }

    public static int crypto_box_seal_open(byte[] m, byte[] c, int clen, byte[] pk, byte[] sk) {
        return NaCl.LIBRARY.crypto_box_seal_open(m, c, clen, pk, sk);
    }

    public static int crypto_generichash(byte[] out, int outlen, byte[] in, int inlen, byte[] key, int keylen) {
        return NaCl.LIBRARY.crypto_generichash(out, outlen, in, inlen, key, keylen);
    }

    public static int crypto_pwhash_strbytes() {
        return PwHash.STR_BYTES;
    }

    public static int crypto_pwhash_opslimit_min() {
        return (int) PwHash.OPSLIMIT_MIN;
    }

    public static int crypto_pwhash_opslimit_interactive() {
        return (int) PwHash.OPSLIMIT_INTERACTIVE;
    }

    public static int crypto_pwhash_opslimit_moderate() {
        return (int) PwHash.OPSLIMIT_MODERATE;
    }

    public static int crypto_pwhash_memlimit_min() {
        return PwHash.MEMLIMIT_MIN.intValue();
    }

    public static int crypto_pwhash_memlimit_interactive() {
        return PwHash.MEMLIMIT_INTERACTIVE.intValue();
    }

    public static int crypto_pwhash(byte[] out, int outlen, byte[] passwd, int passwdlen, byte[] salt,
                                    int opslimit, int memlimit, int alg) {
        return NaCl.LIBRARY.crypto_pwhash(out, outlen, passwd, passwdlen, salt, opslimit,
                new NativeLong(memlimit), alg);
    }

    public static int crypto_pwhash_str(byte[] out, byte[] passwd, int passwdlen, int opslimit, int memlimit) {
        return NaCl.LIBRARY.crypto_pwhash_str(out, passwd, passwdlen, opslimit, new NativeLong(memlimit));
    }
}
