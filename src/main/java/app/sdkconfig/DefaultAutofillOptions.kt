package app.sdkconfig

import android.app.Activity
import app.core.AutofillOptions
import app.core.ErrorHandler
import app.support.ErrorReporter

/** The options' defaults; the host app overrides what it knows (see app.support.AppInfo). */
open class DefaultAutofillOptions : AutofillOptions {
    override fun errorHandler(): ErrorHandler = ErrorReporter.instance
    override fun version(): String = ""
    override fun isDebugOverlayEnabled(): Boolean = false
    override fun isSettingsVisible(): Boolean = false
    override fun cryptorPrefsName(): String = "cryptor_prefs"
    override fun mainActivityClass(): Class<*> = Activity::class.java
    override fun logPageFinished() {}
}
