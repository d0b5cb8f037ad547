// Part of the CameraX stand-in (see ImageAnalysis): the one frame the stand-in camera delivers, read from
// an image file and laid out as a camera's YUV_420_888 image (full-range luma plane, neutral chroma planes).
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

final class StubFrame implements ImageProxy, ImageInfo {

    private final YuvImage image;

    private StubFrame(YuvImage image) {
        this.image = image;
    }

    static StubFrame read(File file) {
        BufferedImage picture;
        try {
            picture = ImageIO.read(file);
        } catch (IOException e) {
            throw new IllegalStateException("Camera image cannot be read: " + file, e);
        }
        if (picture == null) {
            throw new IllegalStateException("Camera image has no known image format: " + file);
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        byte[] luma = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = picture.getRGB(x, y);
                int alpha = argb >>> 24;
                // Transparent pixels are seen against white.
                int r = (((argb >> 16) & 0xFF) * alpha + 255 * (255 - alpha)) / 255;
                int g = (((argb >> 8) & 0xFF) * alpha + 255 * (255 - alpha)) / 255;
                int b = ((argb & 0xFF) * alpha + 255 * (255 - alpha)) / 255;
                luma[y * width + x] = (byte) ((299 * r + 587 * g + 114 * b + 500) / 1000);
            }
        }
        return new StubFrame(new YuvImage(width, height, luma, System.nanoTime()));
    }

    @Override
    public Image getImage() {
        return image;
    }

    @Override
    public ImageInfo getImageInfo() {
        return this;
    }

    @Override
    public int getRotationDegrees() {
        // Always 0 in this stub, whereas CameraX reports how far the frame must be turned to stand
        // upright, which depends on how the sensor and the display are oriented.
        return 0;
    }

    @Override
    public void close() {
        image.close();
    }

    private static final class YuvImage extends Image {

        private final int width;
        private final int height;
        private final long timestamp;
        private final Plane[] planes;
        private boolean closed;

        YuvImage(int width, int height, byte[] luma, long timestamp) {
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            int chromaWidth = (width + 1) / 2;
            byte[] chroma = new byte[chromaWidth * ((height + 1) / 2)];
            Arrays.fill(chroma, (byte) 128);
            planes = new Plane[] {
                new YuvPlane(luma, width),
                new YuvPlane(chroma, chromaWidth),
                new YuvPlane(chroma.clone(), chromaWidth)
            };
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            if (closed) {
                throw new IllegalStateException("Image is already closed");
            }
            return planes;
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    private static final class YuvPlane extends Image.Plane {

        private final byte[] data;
        private final int rowStride;

        YuvPlane(byte[] data, int rowStride) {
            this.data = data;
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return ByteBuffer.wrap(data).asReadOnlyBuffer();
        }
    }
}
