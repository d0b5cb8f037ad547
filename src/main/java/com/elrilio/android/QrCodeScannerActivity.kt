/*
 * Scans QR codes with the back camera and returns the first decoded text to the calling activity
 * as the data Uri of a RESULT_OK intent. onCreate builds the binding by hand. It then starts the
 * camera at once if permission is already held, or asks for it. The answer arrives in
 * onRequestPermissionsResult, which starts the camera only on a grant under request code 1.
 * startCamera binds a preview and an ML Kit analyzer to this activity's lifecycle, and every
 * analyzed frame is closed once it is handled. The Up button also finishes with RESULT_OK.
 */
package com.elrilio.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import databinding.QrCodeScannerBinding
import androidx.viewbinding.ViewBindings

class QrCodeScannerActivity: AppCompatActivity() {

    lateinit var binding: QrCodeScannerBinding

    companion object {
        const val DEFAULT_CODE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflate the layout and look up the camera preview view
        val view = layoutInflater.inflate(R.layout.qr_code_scanner, null, false)
        // findChildViewById returns null when the inflated layout lacks preview_view, and throwing
        // here with the resource name reports that mismatch at startup rather than later in
        // startCamera.
        val previewView = ViewBindings.findChildViewById<PreviewView>(view, R.id.preview_view)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(R.id.preview_view)
            )
        val root = view as ConstraintLayout
        // binding must be set before startCamera runs, because the preview's surface provider is
        // read from binding.previewView.
        binding = QrCodeScannerBinding(root, previewView)
        setContentView(root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Without the grant, the camera starts only after the permission result comes back.
        val mSelfPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (mSelfPermission) {
            startCamera()
        } else makeRequest()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Finish with an empty result
                val result = Intent().apply { data = Uri.parse("") }
                setResult(Activity.RESULT_OK, result)
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Request code 1 matches the one makeRequest sends. Any other code, an empty result array
        // from a cancelled dialog, or a denial shows the toast and leaves the camera unstarted.
        if (requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            Toast.makeText(this, "Camera permission required", Toast.LENGTH_LONG).show()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The outcome is not returned here; it arrives later in onRequestPermissionsResult with
     * request code 1.
     */
    private fun makeRequest() = ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1)

    fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The provider future completes asynchronously, and the listener runs on the main
        // executor, so all binding below happens on the main thread.
        cameraProviderFuture.addListener({
            // Used to bind the lifecycle of cameras to the lifecycle owner
            val cameraProvider = cameraProviderFuture.get()
            // Preview
            val preview = Preview.Builder()
                .build()
                .also { it.setSurfaceProvider(binding.previewView.surfaceProvider) }
            // Select back camera
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
            try {
                // Unbind use cases before rebinding
                cameraProvider.unbindAll()
                // Bind use cases to camera
                val barcodeScannerOptions = BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build()
                // The client is limited to QR codes, so other barcode formats in view are never
                // reported to the success listener.
                val barcodeScanner = BarcodeScanning.getClient(barcodeScannerOptions)

                val imageAnalysis = ImageAnalysis.Builder()
                    .build()
                // Frames are analyzed on the main executor, the same thread used for binding, so
                // the listeners below can call setResult and finish directly.
                imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this), { imageProxy ->
                    // pass our imageProxy to process method to get barcode
                    val mediaImage = imageProxy.image
                    // A frame whose image is null is closed straight away below; CameraX does not
                    // deliver new frames to the analyzer until the current one is closed.
                    if (mediaImage != null) {
                        val image =
                            InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
                        barcodeScanner.process(image)
                            .addOnSuccessListener { barcodes ->
                                for (barcode in barcodes) {
                                    val rawValue = barcode.rawValue
                                    // A code with no text (e.g. binary content) is skipped.
                                    if (rawValue == null) continue
                                    val result = Intent().apply { data = Uri.parse(rawValue) }
                                    setResult(Activity.RESULT_OK, result)
                                    finish()
                                }
                            }
                            .addOnFailureListener { e ->
                                e.printStackTrace()
                            }
                            // Detection reads the frame until it ends, so the frame is closed then.
                            .addOnCompleteListener { imageProxy.close() }
                        // Returning here skips the close below, because the complete listener
                        // already owns closing this frame once detection ends.
                        return@setAnalyzer
                    }

                    imageProxy.close()
                })
                // Binding to this activity ties camera start and stop to its lifecycle. Any
                // failure, such as a device with no back camera, is only logged, and the preview
                // stays blank.
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis)
            } catch (exc: Exception) {
                Log.e("Camera error", "Use case binding failed: ${exc.message}", exc)
            }
        }, ContextCompat.getMainExecutor(this))
    }
}
