// Stand-in for CameraX's androidx.camera.core.UseCase: what ProcessCameraProvider binds to the camera.
package androidx.camera.core;

import androidx.lifecycle.LifecycleOwner;

public abstract class UseCase {

    UseCase() {
    }

    /** Called by ProcessCameraProvider.bindToLifecycle. */
    public void onBind(LifecycleOwner lifecycleOwner) {
    }

    /** Called by ProcessCameraProvider.unbindAll. */
    public void onUnbind() {
    }
}
