/*
 * Requests several runtime permissions and maps each one to whether it was granted.
 * getSynchronousResult answers without launching when the array is empty or every permission is
 * already held. Otherwise createIntent puts the names in the permissions extra, and parseResult
 * pairs them back with the returned grant codes.
 */
package app.result

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {

    override fun createIntent(context: Context, input: Array<String>): Intent {
        return Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
            .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
    }

    override fun getSynchronousResult(
        context: Context,
        input: Array<String>
    ): SynchronousResult<Map<String, Boolean>>? {
        // Nothing was asked for, so an empty map is returned at once.
        if (input.isEmpty()) return SynchronousResult(emptyMap<String, Boolean>())
        val allGranted = input.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (allGranted) {
            return SynchronousResult(
                input.associateWith { true }
            )
        }
        // Null tells the caller to launch the request intent.
        return null
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        // A cancelled result or missing data yields an empty map.
        if (resultCode != Activity.RESULT_OK || intent == null) return emptyMap()
        // zip pairs by index and stops at the shorter array, so [CAMERA, RECORD_AUDIO] with
        // [GRANTED, DENIED] gives {CAMERA=true, RECORD_AUDIO=false}. A missing grant array returns
        // an empty map from parseResult.
        val grantResults = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
            ?.zip(
                intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
                    ?.toTypedArray()
                    ?.map { it == PackageManager.PERMISSION_GRANTED }
                        ?: return emptyMap()
            )

        return grantResults?.toMap() ?: emptyMap()
    }



}
