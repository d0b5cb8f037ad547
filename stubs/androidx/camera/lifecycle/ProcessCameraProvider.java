// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider (no CameraX runs off a device):
// the device's one camera. Bound use cases start with their lifecycle owner; an ImageAnalysis then gets
// one frame read from the image file named by the system property "camera.stub.image" (see
// ImageAnalysis), and nothing more. Without the property the camera delivers no frames.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public final class ProcessCameraProvider {

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<UseCase> boundUseCases = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public void bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        for (UseCase useCase : useCases) {
            useCase.onBind(lifecycleOwner);
            boundUseCases.add(useCase);
        }
    }

    public void unbindAll() {
        for (UseCase useCase : boundUseCases) {
            useCase.onUnbind();
        }
        boundUseCases.clear();
    }
}
