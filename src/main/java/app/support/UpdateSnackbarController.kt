/*
 * Watches Play in-app update state for an activity and offers a restart through a snackbar.
 * Construction fetches the update info, handing the result to a TaskListener on the main thread.
 * It also registers this object for install-state changes, which arrive in onStateUpdate.
 */
package app.support

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import app.core.AutofillOptions
import app.listeners.TaskListener
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus
import com.elrilio.android.R
import java.util.concurrent.TimeUnit

class UpdateSnackbarController(
    var activity: Activity,
    val options: AutofillOptions,
) : InstallStateUpdatedListener {
    val snackbarDuration = 500
    val reminderIntervalMillis: Long = TimeUnit.DAYS.toMillis(7)
    val prefKey = "update_last_shown"
    var retryCount = 0
    /**
     * Falls back to the activity itself when the application context is null.
     */
    var updateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity.applicationContext ?: activity)

    /**
     * Install-state updates registered here reach onStateUpdate(). A restart prompt is shown only for
     * a DOWNLOADED update.
     */
    init {
        val task = updateManager.getAppUpdateInfo()

        task.addOnSuccessListener(
            TaskExecutors.MAIN_THREAD,
            TaskListener(this, activity, 2)
        )
        updateManager.registerListener(this)
    }


    fun showRestartSnackbar() {
        val contentView =
            activity.findViewById<View>(android.R.id.content)
        val text = contentView.resources.getText(R.string.restart_required)

        // LENGTH_INDEFINITE keeps the snackbar visible until it is dismissed or its action is
        // tapped.
        val snackbar: Snackbar = Snackbar.make(contentView, text, Snackbar.LENGTH_INDEFINITE)
        val listener =
            ClickListener(this, 0)

        // Reaches into the snackbar's first child, expected to be a SnackbarContentLayout, to
        // style its action button; the casts throw if the layout differs.
        val view = ((snackbar.view as ViewGroup).getChildAt(0) as SnackbarContentLayout).actionView
        val message = "RESTART"

        if (!TextUtils.isEmpty(message)) {
            snackbar.setAction(message, listener)
            view.visibility = View.VISIBLE
            view.text = message
        } else {
            view.visibility = View.GONE
            view.setOnClickListener(null)
        }
        view.setTextColor(Color.WHITE)
        snackbar.show()
    }

    override fun onStateUpdate(state: InstallState) {
        // Other install statuses, such as downloading or installed, are ignored.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showRestartSnackbar()
        }

    }


}
