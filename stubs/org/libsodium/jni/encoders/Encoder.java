// Stand-in for libsodium-jni's org.libsodium.jni.encoders.Encoder (UTF-8, as in libsodium-jni 2.0.2):
// text encodings of byte arrays, HEX (lower-case hex digits) and RAW (the bytes as text).
package org.libsodium.jni.encoders;

import java.nio.charset.Charset;

public interface Encoder {

    Charset CHARSET = Charset.forName("UTF-8");

    Hex HEX = new Hex();

    Raw RAW = new Raw();

    byte[] decode(String data);

    String encode(byte[] data);
}
