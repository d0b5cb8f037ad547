/*
 * Android autofill service that builds one PasswordAutoFillService delegate in onCreate, from two
 * shared preferences and several resources, and passes every fill and save request to it. Fill
 * requests run in a coroutine on the main dispatcher, while save requests are forwarded directly
 * on the calling thread. Errors the delegate hands to its errorHandler are reported through
 * ErrorReporter.
 */
package app.autofill

import android.content.Context
import android.graphics.drawable.Icon
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import kotlinx.coroutines.MainScope
import app.autofill.parser.PasswordAutoFillService
import app.support.ErrorReporter
import com.elrilio.android.AutoFillActivityApp
import com.elrilio.android.BuildConfig
import com.elrilio.android.MainActivity
import com.elrilio.android.R
import kotlinx.coroutines.launch

class PasswordAutofillService : AutofillService() {

    /**
     * Initialized only in onCreate, and both request handlers read it, so they depend on onCreate
     * having run first; reading it before then throws because the field is lateinit.
     */
    private lateinit var autoFillService: PasswordAutoFillService

    private val appActivityClass: Class<*> = AutoFillActivityApp::class.java
    private val mainActivityClass: Class<*> = MainActivity::class.java

    private val exceptionLogger = ErrorReporter

    override fun onCreate() {
        super.onCreate()


        // Auto capturing is never offered in this flavor.
        val supportAutoCapturing = BuildConfig.FLAVOR != "resellerbrand" && applicationContext
            .getSharedPreferences("passwordManagerAutofillSettings", Context.MODE_MULTI_PROCESS)
            .getBoolean("PREFERENCES_AUTO_CAPTURING", true)
        // Inline suggestions are enabled only when the legacy popup preference is false, which is
        // also the default when the preference is unset.
        val legacyPopupPreference = applicationContext
            .getSharedPreferences("passwordManagerAutofillSettings", Context.MODE_MULTI_PROCESS)
            .getBoolean("PREFERENCES_LEGACY_POPUP", false)
        val errorTitle = this.resources
            .getString(R.string.error_title, applicationContext.getString(R.string.app_name))
        val selectAccountTitle = this.resources.getString(R.string.SELECT_SAVED_ACCOUNT)
        val notificationIcon = Icon.createWithResource(applicationContext, R.drawable.ic_notification)
        val notificationTitle = applicationContext
            .getString(R.string.title_notifications, applicationContext.getString(R.string.app_name))

        autoFillService = PasswordAutoFillService(
            showSaveInfo = supportAutoCapturing,
            inlineSuggestionsEnabled = !legacyPopupPreference,
            label = errorTitle,
            placeholderText = selectAccountTitle,
            icon = notificationIcon,
            presentationTitle = notificationTitle,
            autoFillActivity = appActivityClass,
            saveFeatureActivity = mainActivityClass,
            autoFillService = this
        )

        // The handler is attached after construction, but still within onCreate, so it is in place
        // before any request reaches the delegate.
        autoFillService.errorHandler = { exception ->
            exceptionLogger.report(exception)
        }
    }

    override fun onFillRequest(
        request: FillRequest,
        cancellationSignal: CancellationSignal,
        callback: FillCallback,
    ) {
        // The request is handled in a coroutine on the main dispatcher, so onFillRequest returns
        // at once and the callback may be answered later.
        MainScope().launch {
            autoFillService.handleFillRequest(request, callback)
        }
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        autoFillService.handleSaveRequest(request, callback)
    }
}
