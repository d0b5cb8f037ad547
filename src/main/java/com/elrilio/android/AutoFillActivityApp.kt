/*
 * Supplies the inherited autofill activity with options built from the application context.
 */
package com.elrilio.android

import app.autofill.PasswordManagerAutoFillActivity
import app.core.AutofillOptions
import app.support.AppInfo

class AutoFillActivityApp: PasswordManagerAutoFillActivity() {
    override fun createOptions(): AutofillOptions = AppInfo(applicationContext)
}
