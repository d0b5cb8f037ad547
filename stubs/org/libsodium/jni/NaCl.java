// Stand-in for libsodium-jni's org.libsodium.jni.NaCl (com.github.joshjdevl.libsodiumjni). The served
// libsodium-jni carries only Android native libraries, so this one loads the libsodium that the served
// com.goterl:lazysodium-java bundles for Linux x86-64 and arm64, through JNA, and SodiumJNI hands its
// calls to it.
package org.libsodium.jni;

import com.goterl.lazysodium.SodiumJava;
import com.goterl.lazysodium.utils.LibraryLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class NaCl {

    /**
     * JVM-wide record of the extracted library file. Robolectric loads this class once per sandbox, so
     * every sandbox registers its classes against the same file, which the process then maps once.
     */
    private static final String LIBRARY_PATH_PROPERTY = "org.libsodium.jni.library";

    static final SodiumJava LIBRARY = new SodiumJava(libraryPath());

    private static final Sodium SODIUM_INSTANCE = new Sodium();

    private NaCl() {
    }

    public static Sodium sodium() {
        SodiumJNI.sodium_init();
        return SODIUM_INSTANCE;
    }

    private static String libraryPath() {
        String path = System.getProperty(LIBRARY_PATH_PROPERTY);
        if (path != null && new File(path).isFile()) {
            return path;
        }
        String resource = LibraryLoader.getSodiumPathInResources();
        try (InputStream in = SodiumJava.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new UnsatisfiedLinkError("libsodium not found in lazysodium: " + resource);
            }
            File dir = Files.createTempDirectory("libsodium-jni").toFile();
            File library = new File(dir, new File(resource).getName());
            Files.copy(in, library.toPath());
            dir.deleteOnExit();
            library.deleteOnExit();
            path = library.getAbsolutePath();
        } catch (IOException e) {
            throw new UnsatisfiedLinkError("libsodium could not be extracted: " + e);
        }
        System.setProperty(LIBRARY_PATH_PROPERTY, path);
        return path;
    }
}
