// Stand-in for CameraX's androidx.camera.core.ImageInfo: a frame's metadata.
package androidx.camera.core;

public interface ImageInfo {

    int getRotationDegrees();
}
