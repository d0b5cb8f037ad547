/*
 * Registers one activity-result launcher on an activity or fragment, parses each result into URIs
 * and passes them to the stored filePathCallback. FileChooserClient sets filePathCallback just
 * before launching, so both must use the same helper instance.
 */
package app.webutil

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class FileChooserHelper {
    var launcher: ActivityResultLauncher<Intent>
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    /* Use from Activity. */
    constructor(activity: FragmentActivity) {
        launcher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onFileChooserResult(result)
        }
    }

    fun onFileChooserResult(result: ActivityResult) {
        // A result that arrives with no pending callback is dropped.
        if (filePathCallback == null) {
            return
        }
        filePathCallback!!.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        )
        // Cleared so each WebView request is answered once; a later result then returns early.
        filePathCallback = null
    }

    /* Use from Fragment. */
    constructor(fragment: Fragment) {
        launcher = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onFileChooserResult(result)
        }
    }
}
