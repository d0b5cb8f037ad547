// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanning: makes BarcodeScanner clients.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {

    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
