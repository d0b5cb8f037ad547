/*
 * Supplies app-specific autofill options: the version name, read once from package info at
 * construction; a debug overlay flag, read from default shared preferences on each call; the
 * shared ErrorReporter; and MainActivity.
 */
package app.support

import android.content.Context
import androidx.preference.PreferenceManager
import app.core.ErrorHandler
import app.sdkconfig.DefaultAutofillOptions
import com.elrilio.android.MainActivity

class AppInfo(val context: Context) : DefaultAutofillOptions() {
    val versionName: String =
        PackageInfoUtils.getPackageInfo(context.packageManager, context.packageName).versionName

    override fun isDebugOverlayEnabled(): Boolean {
        // Defaults to false when the key was never stored.
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean("shouldDisplayDebugOverlay", false)
    }

    override fun version(): String {
        return versionName
    }

    override fun errorHandler(): ErrorHandler {
        return ErrorReporter.instance
    }

    override fun mainActivityClass(): Class<*> {
        return MainActivity::class.java
    }
}
