package app.listeners

import android.app.Activity
import android.content.IntentSender
import androidx.preference.PreferenceManager
import app.support.UpdateSnackbarController
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * Success listener of the controller's update-info request (kind 2). An update already downloaded
 * gets the restart snackbar; an available flexible update is started at most once per the
 * controller's reminder interval, the last start kept under its pref key.
 */
class TaskListener(
    private val controller: UpdateSnackbarController,
    private val activity: Activity,
    private val kind: Int,
) : OnSuccessListener<AppUpdateInfo> {
    override fun onSuccess(info: AppUpdateInfo) {
        when (kind) {
            2 -> {
                if (info.installStatus() == InstallStatus.DOWNLOADED) {
                    controller.showRestartSnackbar()
                    return
                }
                val prefs = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
                val now = System.currentTimeMillis()
                if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) &&
                    prefs.getLong(controller.prefKey, 0L) + controller.reminderIntervalMillis < now
                ) {
                    prefs.edit().putLong(controller.prefKey, now).apply()
                    try {
                        controller.updateManager.startUpdateFlowForResult(
                            info, AppUpdateType.FLEXIBLE, activity, UPDATE_REQUEST_CODE
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        controller.options.errorHandler().logException(e)
                    }
                }
            }
        }
    }

    companion object {
        const val UPDATE_REQUEST_CODE = 2
    }
}
