/*
 * Answers a WebView file chooser request by widening the intent to any MIME type, storing the
 * WebView's callback in the shared FileChooserHelper and launching its launcher; any exception
 * reports the request as unhandled.
 */
package app.webutil

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.content.Intent

class FileChooserClient(private var chooser: FileChooserHelper) : WebChromeClient() {
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        return try {
            val i = fileChooserParams?.createIntent()
            i?.type = "*/*"
            i?.removeExtra(Intent.EXTRA_MIME_TYPES)
            chooser.filePathCallback = filePathCallback
            chooser.launcher.launch(i)
            true
        } catch (e: Exception) {
            false
        }
    }
}
