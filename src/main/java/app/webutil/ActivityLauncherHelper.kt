/*
 * Wraps two activity-result launchers: a result from saveFileLauncher writes pendingData to the
 * chosen document and shows a toast, while a result from autofillLauncher only runs callback. Both
 * constructors register the same pair, on either an activity or a fragment, and keep the host
 * activity for the content resolver, package name and toasts. Callers set pendingData before
 * launching saveFileLauncher with their own intent, and set callback before openAutofillSettings,
 * because the result handlers read these fields only when results arrive.
 */
package app.webutil

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.R
import app.core.ErrorHandler

/* Registers the launchers for saving a file and for choosing the autofill service.
 * Construct it while the activity or fragment is being created, since it registers for activity results.
 */
class ActivityLauncherHelper {
    var activity: FragmentActivity
    var exceptionHandler: ErrorHandler
    /**
     * Bytes written on a successful save result; if null then, nothing is written and no toast is
     * shown.
     */
    var pendingData: ByteArray? = null
    /**
     * Runs when the autofill settings screen returns, whatever its result code; null means nothing
     * happens.
     */
    var callback: (() -> Unit)? = null
    var saveFileLauncher: ActivityResultLauncher<Intent>
    var autofillLauncher: ActivityResultLauncher<Intent>

    /**
     * Returns without launching below API 26 (Android 8.0), where the autofill settings action
     * does not exist.
     */
    fun openAutofillSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val intent = Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE)
        // The package URI names this app as the service the system asks the user to select.
        intent.data = Uri.parse("package:${activity.packageName}")
        autofillLauncher.launch(intent)
    }

    /**
     * RESULT_OK with a non-null URI writes, RESULT_CANCELED shows the cancel toast, and any other
     * result code does nothing.
     */
    fun onSaveFileResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val uri = result.data?.data
            if (uri != null) {
                // openOutputStream can return null, and then nothing is written.
                activity.contentResolver.openOutputStream(uri)?.apply {
                    pendingData?.let { data ->
                        write(data)
                        flush()
                        close()
                        Toast.makeText(
                            activity, activity.applicationContext.getText(
                                R.string.file_saved
                            ), Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        } else if (result.resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(
                activity, activity.applicationContext.getText(
                    R.string.file_cancelled
                ), Toast.LENGTH_LONG
            ).show()
        }
    }

    /* Use from Activity. */
    constructor(activity: FragmentActivity, exceptionHandler: ErrorHandler) {
        this.activity = activity
        this.exceptionHandler = exceptionHandler

        saveFileLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onSaveFileResult(result)
        }

        autofillLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (callback != null) {
                callback!!.invoke()
            }
        }
    }

    /* Use from Fragment. */
    constructor(fragment: Fragment, exceptionHandler: ErrorHandler) {
        // requireActivity throws if the fragment is not attached, so the fragment must already
        // have a host.
        this.activity = fragment.requireActivity() /* fragment's host activity */
        this.exceptionHandler = exceptionHandler

        saveFileLauncher = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onSaveFileResult(result)
        }

        autofillLauncher = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (callback != null) {
                callback!!.invoke()
            }
        }
    }
}
