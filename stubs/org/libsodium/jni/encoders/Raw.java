// Stand-in for libsodium-jni's org.libsodium.jni.encoders.Raw: the bytes read as text in Encoder.CHARSET.
package org.libsodium.jni.encoders;

public class Raw implements Encoder {

    @Override
    public byte[] decode(String data) {
        return data != null ? data.getBytes(CHARSET) : null;
    }

    @Override
    public String encode(byte[] data) {
        return data != null ? new String(data, CHARSET) : null;
    }
}
