// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanner (ML Kit's detector is native code
// built for Android only). It decodes QR codes for real with ZXing (com.google.zxing:core) from the image's
// luma plane and answers through a Play services Task: the list of the codes found, empty when there is none
// (or when the options ask only for formats other than QR codes, the only format read here; 0 means all
// formats); a failure if the image cannot be read.
package com.google.mlkit.vision.barcode;

import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BarcodeScanner {

    private final BarcodeScannerOptions options;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    public Task<List<Barcode>> process(InputImage image) {
        try {
            return Tasks.forResult(decode(image.getMediaImage()));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    private List<Barcode> decode(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        if (options.barcodeFormats != 0 && (options.barcodeFormats & Barcode.FORMAT_QR_CODE) == 0) {
            return new ArrayList<>();
        }
        ByteBuffer buffer = plane.getBuffer();
        byte[] luma = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                luma[y * width + x] = buffer.get(y * plane.getRowStride() + x * plane.getPixelStride());
            }
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false)));
        List<Barcode> barcodes = new ArrayList<>();
        try {
            for (Result result : new QRCodeMultiReader().decodeMultiple(bitmap,
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE))) {
                barcodes.add(new Barcode(result.getText()));
            }
        } catch (NotFoundException e) {
            // No QR code in the frame.
        }
        return barcodes;
    }
}
