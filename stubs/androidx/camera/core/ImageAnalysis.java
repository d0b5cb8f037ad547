// Stand-in for CameraX's androidx.camera.core.ImageAnalysis. The stand-in camera's input is the system
// property "camera.stub.image" (IMAGE_PROPERTY): the path of an image file (PNG, JPEG, ... as javax.imageio
// reads it). Binding reads the file (an unreadable one makes bindToLifecycle throw); once the lifecycle
// owner has started, the analyzer gets that one frame, as a YUV_420_888 image, on its executor, and no
// more frames follow. Without the property nothing is delivered.
package androidx.camera.core;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {

    public static final String IMAGE_PROPERTY = "camera.stub.image";

    private Executor executor;
    private Analyzer analyzer;
    private Lifecycle lifecycle;
    private LifecycleEventObserver startObserver;

    ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    public void onBind(LifecycleOwner lifecycleOwner) {
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null) {
            return;
        }
        StubFrame frame = StubFrame.read(new File(path));
        lifecycle = lifecycleOwner.getLifecycle();
        startObserver = (source, event) -> {
            if (event == Lifecycle.Event.ON_START || event == Lifecycle.Event.ON_DESTROY) {
                onUnbind();
                Analyzer target = analyzer;
                if (event == Lifecycle.Event.ON_START && target != null) {
                    executor.execute(() -> target.analyze(frame));
                }
            }
        };
        lifecycle.addObserver(startObserver);
    }

    @Override
    public void onUnbind() {
        if (startObserver != null) {
            lifecycle.removeObserver(startObserver);
            startObserver = null;
        }
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
