/*
 * Checks the commands whose work runs through activity-result launchers. The page sends a command
 * through Page and the activity starts a system activity for a result. The test reads that started
 * intent from the activity's shadow and feeds a result back with receiveResult. AppHarness.idle()
 * after each result lets the background write or callback finish before the asserted toast, view
 * state or picked file is checked.
 */
package tests.services

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import testsupport.AppHarness
import testsupport.Page

@RunWith(RobolectricTestRunner::class)
/** The web client's commands that ActivityLauncherHelper's launchers carry out. */
class LauncherTest {
    @Test
    fun pdfIsDecodedIntoTheChosenDocumentAndCancelIsToldApart() {
        val controller = AppHarness.startMain()
        val activity = controller.get()
        val pdf = "%PDF-1.4 report".toByteArray()
        // NO_WRAP keeps the Base64 on one line, so it can sit unescaped inside the command's JSON
        // string.
        val data = Base64.encodeToString(pdf, Base64.NO_WRAP)
        Page.send(activity, "downloadFile", """{"data":"$data","fileName":"r.pdf","fileType":"application/pdf"}""")
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        assertEquals("application/pdf", request.type)
        assertEquals("r.pdf", request.getStringExtra(Intent.EXTRA_TITLE))
        val document = Uri.parse("content://com.android.providers.downloads.documents/document/9")
        val written = ByteArrayOutputStream()
        // Registering a stream for the URI the picker will return makes the app's write land in
        // written instead of a real provider.
        shadowOf(activity.contentResolver).registerOutputStream(document, written)
        // The picker's answer: RESULT_OK with the created document's URI as data.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(document))
        AppHarness.idle()
        assertEquals(String(pdf), written.toString())
        assertEquals("File saved", ShadowToast.getTextOfLatestToast())

        // This data is plain text rather than Base64; the save is canceled, so nothing is written
        // and only the failure toast is checked.
        Page.send(activity, "downloadFile", """{"data":"a,b","fileName":"r.csv","fileType":"text/csv"}""")
        val second = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(second, Activity.RESULT_CANCELED, null)
        AppHarness.idle()
        assertEquals("The file was not saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun enableAutoFillAsksForTheServiceAndReturnsToThePasswordManager() {
        val activity = AppHarness.startMain().get()
        val pin = AppHarness.pin(activity)
        pin.showScreen(4)
        Page.send(activity, "enableAutoFill")
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE to "package:${activity.packageName}", request.action to request.dataString)
        // Even when the settings screen is canceled, the pin component returns to the password
        // manager and hides the autofill setup view.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        AppHarness.idle()
        assertEquals(View.VISIBLE to View.GONE, pin.viewBinding.passwordManagerComponent.visibility to pin.viewBinding.enableAutoFill.visibility)
    }

    /** The WebView provider's reading of a picker's result, which Robolectric has no provider for: the picked URI. */
    @Implements(FileChooserParams::class)
    class WebViewProviderResult {
        companion object {
            /**
             * Stands in for the static FileChooserParams.parseResult. It yields the one picked URI
             * only for RESULT_OK with data, and null otherwise, for example for RESULT_CANCELED or
             * a null intent.
             */
            @JvmStatic @Implementation
            fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
                data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
    }

    @Test
    @Config(shadows = [WebViewProviderResult::class])
    fun pageFileUploadOpensAPickerForAnyTypeAndHandsThePickedFileBack() {
        val activity = AppHarness.startMain().get()
        val webView = AppHarness.webView(activity)
        // The page's <input type="file" accept="image/png">, as the WebView hands it to its chrome client.
        val input = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/png")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            // This intent narrows the picker to PNG; the asserts below show that the app builds
            // its own intent instead of using it.
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/png")
                .putExtra(Intent.EXTRA_MIME_TYPES, getAcceptTypes())
        }
        // Filled by the file-path callback once the picker's result comes back; stays null until
        // then.
        var picked: Array<Uri>? = null
        // true means the chrome client has taken over the callback and will call it with the
        // result.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, { picked = it }, input))
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // The page's PNG-only accept list is dropped: the picker opens for any MIME type.
        assertEquals(Intent.ACTION_GET_CONTENT to "*/*", request.action to request.type)
        assertFalse(request.hasExtra(Intent.EXTRA_MIME_TYPES))
        val file = Uri.parse("content://media/external/images/media/5")
        // Read through WebViewProviderResult.parseResult, so the callback receives exactly this
        // URI.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(file))
        AppHarness.idle()
        assertArrayEquals(arrayOf(file), picked)
    }
}
