/*
 * Answers autofill questions through the system AutofillManager, looked up afresh on each call.
 * When the manager is null, the comparisons with true make the checks false, and the disable call
 * does nothing. isAutofillWanted reports platform support only, not whether any service has been
 * chosen.
 */
package autofill

import android.content.Context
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
     * Turns this app's autofill service off; Android lets the current service do so.
     */
    fun disableAutofillService(context: Context) {
        context.getSystemService(AutofillManager::class.java)?.disableAutofillServices()
    }
}
