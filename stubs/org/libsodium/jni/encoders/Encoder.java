// Stand-in for libsodium-jni's org.libsodium.jni.encoders.Encoder (UTF-8, as in libsodium-jni 2.0.2):
// text encodings of byte arrays; the app uses HEX (lower-case hex digits).
package org.libsodium.jni.encoders;

import java.nio.charset.Charset;

public interface Encoder {

    Charset CHARSET = Charset.forName("UTF-8");

    Hex HEX = new Hex();

    byte[] decode(String data);

    String encode(byte[] data);
}
