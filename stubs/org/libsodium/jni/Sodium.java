// Stand-in for libsodium-jni's org.libsodium.jni.Sodium: the handle NaCl.sodium() returns. The app
// calls libsodium through SodiumJNI only, so the handle has no members.
package org.libsodium.jni;

public class Sodium {
}
