package autofill

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.autofill.AutofillManager

/**
 * The system's autofill settings as they concern this app's service.
 */
object AutofillSettings {
    /**
     * True when this app's service is the one the user selected.
     */
    fun isAutofillServiceSet(context: Context): Boolean =
        context.getSystemService(AutofillManager::class.java)?.hasEnabledAutofillServices() == true

    /**
     * True when the device offers autofill, so setting up the service is worth asking for.
     */
    fun isAutofillWanted(context: Context): Boolean =
        context.getSystemService(AutofillManager::class.java)?.isAutofillSupported == true

    /**
     * Opens the system screen that selects the autofill service, with this app proposed.
     */
    fun openSettings(context: Context) {
        val intent = Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE)
        intent.data = Uri.parse("package:${context.packageName}")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
