/*
 * Reads the first clipboard item and strips its spaces. If exactly six digits remain, it resolves
 * the page's promise with {"tfaCode": code}; otherwise tfaCode is JSON null.
 */
package app.bridge

import android.content.ClipboardManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

fun promiseGetTfaFromClipboard(bridge: WebViewInterface, handle: String) {
    val webView = bridge.webView
    val clipBoardManager: ClipboardManager? = ContextCompat.getSystemService(webView.context, ClipboardManager::class.java)
    // A missing manager, clip or text becomes the string "null" through toString, which fails the
    // digit check.
    val value = clipBoardManager?.primaryClip?.getItemAt(0)?.text.toString()
    val formatted = value.replace(" ", "")
    // For example, "123 456" becomes "123456" and passes, while "12a456" or "12345" yields null.
    val result = if (formatted.length == 6 && formatted.all { it in '0'..'9' }) {
        formatted
    } else {
        null
    }

    bridge.resolvePromise(handle, JSONObject().put("tfaCode", result ?: JSONObject.NULL).toString())
}

/** The block dispatchAsyncCommand runs for "getTfaCodeFromClipboard". */
internal fun GetTfaFromClipboardCoroutine(bridge: WebViewInterface, handle: String): suspend CoroutineScope.() -> Unit =
    { promiseGetTfaFromClipboard(bridge, handle) }
