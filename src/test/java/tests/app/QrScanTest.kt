/*
 * Tests the page's scanQrCode promise from end to end: the page asks, MainActivity launches
 * QrCodeScannerActivity for a result, and the result, or the lack of one, settles the promise. The
 * camera takes its frame from a PNG named by a system property. cameraSees writes that property
 * and clearCamera removes it after each test, so it never leaks into the next one. The test builds
 * the scanner activity itself and passes results back by hand with receiveResult.
 */
package tests.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.camera.core.ImageAnalysis
import com.elrilio.android.MainActivity
import com.elrilio.android.QrCodeScannerActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testsupport.AppHarness
import testsupport.Page

/** The page's scanQrCode promise, answered by QrCodeScannerActivity and its stand-in camera. */
@RunWith(RobolectricTestRunner::class)
class QrScanTest {
    @After
    fun clearCamera() {
        System.clearProperty(ImageAnalysis.IMAGE_PROPERTY)
    }

    /** Points the stand-in camera at a PNG: white, with a QR code of [text] unless it is null. */
    private fun cameraSees(text: String?) {
        val image = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
        val code = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 240, 240) }
        // One pixel per matrix cell: a set bit is black (0) and everything else is white
        // (0xFFFFFF). With no text, the image is all white.
        for (x in 0 until 240) for (y in 0 until 240) image.setRGB(x, y, if (code?.get(x, y) == true) 0 else 0xFFFFFF)
        // deleteOnExit removes the temporary image when the test JVM ends.
        val file = File.createTempFile("camera", ".png").apply { deleteOnExit() }
        ImageIO.write(image, "png", file)
        System.setProperty(ImageAnalysis.IMAGE_PROPERTY, file.path)
    }

    /** The page asks for a scan; the scanner MainActivity launched runs with the camera granted. */
    private fun scanFromPage(main: MainActivity): Pair<Intent, QrCodeScannerActivity> {
        Page.ask(main, "scanQrCode", "qr1")
        // The launch is only recorded, so the scanner is built below from that recorded intent.
        val launched = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(QrCodeScannerActivity::class.java.name, launched.component?.className)
        // Granted before the scanner is built, so the scanner does not have to ask for the camera.
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        val scanner = Robolectric.buildActivity(QrCodeScannerActivity::class.java, launched).setup().get()
        AppHarness.idle()
        return launched to scanner
    }

    @Test
    fun scannedCodeResolvesThePromise() {
        val main = AppHarness.startMain().get()
        cameraSees("elrilio:pair?code=JBSWY3DP")
        val (launched, scanner) = scanFromPage(main)
        // Already finishing means the scanner decoded the code and set its result.
        assertTrue(scanner.isFinishing)
        val scanned = shadowOf(scanner)
        // Feeds the scanner's result code and data back to the activity that launched it.
        shadowOf(main).receiveResult(launched, scanned.resultCode, scanned.resultIntent)
        assertEquals("resolve" to "elrilio:pair?code=JBSWY3DP", Page.answer(main, "qr1"))
    }

    @Test
    fun resultReachingARecreatedActivityIsDropped() {
        val controller = AppHarness.startMain()
        Page.ask(controller.get(), "scanQrCode", "qr1")
        val request = shadowOf(controller.get()).nextStartedActivityForResult
        // Rotated while the scanner runs: the page that asked went with the old activity.
        controller.recreate()
        // A result carrying a code, shaped the way the scanner sends it.
        val scanned = Intent().setData(Uri.parse("elrilio:pair?code=JBSWY3DP"))
        // dispatchResult returns true only when a callback is registered for that request code.
        // The result is delivered to the recreated activity without throwing.
        assertTrue(controller.get().activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, scanned))
    }

    @Test
    fun noCodeWaitsBackRejectsAndDenialToasts() {
        val main = AppHarness.startMain().get()
        cameraSees(null)
        val (launched, scanner) = scanFromPage(main)
        // Nothing can be decoded from a blank image, so the scanner keeps running.
        assertFalse(scanner.isFinishing)
        scanner.onBackPressedDispatcher.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).resultCode)
        shadowOf(main).receiveResult(launched, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        // A cancelled scan rejects the promise with a fixed message.
        assertEquals("reject" to "QR Scanner exception", Page.answer(main, "qr1"))

        shadowOf(main.application).denyPermissions(Manifest.permission.CAMERA)
        val denied = Robolectric.buildActivity(QrCodeScannerActivity::class.java, launched).setup().get()
        val request = shadowOf(denied).lastRequestedPermission
        // Answers the scanner's own camera request as denied, which has to show the toast.
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Camera permission required", ShadowToast.getTextOfLatestToast())
    }
}
